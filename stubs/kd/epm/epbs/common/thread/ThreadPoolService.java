/*
 * Stand-in for the thread-pool service of the platform's EPM base module (kd.epm.epbs): each
 * definition gets a named java.util.concurrent pool of its default core and max sizes. A task runs
 * with the request context of the thread that handed it in, as on the platform. The host waits for
 * the tasks (PoolWork).
 */
package kd.epm.epbs.common.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import kd.bos.context.RequestContext;
import kd.bos.host.PoolWork;
import kd.epm.epbs.common.thread.define.IThreadPoolDef;

public class ThreadPoolService {

    private final ThreadPoolExecutor executor;

    private ThreadPoolService(ThreadPoolExecutor executor) {
        this.executor = executor;
    }

    public static ThreadPoolService getInstance(IThreadPoolDef def) {
        return new ThreadPoolService(EpbsThreadPools.getOrCreate(def.toString(),
                def.getDefaultCorePoolSize(), def.getDefaultMaxPoolSize()));
    }

    public void execute(Runnable runnable) {
        executor.execute(withContext(runnable));
    }

    private static Runnable withContext(Runnable runnable) {
        RequestContext ctx = RequestContext.get();
        return PoolWork.track(() -> {
            RequestContext.set(ctx);
            runnable.run();
        });
    }

    /**
     * Runs the tasks on the pool and waits until all have ended. The first failure is thrown
     * once every task is done.
     */
    public void batchExecute4Await(List<Runnable> tasks) {
        List<Future<?>> futures = new ArrayList<>(tasks.size());
        for (Runnable task : tasks) {
            futures.add(executor.submit(withContext(task)));
        }
        RuntimeException failure = null;
        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            } catch (ExecutionException e) {
                if (failure == null) {
                    Throwable cause = e.getCause();
                    failure = cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
