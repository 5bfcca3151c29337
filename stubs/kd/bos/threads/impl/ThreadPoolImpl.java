// Stand-in for the platform's thread pool: runs tasks on the given executor, each with the request
// context it was submitted with bound to its thread. The host waits for the tasks (PoolWork).
package kd.bos.threads.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.host.PoolWork;
import kd.bos.threads.ThreadPool;

public class ThreadPoolImpl implements ThreadPool {

    private final ExecutorService executor;

    public ThreadPoolImpl(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public <T> Future<T> submit(Callable<T> task, RequestContext requestContext) {
        return executor.submit(PoolWork.track(() -> {
            RequestContext previous = RequestContext.get();
            RequestContext.set(requestContext);
            try {
                return task.call();
            } finally {
                RequestContext.set(previous);
            }
        }));
    }
}
