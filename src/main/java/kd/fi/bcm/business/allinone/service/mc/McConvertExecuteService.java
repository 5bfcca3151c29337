/*
 * Converts one org's data along its currency-conversion path. When the status does not report
 * calculation success, beforeOperate first runs a full McCalculateExecuteService with the same
 * context. The path is loaded into the context when absent. A two-step path whose steps name
 * different currencies sets cvtCurrencyNumber to the second step's currency, and that value
 * selects which PC status row is stamped "Z" at the start and "C" or "E" at the end, and which
 * parent status is updated. An empty path instead runs the IRpt and RAdj rules in the PC currency
 * when it differs from EC.
 */
package kd.fi.bcm.business.allinone.service.mc;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.allinone.service.MergeProgressHelper;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.olap.verify.OlapDataVerifyServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.util.BcmTransferException;

public class McConvertExecuteService extends AbstractMcExecuteService {

    /**
     * Stays null for one-step paths, two-step paths in a single currency and a PC that equals EC.
     * While null, updatePcStatus returns at once, the parent update is skipped and getStatus
     * passes null to getOrInitMcData.
     */
    private String cvtCurrencyNumber = null;

    @Override
    protected boolean checkOrgTaskIsProcessing(ExecuteContext ctx) {
        return MergeProgressHelper.checkOrgExecuteStatus((Long) ctx.getModel().getId(), (Long) ctx.getOrg().getId(), (Long) ctx.getScenario().getId(), (Long) ctx.getFy().getId(), (Long) ctx.getPeriod().getId(), MergeTaskTypeEnum.Convert, ctx.getProgressId());
    }

    @Override
    protected void beforeOperate(ExecuteContext ctx) {
        // getStatus reads _ctx, so it is assigned here before the status lookup.
        _ctx = ctx;
        McStatus orgStatus = getStatus();
        if (!orgStatus.getCalculate().isSuccess()) {
            // The nested calculation goes through its own executeService, including its processing
            // check, skip rules, status writes and operation log.
            new McCalculateExecuteService().executeService(ctx);
        }
    }

    @Override
    protected void afterOperate(ExecuteContext ctx) {
        if (!ctx.isCslInOne() && !willSkipExecuteService()) {
            FixedItem fixedItem = FixedItem.newOne(ctx.getModel(), ctx.getScenario(), ctx.getFy(), ctx.getPeriod());
            // Unlike the calculation check-up, this call also passes the context's PC currency
            // number.
            MergeControlService.getInstance().checkUpChk(fixedItem, ctx.getOrg(), false, "2", true, ctx.getPcCurrencyNumber());
        }
    }

    @Override
    protected void beforeExecuteService() {
        if (!_ctx.isCslInOne()) {
            // Example: paths [(a,"X"),(b,"Y")] set cvtCurrencyNumber to "Y", while
            // [(a,"Y"),(b,"Y")] leave it unchanged.
            if (_ctx.getNowPaths() != null && _ctx.getNowPaths().size() == 2 && !_ctx.getNowPaths().get(0).p2.equals(_ctx.getNowPaths().get(1).p2)) {
                cvtCurrencyNumber = _ctx.getNowPaths().get(1).p2;
            }
            // When no conversion currency was found, this returns without writing anything, so no
            // "Z" start mark is recorded.
            updatePcStatus("Z", true);
        }
    }

    @Override
    protected void doExecuteService() {
        // The path is computed once and stored in the context, so later reads of getNowPaths in
        // this class see the same list.
        if (_ctx.getNowPaths() == null) {
            BaseData baseData = new BaseData((Long) _ctx.getModel().getId(), _ctx.getScenario(), _ctx.getFy(), _ctx.getPeriod());
            PairList<Long, String> cvtPaths = ConvertServiceHelper.getOrgConvertPath(baseData, SimpleVo.newOne(_ctx.getOrg()), _ctx.getPcCurrencyNumber());
            _ctx.setNowPaths(cvtPaths.toList());
        }
        try {
            if (_ctx.getNowPaths() != null && _ctx.getNowPaths().size() != 0) {
                Pair<Long, String> model = SimpleItem.toPair(_ctx.getModel());
                Pair<Long, String> scenario = SimpleItem.toPair(_ctx.getScenario());
                Pair<Long, String> fy = SimpleItem.toPair(_ctx.getFy());
                Pair<Long, String> period = SimpleItem.toPair(_ctx.getPeriod());
                Pair<Long, String> entity = SimpleItem.toPair(_ctx.getOrg());
                //如果是两步路径且两步币种不同，取第二步路径的币种编码
                if (_ctx.getNowPaths().size() == 2 && !_ctx.getNowPaths().get(0).p2.equals(_ctx.getNowPaths().get(1).p2)) {
                    cvtCurrencyNumber = _ctx.getNowPaths().get(1).p2;
                }
                // The last argument is the negation of skipPcRule; the returned set holds one
                // message per conversion problem.
                Set<String> msg = ConvertServiceHelper.convertByPath(_ctx.getNowPaths(), model, entity, fy, period, scenario, false, !_ctx.isSkipPcRule());
                if (!msg.isEmpty()) {
                    // Messages are joined with newlines into a single BcmTransferException for
                    // collectLog and are also appended to the context's error messages.
                    StringBuilder errorTip = new StringBuilder();
                    msg.forEach(m -> {
                        errorTip.append(m).append('\n');
                    });
                    collectLog(new BcmTransferException(errorTip.toString()));
                    _ctx.appendErrorMsg(msg);
                }
            } else {
                //EC与PC编码不一致且PC编码不为空
                if (!Objects.equals(orgNode.getEC(), orgNode.getPC()) && orgNode.getPC() != null) {
                    cvtCurrencyNumber = orgNode.getPC();
                    //按PC币种执行IRpt、RAdj业务规则
                    getBizRuleExecuteService().executeRule(Arrays.asList("IRpt", "RAdj"), cvtCurrencyNumber);
                }
            }
        } catch (Exception e) {
            // The exception message is added to the context errors, the exception is collected and
            // logged, and nothing is rethrown.
            Set<String> errorMsg = new HashSet<>(2);
            errorMsg.add(e.getMessage());
            _ctx.appendErrorMsg(errorMsg);
            collectLog(e);
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    protected void afterExecuteService() {
        if (!_ctx.isCslInOne() && !willSkipExecuteService()) {
            if (logCollector.length() == 0) {
                updatePcStatus("C", false);
            } else {
                updatePcStatus("E", false);
            }
            //更新上级节点状态
            if (null != cvtCurrencyNumber) {
                updateParentStatus(cvtCurrencyNumber);
            }
            super.afterExecuteService();
        }
    }

    @Override
    protected String operateType() {
        return OpItemEnum.EXEC_CONVERT.getName();
    }

    @Override
    protected String getOpTaskType(){
        return MergeTaskTypeEnum.Convert.getCode();
    }

    @Override
    protected boolean willSkipExecuteService() {
        // This mirrors the calculation skip rule using the PC flow and convert status. For
        // example, with skipPcRule set and a successful prior conversion, the status writes and
        // log are bypassed.
        return status.getPcFlow().isSubmit() ||
                (_ctx.isSkipPcRule() && status.getConvert().isSuccess()) ||
                !OlapDataVerifyServiceHelper.checkPeriodOpenStatus((Long) _ctx.getModel().getId(), _ctx.getModel().getNumber(), _ctx.getOrg().getNumber(), (Long) _ctx.getScenario().getId(), (Long) _ctx.getFy().getId(), (Long) _ctx.getPeriod().getId());
    }

    @Override
    public McStatus getStatus() {
        Long model = (Long) _ctx.getModel().getId();
        Long scenario = (Long) _ctx.getScenario().getId();
        Long fy = (Long) _ctx.getFy().getId();
        Long period = (Long) _ctx.getPeriod().getId();
        Long orgId = (Long) _ctx.getOrg().getId();
        // As a side effect this may set cvtCurrencyNumber, before doExecuteService has loaded any
        // path into the context.
        if (_ctx.getNowPaths() != null && _ctx.getNowPaths().size() == 2 && !_ctx.getNowPaths().get(0).p2.equals(_ctx.getNowPaths().get(1).p2)) {
            cvtCurrencyNumber = _ctx.getNowPaths().get(1).p2;
        }
        // The status comes from getOrInitMcData for model, scenario, year, period, org and
        // cvtCurrencyNumber, which may still be null at this point.
        return MergeStatusService.getInstance().getOrInitMcData(model, scenario, fy, period, orgId, cvtCurrencyNumber).getMergeStatus();
    }

    private void updatePcStatus(String status, boolean isBegin) {
        if (cvtCurrencyNumber == null) {
            return;
        }
        Long model = (Long) _ctx.getModel().getId();
        Long scenario = (Long) _ctx.getScenario().getId();
        Long fy = (Long) _ctx.getFy().getId();
        Long period = (Long) _ctx.getPeriod().getId();
        Long orgId = (Long) _ctx.getOrg().getId();

        MergeData mergeData = MergeStatusService.getInstance().getOrInitMcData(model, scenario, fy, period, orgId, cvtCurrencyNumber);
        DynamicObject pcData = mergeData.getPcData();

        // Does nothing when there is no PC row or its PC flow is submitted; otherwise isBegin
        // decides between stamping a new begin time and closing with an end time.
        if (pcData != null && !mergeData.getMergeStatus().getPcFlow().isSubmit()) {
            pcData.set("calculatestatus", status);
            pcData.set("chkstatus", "B");
            if (isBegin) {
                pcData.set("begintime", TimeServiceHelper.now());
                pcData.set("endtime", null);
            } else {
                pcData.set("endtime", TimeServiceHelper.now());
            }

            // The save runs in its own new transaction; a failure marks it for rollback and is
            // logged without being rethrown.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(new DynamicObject[]{pcData});
                } catch (Exception e1) {
                    tx.markRollback();
                    logger.error("calculate update mergestatus error: ", e1);
                }
            }
        }
    }
}
