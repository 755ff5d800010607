/*
 * Stand-in for the platform's distributed lock (kd.bos.dlock.DLock): here a lock by key within this JVM.
 */
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** A key is held by at most one DLock object at a time; closing (or unlocking) the holder frees the key. */
public class DLock implements AutoCloseable {
    private static final ConcurrentMap<String, DLock> HELD = new ConcurrentHashMap<>();

    private final String key;
    private final String description;

    private DLock(String key, String description) {
        this.key = key;
        this.description = description;
    }

    public static DLock create(String key, String description) {
        return new DLock(key, description);
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }

    /** Takes the key if it is free (or already held by this object); false when another object holds it. */
    public boolean tryLock() {
        DLock holder = HELD.putIfAbsent(key, this);
        return holder == null || holder == this;
    }

    public void unlock() {
        HELD.remove(key, this);
    }

    @Override
    public void close() {
        unlock();
    }
}
