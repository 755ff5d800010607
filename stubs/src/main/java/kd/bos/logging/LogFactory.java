/*
 * Stand-in for the platform's log factory (kd.bos.logging.LogFactory): writes "{}"-style
 * messages through java.util.logging.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps a java.util.logging Logger per name; info fills each "{}" with the next argument (extra
 * "{}" stay, extra arguments are dropped) and error logs at SEVERE.
 */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new JulLog(Logger.getLogger(clazz.getName()));
    }

    public static Log getLog(String name) {
        return new JulLog(Logger.getLogger(name));
    }

    private static final class JulLog implements Log {
        private final Logger logger;

        private JulLog(Logger logger) {
            this.logger = logger;
        }

        private static String format(String format, Object... args) {
            if (format == null || args == null) {
                return format;
            }
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int argIndex = 0;
            int at;
            while (argIndex < args.length && (at = format.indexOf("{}", from)) >= 0) {
                sb.append(format, from, at).append(args[argIndex++]);
                from = at + 2;
            }
            return sb.append(format.substring(from)).toString();
        }

        public void info(String msg) {
            logger.info(msg);
        }

        public void info(String format, Object... args) {
            logger.info(format(format, args));
        }

        public void error(String msg) {
            logger.severe(msg);
        }

        public void error(String msg, Throwable t) {
            logger.log(Level.SEVERE, msg, t);
        }

        public void error(Throwable t) {
            logger.log(Level.SEVERE, String.valueOf(t), t);
        }
    }
}
