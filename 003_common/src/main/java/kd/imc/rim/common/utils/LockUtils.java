package kd.imc.rim.common.utils;

import java.util.function.Supplier;

import kd.bos.dlock.DLock;

/**
 * Work done under the platform's distributed lock.
 */
public class LockUtils {

    private static final long RETRY_MILLIS = 100L;

    /**
     * Takes the lock of the key, trying for up to waitSeconds; when taken, gives onLocked's result and frees the
     * lock; when not (or when interrupted while waiting), gives onTimeout's result.
     */
    public static <T> T lock(String key, String description, int waitSeconds, Supplier<T> onLocked,
                             Supplier<T> onTimeout) {
        DLock lock = DLock.create(key, description);
        long end = System.currentTimeMillis() + Math.max(waitSeconds, 0) * 1000L;
        while (!lock.tryLock()) {
            if (System.currentTimeMillis() >= end) {
                return onTimeout.get();
            }
            try {
                Thread.sleep(RETRY_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return onTimeout.get();
            }
        }
        try {
            return onLocked.get();
        } finally {
            lock.unlock();
        }
    }
}
