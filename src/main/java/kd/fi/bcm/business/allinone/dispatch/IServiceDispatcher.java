/*
 * Dispatches one merge execution context; implementations choose how orgs run.
 */
package kd.fi.bcm.business.allinone.dispatch;

import kd.fi.bcm.business.allinone.model.ExecuteContext;

/**
 * 智能合并调度：按上下文把执行分发到各组织
 */
public interface IServiceDispatcher {

    void dispatchService(ExecuteContext ctx);
}
