/*
 * Spreads work over one shared pool of daemon threads sized to the processor count, with at least
 * two. batchConsume runs in the caller's thread. handle, handleSync and handleAsync submit to the
 * pool, and before each task runs they set the RequestContext captured from the submitting thread.
 * handle and handleSync wait, rethrow a task's RuntimeException as it is, and wrap other failures
 * in IllegalStateException.
 */
package kd.fi.bcm.computing.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Runs work in batches or on background threads: a list consumed in slices, the rows of a query
 * handled in parallel within a time limit, and single tasks run at once or in the background.
 * Worker threads run with the request context of the thread that handed the work over.
 */
public class BatchProcessHelper {

    private static final Log LOG = LogFactory.getLog(BatchProcessHelper.class);
    private static final int PARALLEL = Math.max(2, Runtime.getRuntime().availableProcessors());
    /**
     * Daemon threads do not keep the JVM alive. When all threads are busy, further tasks wait in
     * the pool's queue.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(PARALLEL, r -> {
        Thread t = new Thread(r, "bcm-batch-process");
        t.setDaemon(true);
        return t;
    });

    /**
     * Hands the list to the consumer in consecutive slices of at most batchSize elements.
     */
    public static <T> void batchConsume(List<T> list, int batchSize, Consumer<List<T>> consumer) {
        if (list == null || list.isEmpty()) {
            return;
        }
        // A batchSize of 0 or less hands over the whole list at once. For example, 5 elements with
        // batchSize 2 give the slices [0,2), [2,4) and [4,5).
        int size = batchSize <= 0 ? list.size() : batchSize;
        for (int from = 0; from < list.size(); from += size) {
            // The slice is copied, so the consumer gets its own list and changes to it do not
            // reach the source list.
            consumer.accept(new ArrayList<>(list.subList(from, Math.min(from + size, list.size()))));
        }
    }

    /**
     * Handles every row in parallel and waits for all of them, at most timeoutSeconds in all. The
     * first failure is rethrown; running out of time cancels the rest and throws.
     */
    public static <R> void handle(Collection<DynamicObject> rows, Function<DynamicObject, R> handler, int timeoutSeconds) {
        List<Future<R>> futures = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            RequestContext rc = RequestContext.get();
            futures.add(POOL.submit(() -> {
                RequestContext.set(rc);
                return handler.apply(row);
            }));
        }
        // The deadline covers all rows together, not each row: with 30 seconds and a first row
        // that takes 10, the next wait gets at most the remaining 20. Zero seconds gives each wait
        // a timeout of 0, and an empty collection returns at once.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds);
        try {
            for (Future<R> f : futures) {
                // Waits in submission order, so a failure in a later row is only seen once the
                // earlier rows are done.
                f.get(Math.max(0L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
            }
        } catch (TimeoutException e) {
            // cancel(true) interrupts rows still running and drops those not yet started; rows
            // already done keep their effects.
            futures.forEach(f -> f.cancel(true));
            throw new IllegalStateException("batch process timed out after " + timeoutSeconds + "s", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the wait cleared, so callers further up can still
            // see it.
            Thread.currentThread().interrupt();
            futures.forEach(f -> f.cancel(true));
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            futures.forEach(f -> f.cancel(true));
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        }
    }

    /**
     * Runs the task on a worker thread and waits for it; its failure is rethrown.
     */
    public static void handleSync(Runnable task) {
        try {
            POOL.submit(withContext(task)).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        }
    }

    /**
     * Runs the task on a worker thread without waiting; a failure is logged.
     */
    public static void handleAsync(Runnable task) {
        Runnable run = withContext(task);
        POOL.submit(() -> {
            try {
                run.run();
            } catch (RuntimeException e) {
                LOG.error("async batch task failed", e);
            }
        });
    }

    private static Runnable withContext(Runnable task) {
        RequestContext rc = RequestContext.get();
        return () -> {
            // Runs on the worker with the context captured when the task was handed over, not when
            // it runs.
            RequestContext.set(rc);
            task.run();
        };
    }
}
