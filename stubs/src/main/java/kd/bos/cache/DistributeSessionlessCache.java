/*
 * Stand-in for the platform's distributed cache without session (kd.bos.cache.DistributeSessionlessCache).
 */
package kd.bos.cache;

public interface DistributeSessionlessCache {
    /** The value kept under the key, or null when there is none or it has timed out. */
    String get(String key);

    /** Keeps the value under the key for timeoutSeconds (none or less: no time-out). */
    void put(String key, String value, int timeoutSeconds);

    void remove(String key);
}
