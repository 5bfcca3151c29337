/*
 * Schedule task that hands its job params, unchanged, to a new EpbsOlapTraceLogUpgradeService on
 * every run; any exception it throws reaches the scheduler.
 */
package kd.fi.bcm.business.upgrade.epbs;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

/**
 * The scheduled job of the trace log migration: moves the logs of the window its params name.
 */
public class BcmOlapTraceLogUpgradeTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        new EpbsOlapTraceLogUpgradeService().upgradeOlapTraceLog(params);
    }
}
