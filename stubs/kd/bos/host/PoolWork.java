/*
 * Part of the host start (stand-in): counts the tasks handed to the stand-ins' thread pools
 * (kd.bos.threads, kd.epm.epbs) that are queued or running, so the host can wait for them before
 * it dumps the store.
 */
package kd.bos.host;

import java.util.concurrent.Callable;

public final class PoolWork {

    private static final Object LOCK = new Object();

    private static int pending;

    private PoolWork() {
    }

    /** The task, counted from now until it has run. */
    public static Runnable track(Runnable task) {
        begin();
        return () -> {
            try {
                task.run();
            } finally {
                end();
            }
        };
    }

    /** The task, counted from now until it has run. */
    public static <T> Callable<T> track(Callable<T> task) {
        begin();
        return () -> {
            try {
                return task.call();
            } finally {
                end();
            }
        };
    }

    /** Waits until no counted task is queued or running, at most millis; false when some still are. */
    static boolean await(long millis) throws InterruptedException {
        long until = System.currentTimeMillis() + millis;
        synchronized (LOCK) {
            while (pending > 0) {
                long left = until - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                LOCK.wait(left);
            }
        }
        return true;
    }

    private static void begin() {
        synchronized (LOCK) {
            pending++;
        }
    }

    private static void end() {
        synchronized (LOCK) {
            pending--;
            LOCK.notifyAll();
        }
    }
}
