// Stand-in for the platform's distributed lock: the lock of one name is shared by every handle in
// this process. A reentrant handle may take it again on the thread that holds it; a plain one may
// not, even from that thread.
package kd.bos.dlock.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dlock.DLock;

public class LocalDLock implements DLock {

    private static final Map<String, State> STATES = new ConcurrentHashMap<>();

    private final String key;
    private final boolean reentrant;
    private int held;

    public LocalDLock(String key, boolean reentrant) {
        this.key = key;
        this.reentrant = reentrant;
    }

    public static void forceUnlock(String key) {
        State state = STATES.get(key);
        if (state != null) {
            synchronized (state) {
                state.owner = null;
                state.count = 0;
                state.notifyAll();
            }
        }
    }

    @Override
    public void lock() {
        acquire(-1);
    }

    @Override
    public boolean tryLock() {
        return acquire(0);
    }

    @Override
    public boolean tryLock(long timeoutMillis) {
        return acquire(timeoutMillis);
    }

    @Override
    public void unlock() {
        if (held == 0) {
            return;
        }
        State state = STATES.computeIfAbsent(key, k -> new State());
        synchronized (state) {
            held--;
            if (state.owner == this || state.owner == Thread.currentThread() && reentrant) {
                state.count--;
                if (state.count <= 0) {
                    state.owner = null;
                    state.count = 0;
                    state.notifyAll();
                }
            }
        }
    }

    @Override
    public DLock fastMode() {
        return this;
    }

    @Override
    public void close() {
        while (held > 0) {
            unlock();
        }
    }

    private boolean acquire(long timeoutMillis) {
        State state = STATES.computeIfAbsent(key, k -> new State());
        Object me = reentrant ? Thread.currentThread() : this;
        long deadline = System.currentTimeMillis() + Math.max(timeoutMillis, 0);
        synchronized (state) {
            while (state.owner != null && !(reentrant && state.owner == me)) {
                long wait = deadline - System.currentTimeMillis();
                if (timeoutMillis >= 0 && wait <= 0) {
                    return false;
                }
                try {
                    state.wait(timeoutMillis < 0 ? 0 : wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            state.owner = me;
            state.count++;
            held++;
            return true;
        }
    }

    private static final class State {
        private Object owner;
        private int count;
    }
}
