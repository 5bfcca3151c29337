/*
 * Reads the status of the query's report once during preparation. Every combination is then marked
 * when that status is complete or committed, and the combination itself is never examined.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.common.enums.ReportStatusEnum;

/**
 * A report that is complete or committed (bcm_reportentity) takes no more input until it is sent
 * back.
 */
public class ReportStatusControlStatusAccess extends AbstractBizStatusAccess {

    private boolean locked;

    public ReportStatusControlStatusAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    protected void doPrePareData() {
        long reportId = _ctx.getQueryCommandInfo().getReportId();
        // A report id of 0 means no report, so locked stays false.
        if (reportId == 0L) {
            return;
        }
        DynamicObject report = QueryServiceHelper.queryOne("bcm_reportentity", "reportstatus",
                new QFilter("id", "=", reportId).toArray());
        // A report id with no matching record also leaves locked false.
        if (report != null) {
            String status = report.getString("reportstatus");
            // Each comparison starts from the enum's status code, so a null stored status gives
            // false.
            locked = ReportStatusEnum.COMPLETE.status().equals(status) || ReportStatusEnum.COMMIT.status().equals(status);
        }
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        return locked;
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.ReportStatusControl.getCode();
    }
}
