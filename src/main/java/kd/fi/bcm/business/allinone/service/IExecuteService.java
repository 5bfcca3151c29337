/*
 * Contract shared by the calculation, conversion and consolidation services, each run with one
 * ExecuteContext.
 */
package kd.fi.bcm.business.allinone.service;

import kd.fi.bcm.business.allinone.model.ExecuteContext;

/**
 * 智能合并在一个组织上的执行
 */
public interface IExecuteService {

    void executeService(ExecuteContext ctx);
}
