/*
 * Runs one merge-and-sum pass for an organization node. executeService stores the context, calls
 * initEnv, and, unless the skip check says to skip, runs summing, journal contribution,
 * consolidation and text-data handling in that order. Any exception is logged and collected rather
 * than thrown. The after-hook and the process-record save run in the finally block either way. The
 * checkStatus flag, changed through setCheckStatus, decides whether a submitted flow or a closed
 * period can cause a skip.
 */
package kd.fi.bcm.business.allinone.service.report;

import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.csl.UnitOrgCslExecuteService;
import kd.fi.bcm.business.olap.verify.OlapDataVerifyServiceHelper;

public class MergeSumExecuteService extends UnitOrgCslExecuteService {

    private boolean checkStatus = true;

    public MergeSumExecuteService(OrgNode orgNode) {
        super(orgNode);
    }

    @Override
    public void executeService(ExecuteContext ctx) {
        logger.startWatch();
        // The skip check and the closing timing log both read _ctx, so it has to be set before
        // either runs.
        this._ctx = ctx;
        initEnv();
        try {
            if (!willSkipExecuteService()) {
                beforeExecuteService();
                doExecuteService();
            }
        } catch (Exception e) {
            logger.error("Merge Sum Error:", e);
            collectLog(e);
        } finally {
            afterExecuteService();
            saveProcessRecord(ctx);
        }
        logger.infoEnd(String.format("组织[%s]模板[%s]执行合并汇总耗时", this._ctx.getOrg().number, this._ctx.getTemplateNumber()));
    }

    @Override
    protected void doExecuteService() {
        doSum();
        doJournalContribution();
        doCsl();
        dealTextData();
    }

    @Override
    protected boolean willSkipExecuteService() {
        // With checkStatus off the pass always runs. Otherwise it is skipped when the flow is
        // already submitted or the period is not open for this model, org, scenario, year and
        // period.
        if (!checkStatus) {
            return false;
        }
        return status.getFlow().isSubmit() || !OlapDataVerifyServiceHelper.checkPeriodOpenStatus((Long)this._ctx.getModel().getId(), _ctx.getModel().getNumber(), _ctx.getOrg().getNumber(), (Long)_ctx.getScenario().getId(), (Long)_ctx.getFy().getId(), (Long)_ctx.getPeriod().getId());
    }

    @Override
    protected void beforeExecuteService() {

    }

    @Override
    protected void afterExecuteService() {
    }

    public void setCheckStatus(boolean checkStatus) {
        this.checkStatus = checkStatus;
    }
}
