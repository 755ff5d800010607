/*
 * Stand-in for the platform's cross-application service dispatch (kd.bos.servicehelper.DispatchServiceHelper):
 * a registry of named service objects, filled by the host.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    /** Host side: the object whose public methods answer invokeBizService(..., serviceName, method, args). */
    public static void register(String serviceName, Object service) {
        if (service == null) {
            SERVICES.remove(serviceName);
        } else {
            SERVICES.put(serviceName, service);
        }
    }

    /**
     * Calls the public method of that name, whose parameters accept the arguments, on the object registered for the
     * service (cloud and app are not used to find it). An exception thrown by the method is passed on (a checked one
     * wrapped in KDException); an unregistered service or an unknown method gives a KDException.
     */
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Object target = SERVICES.get(service);
        if (target == null) {
            throw new KDException("no service registered for " + cloud + "/" + app + "/" + service);
        }
        Object[] actual = args == null ? new Object[0] : args;
        Method m = find(target.getClass(), method, actual);
        if (m == null) {
            throw new KDException("service " + service + " has no method " + method + " for " + actual.length + " argument(s)");
        }
        try {
            m.setAccessible(true);
            return m.invoke(target, actual);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            KDException wrapped = new KDException(service + "." + method + " failed: " + cause);
            wrapped.initCause(cause);
            throw wrapped;
        } catch (IllegalAccessException e) {
            throw new KDException("cannot call " + service + "." + method + ": " + e);
        }
    }

    private static Method find(Class<?> type, String name, Object[] args) {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && accepts(m.getParameterTypes(), args)) {
                return m;
            }
        }
        return null;
    }

    private static boolean accepts(Class<?>[] params, Object[] args) {
        if (params.length != args.length) {
            return false;
        }
        for (int i = 0; i < params.length; i++) {
            Class<?> p = params[i];
            if (args[i] == null) {
                if (p.isPrimitive()) {
                    return false;
                }
            } else if (!box(p).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> p) {
        if (!p.isPrimitive()) {
            return p;
        }
        if (p == int.class) {
            return Integer.class;
        }
        if (p == long.class) {
            return Long.class;
        }
        if (p == boolean.class) {
            return Boolean.class;
        }
        if (p == double.class) {
            return Double.class;
        }
        if (p == float.class) {
            return Float.class;
        }
        if (p == short.class) {
            return Short.class;
        }
        if (p == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }
}
