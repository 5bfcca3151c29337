/*
 * Stand-in for the named thread pools of the platform's EPM base module (kd.epm.epbs): one
 * java.util.concurrent pool per name, made on first use.
 */
package kd.epm.epbs.common.thread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class EpbsThreadPools {

    private static final Map<String, ThreadPoolExecutor> POOLS = new ConcurrentHashMap<>(16);

    /** The pool of that name; a new one has as many threads as there are processors. */
    public static ThreadPoolExecutor getTreadPoolByName(String name) {
        int size = Runtime.getRuntime().availableProcessors();
        return getOrCreate(name, size, size);
    }

    static ThreadPoolExecutor getOrCreate(String name, int coreSize, int maxSize) {
        return POOLS.computeIfAbsent(name, key -> {
            AtomicInteger seq = new AtomicInteger();
            ThreadFactory factory = runnable -> {
                Thread thread = new Thread(runnable, key + "-" + seq.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            };
            ThreadPoolExecutor executor = new ThreadPoolExecutor(coreSize, Math.max(coreSize, maxSize), 60L,
                    TimeUnit.SECONDS, new LinkedBlockingQueue<>(), factory);
            executor.allowCoreThreadTimeOut(true);
            return executor;
        });
    }
}
