/*
 * Runs the consolidation-level consistency check by filling in the step hooks of
 * AbstractChkCheckService and copying each outcome into the merge-control status records. Around
 * the inherited check, the organization and currency are set to processing before it runs, then to
 * success or fail from the result, and back to need-check if the check throws. Every status write
 * goes to the base organization: a shared entity member is replaced by the member it was copied
 * from. afterCheck re-reads the saved bcm_status row and the unpassed check reports to refresh the
 * overall and per-stage status in one transaction.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;
import kd.fi.bcm.business.chkcheck.model.ChkStatusBuilder;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.dimension.datalock.StageServiceHelper;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.common.ChkCtxConstant;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

import org.apache.commons.lang.StringUtils;

/**
 * 合并层勾稽检查
 */
public class ChkCheckMergeService extends AbstractChkCheckService {

    /**
     * Single shared instance returned by getInstance; the class has only static final fields, so
     * callers can share it.
     */
    private final static ChkCheckMergeService CHK_CHECK_MERGE_SERVICE = new ChkCheckMergeService();
    private final static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ChkCheckMergeService.class);

    protected ChkCheckMergeService() {
    }

    public static ChkCheckMergeService getInstance() {
        return CHK_CHECK_MERGE_SERVICE;
    }

    @Override
    public CheckResultenum check(CalculateService service) {
        CheckResultenum result = null;
        try {
            result = super.check(service);
            return result;
        } catch (Exception e) {
            // Moves the status away from processing, which beforeCheck set, back to need-check;
            // the exception is then logged and rethrown unchanged.
            trans2NeedChk(service.get_ctx());
            log.error("ChkCheck[Merge] failed: ", e);
            throw e;
        }
    }

    private void trans2NeedChk(ICalContext ctx) {
        // Fills the common context properties before resolving the organization. It then flags the
        // base organization for this model, scenario, year, period and currency as needing a
        // check.
        fillCommonProperty2CTX(ctx);
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(ctx.getModelId(), ChkCheckServiceHelper.getRealOrgId(ctx));
        // A shared entity member points to the organization it was copied from, and status is kept
        // on that source. For example, a share node with copyfrom id 500 writes to org 500, not to
        // the share node's own id.
        long baseOrgId = orgNode.isShare() ? orgNode.getCopyfromId() : orgNode.getId();

        MergeStatusHelper.updateChkStatusNeedChk(ctx.getModelId(), ctx.getScenarioId(), ctx.getYearId(), ctx.getPeriodId(),
                baseOrgId, ctx.getCurrency());
    }
    /**
     * 更新勾稽检查状态中
     *
     * @param ctx 上下文
     */
    @Override
    protected void beforeCheck(ICalContext ctx) {
        // The parent's preparation runs first; only then is the base organization marked as
        // processing.
        super.beforeCheck(ctx);
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(ctx.getModelId(), ChkCheckServiceHelper.getRealOrgId(ctx));
        long baseOrgId = orgNode.isShare() ? orgNode.getCopyfromId() : orgNode.getId();

        MergeStatusHelper.updateChkStatusProcessing(ctx.getModelId(), ctx.getScenarioId(), ctx.getYearId(), ctx.getPeriodId(),
                baseOrgId, ctx.getCurrency());
    }

    @Override
    protected void fillProcessListByCurrency(ICalContext ctx) {
        // Four cases pick the process list. An EC currency with a non-empty parent currency gets
        // MergeEcProcess. An EC-only currency gets ERptProcess. A parent currency gets
        // MergePcProcess. Anything else gets RptProcess. Only the first two cases set mcstatus.
        if (ChkCheckServiceHelper.isEcCurrency(ctx, (String) ctx.getProperty("ecCurrency"))) {
            // EC视角勾稽归并时特殊处理
            ctx.setProperty("mcstatus", ChkCtxConstant.CHECK_ORG_ERPT);
            // 有父币，或者存在二币需考虑参与合并BASE的执行进度；只有一种币的情况下，强制为非合并组织
            if (ChkCheckServiceHelper.isParentCurrency(ctx, (String) ctx.getProperty("pcCurrency"))
                    && StringUtils.isNotEmpty((String) ctx.getProperty("pcCurrency"))) {
                // 特殊模式 - 二币存在的EC币，需要考虑BASE的进度
                ctx.setProcessList(ParamConstant.MergeEcProcess);
            } else {
                // 单币情况，等同于不参与合并一币BASE的进度
                ctx.setProcessList(ParamConstant.ERptProcess);
            }
        } else if (ChkCheckServiceHelper.isParentCurrency(ctx, (String) ctx.getProperty("pcCurrency"))) {
            // 合并视角、归并等同于BASE组织
            ctx.setProperty("mcstatus", ChkCtxConstant.CHECK_ORG_RPT);
            ctx.setProcessList(ParamConstant.MergePcProcess);
        } else {
            // 子币归并参与合并BASE的执行进度
            ctx.setProcessList(ParamConstant.RptProcess);
        }
    }

    @Override
    protected List<ChkFormulaModel> getAllFormulaModel(ICalContext ctx) {
        // The formula list is cached per cube number, and the loader runs only on a cache miss. It
        // holds enabled formulas only. Filtering for the current context happens after the cache
        // read, because the cache key ignores the organization and period.
        List<ChkFormulaModel> allFormulaModel = (List<ChkFormulaModel>) GlobalCacheServiceHelper.getOrLoadChkCheckCache("mergeChk-allChkFormulaModel-" + ctx.getCubeNumber(),
                () -> ChkCheckServiceHelper.getAllFormulaModel(ctx, CHKFormulaStatusEnum.enable.getIndex()));
        return ChkCheckServiceHelper.doFilter(ctx, allFormulaModel);
    }

    @Override
    protected void updateMergeChkStatus(ICalContext ctx, CheckResultenum chkResult) {
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(ctx.getModelId(), ChkCheckServiceHelper.getRealOrgId(ctx));
        long baseOrgId = orgNode.isShare() ? orgNode.getCopyfromId() : orgNode.getId();

        // NOFORMULA counts as a pass. Any result other than SUCCESS, NOFORMULA or FAIL leaves the
        // merge status unchanged.
        if (chkResult == CheckResultenum.SUCCESS || chkResult == CheckResultenum.NOFORMULA) {
            MergeStatusHelper.updateChkStatusSuccess(ctx.getModelId(), ctx.getScenarioId(), ctx.getYearId(), ctx.getPeriodId(),
                    baseOrgId, ctx.getCurrency());
        } else if (chkResult == CheckResultenum.FAIL) {
            MergeStatusHelper.updateChkStatusFail(ctx.getModelId(), ctx.getScenarioId(), ctx.getYearId(), ctx.getPeriodId(),
                    baseOrgId, ctx.getCurrency());
        }
    }

    /**
     * 无需勾稽检查
     * 有阶段更新勾稽检查状态， 更新为勾稽检查通过
     *
     * @param ctx 上下文
     */
    @Override
    protected void updateStageStatusWithNoChk(ICalContext ctx) {
        // The parent update runs first; then every enabled stage of the scenario is recorded as
        // passed.
        super.updateStageStatusWithNoChk(ctx);
        List<Tuple<Long, String, String>> stageList = StageServiceHelper.getEnableStageInfo(ctx.getModelId(), ctx.getScenarioId());
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(ctx.getModelId(), ChkCheckServiceHelper.getRealOrgId(ctx));
        long baseOrgId = orgNode.isShare() ? orgNode.getCopyfromId() : orgNode.getId();
        // Each stage id maps to true, since no check ran to fail it. An empty stage list sends an
        // empty map.
        HashMap<Long, Boolean> stage2ChkStatus = new HashMap<>(stageList.size());
        for (Tuple<Long, String, String> tuple : stageList) {
            stage2ChkStatus.put(tuple.p1, true);
        }
        MergeStatusHelper.updateChkStatusByStage(ctx.getModelId(), ctx.getScenarioId(), ctx.getYearId(), ctx.getPeriodId(),
                baseOrgId, ctx.getCurrency(), stage2ChkStatus);
    }

    @Override
    protected void afterCheck(ICalContext ctx, ChkStatusBuilder csb, List<DynamicObject> newReportAfterCheck, List<DynamicObject> oldReportAfterCheck) {
        super.afterCheck(ctx, csb, newReportAfterCheck,oldReportAfterCheck);
        // Builds the filter for the single bcm_status row of the base organization, scenario,
        // year, period and currency id. The row is restricted to tmp 0 and cslscheme 0.
        QFilter qFilter = new QFilter("model", "=", ctx.getModelId());
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(ctx.getModelId(), ChkCheckServiceHelper.getRealOrgId(ctx));
        long baseOrgId = orgNode.isShare() ? orgNode.getCopyfromId() : orgNode.getId();
        qFilter.and(new QFilter("org", "=", baseOrgId));
        qFilter.and(new QFilter("scenario", "=", ctx.getScenarioId()));
        qFilter.and(new QFilter("year", "=", ctx.getYearId()));
        qFilter.and(new QFilter("period", "=", ctx.getPeriodId()));
        qFilter.and(new QFilter("currency", "=", ctx.getCurrencyId()));
        // When the current currency equals the EC currency, the row for the ERpt process is read;
        // otherwise the row for the Rpt process is read.
        if (ctx.getCurrency().equals(ctx.getProperty("ecCurrency"))) {
            qFilter.and(new QFilter("process", "=", MemberReader.findProcessMemberByNum(ctx.getCubeNumber(), "ERpt").getId()));
        } else {
            qFilter.and(new QFilter("process", "=", MemberReader.findProcessMemberByNum(ctx.getCubeNumber(), "Rpt").getId()));
        }
        qFilter.and(new QFilter("tmp", "=", 0L));
        qFilter.and(new QFilter("cslscheme", "=", 0L));
        // The status is read before the transaction opens. The writes below then follow whatever
        // checkedstatus the parent's afterCheck left in storage.
        DynamicObject status = QueryServiceHelper.queryOne("bcm_status", "process,currency,checkedstatus", qFilter.toArray());
        // The overall and per-stage updates share one transaction. Any exception is logged and
        // marks it for rollback instead of propagating, so a status failure never fails the check
        // itself.
        try (TXHandle tx = TX.required("updateMergeChkStatus")) {
            try {
                // With no status row there is no stored result to copy, so the organization falls
                // back to need-check.
                if (status == null) {
                    log.info("query status null:" + qFilter.toString());
                    MergeStatusHelper.updateChkStatusNeedChk(ctx.getModelId(), ctx.getScenarioId(), ctx.getYearId(), ctx.getPeriodId(),
                            baseOrgId, ctx.getCurrency());
                } else {
                    // Only PASS and UNPASS map to a merge status. Any other checkedstatus value
                    // leaves the overall status as it was.
                    if (ChkStatusEnum.PASS.getStatus() == status.getInt("checkedstatus")) {
                        MergeStatusHelper.updateChkStatusSuccess(ctx.getModelId(), ctx.getScenarioId(), ctx.getYearId(), ctx.getPeriodId(),
                                baseOrgId, ctx.getCurrency());
                    } else if (ChkStatusEnum.UNPASS.getStatus() == status.getInt("checkedstatus")) {
                        MergeStatusHelper.updateChkStatusFail(ctx.getModelId(), ctx.getScenarioId(), ctx.getYearId(), ctx.getPeriodId(),
                                baseOrgId, ctx.getCurrency());
                    }
                }
                //获取所有阶段
                List<Tuple<Long, String, String>> stageList = StageServiceHelper.getEnableStageInfo(ctx.getModelId(), ctx.getScenarioId());
                // Per-stage status is refreshed only when the scenario has enabled stages.
                // Otherwise the stage update is skipped entirely.
                if (!stageList.isEmpty()) {
                    QFilter qf = new QFilter("model", "=", ctx.getModelId());
                    qf.and(new QFilter("org", "=", baseOrgId));
                    qf.and(new QFilter("scenario", "=", ctx.getScenarioId()));
                    qf.and(new QFilter("year", "=", ctx.getYearId()));
                    qf.and(new QFilter("period", "=", ctx.getPeriodId()));
                    // Here the currency id is looked up by the currency number in the cube, rather
                    // than taken from ctx.getCurrencyId() as in the status filter above.
                    qf.and(new QFilter("currency", "=", MemberReader.findCurrencyMemberByNum(ctx.getCubeNumber(), ctx.getCurrency()).getId()));
                    if (ctx.getCurrency().equals(ctx.getProperty("ecCurrency"))) {
                        // Unlike the status query, which reads one process row, this counts
                        // unpassed reports from every process in the ERpt or Rpt process list.
                        List<Long> processIds = ParamConstant.ERptProcess.stream()
                                .map(num -> MemberReader.findProcessMemberByNum(ctx.getCubeNumber(), num).getId()).collect(Collectors.toList());
                        qf.and(new QFilter("process", "in", processIds));
                    } else {
                        List<Long> processIds = ParamConstant.RptProcess.stream()
                                .map(num -> MemberReader.findProcessMemberByNum(ctx.getCubeNumber(), num).getId()).collect(Collectors.toList());
                        qf.and(new QFilter("process", "in", processIds));
                    }
                    // Only unpassed results of enabled formulas count against a stage. Results
                    // from disabled formulas are ignored.
                    qf.and(new QFilter("chkresulttype", "=", String.valueOf(ChkResultTypeEnum.UNPASS.getIndex())));
                    qf.and(new QFilter("chkformula.status", "=", String.valueOf(CHKFormulaStatusEnum.enable.getIndex())));
                    DynamicObjectCollection unPassChkReports = QueryServiceHelper.query("bcm_chkreport", "id," +
                            "chkformula.mulstage.fbasedataid,chkresulttype", qf.toArray());
                    // Groups the unpassed reports by the stage id linked to each report's formula.
                    Map<Long, List<DynamicObject>> stage2UnPassRep = unPassChkReports.stream().collect(Collectors.groupingBy(d -> d.getLong("chkformula.mulstage.fbasedataid")));
                    HashMap<Long, Boolean> stage2ChkStatus = new HashMap<>(stageList.size());
                    for (Tuple<Long, String, String> tuple : stageList) {
                        // A stage passes only when it has no unpassed report. For example, with
                        // stages 1 and 2 and one unpassed report on stage 2, the map becomes {1:
                        // true, 2: false}.
                        stage2ChkStatus.put(tuple.p1, stage2UnPassRep.get(tuple.p1) == null);
                    }
                    MergeStatusHelper.updateChkStatusByStage(ctx.getModelId(), ctx.getScenarioId(), ctx.getYearId(), ctx.getPeriodId(),
                            baseOrgId, ctx.getCurrency(), stage2ChkStatus);
                }
            } catch (Exception exp) {
                log.error("更新组织勾稽检查状态失败：", exp);
                // Rolls back both the overall and the stage updates together, so they are never
                // left half-applied.
                tx.markRollback();
            }
        }
    }

}
