// Stand-in for the platform's request context creator.
package kd.bos.context;

public class RequestContextCreator {

    private RequestContextCreator() {
    }

    /**
     * A new context for a pooled thread, carrying the current user, tenant and account.
     */
    public static RequestContext createForThreadPool() {
        RequestContext current = RequestContext.get();
        return current == null ? new RequestContext() : current.copy();
    }
}
