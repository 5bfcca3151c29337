// Stand-in for the platform's thread pool: a task runs under the request context it is given.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public interface ThreadPool {

    <T> Future<T> submit(Callable<T> task, RequestContext requestContext);
}
