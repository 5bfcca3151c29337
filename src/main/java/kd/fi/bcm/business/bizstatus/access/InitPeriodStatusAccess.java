/*
 * Extends the period-management check to periods that have no record. A flag is computed once
 * during preparation. A combination is marked only when that flag is on and periodRecord finds
 * nothing.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.Map;

import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

/**
 * Period management (CM012 on): a period without a period record of the organisation has the
 * model's initial status; when that is closed, its data takes no input.
 */
public class InitPeriodStatusAccess extends PeriodManageStatusAccess {

    private boolean initClosed;

    public InitPeriodStatusAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    protected void doPrePareData() {
        // The flag is on only when CM012 is enabled and the model's initial period status is
        // reported as false.
        initClosed = ConfigServiceHelper.getBoolParam(getModelId(), "CM012")
                && !ConfigServiceHelper.getCM012InitPeriodStatus(getModelId());
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        // The flag is checked first, so no period record is queried when it is off. Note that
        // periodRecord also returns null when a member is missing or unknown.
        return initClosed && periodRecord(comb) == null;
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.InitPeriodControl.getCode();
    }
}
