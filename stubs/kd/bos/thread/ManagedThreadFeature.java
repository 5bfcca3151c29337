// Stand-in for the platform's managed thread marker: a thread the platform did not start (such as
// a shutdown hook) calls start() before it uses platform services, which gives it a request
// context when it has none.
package kd.bos.thread;

import kd.bos.context.RequestContext;

public class ManagedThreadFeature {

    public void start() {
        RequestContext.getOrCreate();
    }
}
