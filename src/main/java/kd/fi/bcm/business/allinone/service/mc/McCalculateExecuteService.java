/*
 * Runs the daily calculation for one org in one model, scenario, year and period. Outside
 * csl-in-one mode, the EC status row is stamped "Z" with a fresh begin time before the work
 * starts. The work runs the EIRpt and ERAdj rules in the org's own currency and, outside that
 * mode, generates current-period/YTD data for that currency. Afterwards the EC row gets "C" or "E"
 * depending on collected errors, every converted row is reset to "B", the parent status is
 * refreshed and the log written. afterOperate then runs the check-up.
 */
package kd.fi.bcm.business.allinone.service.mc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.allinone.service.MergeProgressHelper;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.olap.verify.OlapDataVerifyServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;

/**
 * 日常计算
 *
 */
public class McCalculateExecuteService extends AbstractMcExecuteService {
    @Override
    protected boolean checkOrgTaskIsProcessing(ExecuteContext ctx) {
        // The helper receives the Calculate task type and this run's progress id; a true result
        // makes executeService mark the run SKIP instead of calculating.
        return MergeProgressHelper.checkOrgExecuteStatus((Long) ctx.getModel().getId(), (Long) ctx.getOrg().getId(), (Long) ctx.getScenario().getId(), (Long) ctx.getFy().getId(), (Long) ctx.getPeriod().getId(), MergeTaskTypeEnum.Calculate, ctx.getProgressId());
    }

    @Override
    protected void beforeOperate(ExecuteContext ctx) {

    }

    @Override
    protected void afterOperate(ExecuteContext ctx) {
        // The check-up runs only outside csl-in-one mode and only when willSkipExecuteService is
        // false at this point.
        if (!ctx.isCslInOne() && !willSkipExecuteService()) {
            FixedItem fixedItem = FixedItem.newOne(ctx.getModel(), ctx.getScenario(), ctx.getFy(), ctx.getPeriod());
            MergeControlService.getInstance().checkUpChk(fixedItem, ctx.getOrg(), false, "1", true);
        }
    }

    @Override
    protected void beforeExecuteService() {
        if (!_ctx.isCslInOne()) {
            // "Z" with isBegin true sets begintime to now and clears endtime, so a stale end time
            // from a previous run is not left beside the new start.
            updateEcStatus("Z", true);
        }
    }

    @Override
    protected void doExecuteService() {
        try {
            // The org is looked up by model number here, while afterExecuteService in the parent
            // class looks it up by model id. Its currency drives both the rules and the data
            // generation below.
            IDNumberTreeNode org = MemberReader.findEntityMemberById(_ctx.getModel().getNumber(),
                    (Long) _ctx.getOrg().getId());
            // 按组织本币执行EIRpt、ERAdj业务规则
            executeBizRule(Lists.newArrayList("EIRpt", "ERAdj"), org.getCurrency());

            if (!_ctx.isCslInOne()) {
                //货币 根据模型和编码获得货币成员id
                Long ecId = MemberReader.findCurrencyMemberByNum(_ctx.getModel().getNumber(), org.getCurrency()).getId();

                Pair<Long, String> model = SimpleItem.toPair(_ctx.getModel());
                Pair<Long, String> scenario = SimpleItem.toPair(_ctx.getScenario());
                Pair<Long, String> fy = SimpleItem.toPair(_ctx.getFy());
                Pair<Long, String> period = SimpleItem.toPair(_ctx.getPeriod());
                Pair<Long, String> entity = SimpleItem.toPair(_ctx.getOrg());
                Pair<Long, String> currency = Pair.onePair(ecId, org.getCurrency());

                ConvertServiceHelper.generateDataOfCurrPeriodOrYDT(model, entity, fy, period, scenario, currency, false);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            collectLog(e);
        }
    }

    @Override
    protected void afterExecuteService() {
        if (!_ctx.isCslInOne() && !willSkipExecuteService()) {
            // An empty logCollector gives "C", any collected error gives "E"; isBegin false
            // touches only endtime and keeps the begin time set at the start.
            if (logCollector.length() == 0) {
                updateEcStatus("C", false);
            } else {
                updateEcStatus("E", false);
            }

            // Every row from getAllConvertData gets calculatestatus and chkstatus "B" regardless
            // of whether this calculation succeeded.
            updateAllConvertStatus();

            // Parent status is refreshed for the org node's EC currency.
            updateParentStatus(orgNode.getEC());
            super.afterExecuteService();
        }
    }


    @Override
    protected String operateType() {
        return OpItemEnum.EXEC_CALCULATE.getName();
    }

    @Override
    protected String getOpTaskType(){
        return MergeTaskTypeEnum.Calculate.getCode();
    }

    @Override
    protected boolean willSkipExecuteService() {
        // Any one of three conditions skips the run: the flow is submitted, skipEcRule is set and
        // calculation already succeeded, or the OLAP check reports the period not open. For
        // example, with skipEcRule true and a successful prior calculation, the status writes,
        // check-up and log are all bypassed.
        return status.getFlow().isSubmit() ||
                (_ctx.isSkipEcRule() && status.getCalculate().isSuccess()) ||
                !OlapDataVerifyServiceHelper.checkPeriodOpenStatus((Long) _ctx.getModel().getId(), _ctx.getModel().getNumber(), _ctx.getOrg().getNumber(), (Long) _ctx.getScenario().getId(), (Long) _ctx.getFy().getId(), (Long) _ctx.getPeriod().getId());
    }

    /**
     * 更新本币数据的计算状态，重置校验状态，回写执行时间
     *
     * @param status
     */
    private void updateEcStatus(String status, boolean isBegin) {
        // Does nothing when there is no EC row or its flow is already submitted, so a submitted
        // row keeps its status and times.
        MergeData mergeData = loadMergeData();
        DynamicObject ecData = mergeData.getEcData();

        if (ecData != null && !mergeData.getMergeStatus().getFlow().isSubmit()) {
            ecData.set("calculatestatus", status);
            ecData.set("chkstatus", "B");
            if (isBegin) {
                ecData.set("begintime", TimeServiceHelper.now());
                ecData.set("endtime", null);
            } else {
                ecData.set("endtime", TimeServiceHelper.now());
            }
            // The save runs in its own new transaction; a failure marks only that transaction for
            // rollback and is logged, not rethrown.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(new DynamicObject[]{ecData});
                } catch (Exception e1) {
                    tx.markRollback();
                    logger.error("calculate update mergestatus error: ", e1);
                }
            }
        }
    }


    /**
     * 更新所有折算数据的计算状态和校验状态为B
     */
    private void updateAllConvertStatus() {
        MergeData mergeData = loadMergeData();
        List<DynamicObject> allConvertList = mergeData.getAllConvertData();
        for (DynamicObject convertData : allConvertList) {
            convertData.set("calculatestatus", "B");
            convertData.set("chkstatus", "B");
        }
        // Unlike updateEcStatus, this save is neither wrapped in its own transaction nor caught
        // here, so an exception reaches the caller.
        SaveServiceHelper.save(allConvertList.toArray(new DynamicObject[0]));
    }

}
