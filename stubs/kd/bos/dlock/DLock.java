// Stand-in for the platform's distributed lock: a named lock held within this process.
package kd.bos.dlock;

import kd.bos.dlock.impl.LocalDLock;

public interface DLock extends AutoCloseable {

    static DLock create(String key) {
        return new LocalDLock(key, false);
    }

    static DLock create(String key, String desc) {
        return new LocalDLock(key, false);
    }

    static DLock createReentrant(String key, String desc) {
        return new LocalDLock(key, true);
    }

    /** Frees the named lock, whoever holds it. */
    static void forceUnlock(String key) {
        LocalDLock.forceUnlock(key);
    }

    void lock();

    boolean tryLock();

    boolean tryLock(long timeoutMillis);

    void unlock();

    DLock fastMode();

    @Override
    void close();
}
