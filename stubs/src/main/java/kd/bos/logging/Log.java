/*
 * Stand-in for the platform's logger interface (kd.bos.logging.Log): not the platform itself,
 * only the members this project calls.
 */
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void info(String format, Object... args);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);
}
