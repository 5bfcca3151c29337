// Stand-in for the platform's thread life cycle manager: a task handed to a wrapped executor runs
// with a fresh thread cache, which is dropped again when the task ends.
package kd.bos.thread;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.ThreadCache;

public class ThreadLifeCycleManager {

    private ThreadLifeCycleManager() {
    }

    public static ExecutorService wrapExecutorService(ExecutorService executor) {
        return new AbstractExecutorService() {
            @Override
            public void execute(Runnable command) {
                executor.execute(() -> {
                    ThreadCache.clear();
                    try {
                        command.run();
                    } finally {
                        ThreadCache.clear();
                    }
                });
            }

            @Override
            public void shutdown() {
                executor.shutdown();
            }

            @Override
            public List<Runnable> shutdownNow() {
                return executor.shutdownNow();
            }

            @Override
            public boolean isShutdown() {
                return executor.isShutdown();
            }

            @Override
            public boolean isTerminated() {
                return executor.isTerminated();
            }

            @Override
            public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
                return executor.awaitTermination(timeout, unit);
            }
        };
    }
}
