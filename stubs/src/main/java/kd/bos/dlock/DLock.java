// Stand-in for the platform's distributed lock: named locks within this process.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/** A lock by name; every DLock of the same name shares one lock. Closing releases it if held. */
public class DLock implements AutoCloseable {

    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final ReentrantLock lock;
    private int held;

    private DLock(String name) {
        this.lock = LOCKS.computeIfAbsent(name, k -> new ReentrantLock());
    }

    public static DLock create(String name, String description) {
        return new DLock(name);
    }

    /** Takes the lock if no one else holds it, without waiting. */
    public boolean tryLock() {
        return taken(lock.tryLock());
    }

    /** Waits up to the given milliseconds for the lock. */
    public boolean tryLock(long waitMillis) {
        try {
            return taken(lock.tryLock(waitMillis, TimeUnit.MILLISECONDS));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private boolean taken(boolean ok) {
        if (ok) {
            held++;
        }
        return ok;
    }

    @Override
    public void close() {
        for (; held > 0; held--) {
            lock.unlock();
        }
    }
}
