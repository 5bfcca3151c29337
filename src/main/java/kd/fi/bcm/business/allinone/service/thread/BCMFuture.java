/*
 * Wraps CompletableFuture.runAsync so the task runs through ThreadPoolService.runInSyncThread
 * instead of the common fork-join pool.
 */
package kd.fi.bcm.business.allinone.service.thread;

import java.util.concurrent.CompletableFuture;

/**
 * Runs work asynchronously on the product's synchronous-operation thread pool.
 */
public class BCMFuture {

    private BCMFuture() {
    }

    /**
     * Starts the task on a pool thread; the future completes when it has run.
     */
    public static CompletableFuture<Void> runAsync(Runnable task) {
        return CompletableFuture.runAsync(task, r -> ThreadPoolService.runInSyncThread(r::run));
    }
}
