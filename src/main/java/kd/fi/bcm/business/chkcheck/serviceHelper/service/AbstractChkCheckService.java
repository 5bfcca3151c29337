/*
 * Runs one pass of check formulas for a calculation context and turns each formula result into a
 * check report record plus a status. check() prepares and validates the context, loads the enabled
 * formula models and deletes the previous run's reports. It then either stops early with NOFORMULA
 * or SUCCESS, or it builds result models, runs the batch calculation, matches each model per
 * process against stored reports, and saves reports and status in afterCheck. State moves between
 * steps through ICalContext properties such as "report_process", "reportHasTxt", "csb" and
 * "allresultkey". Several protected methods are empty here, so subclasses can add behaviour at set
 * points.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper.service;

import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;
import kd.fi.bcm.business.chkcheck.model.ChkResultModel;
import kd.fi.bcm.business.chkcheck.model.ChkStatusBuilder;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.ChkCtxConstant;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.chkcheck.ChkCheckReportModeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkSourceEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.metrics.BcmBizMetricsServiceHelper;
import kd.fi.bcm.common.metrics.BcmMetricsEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * 校验计算
 * 1.公式启用
 * 2.公式注册定义 计算模型
 * 3.状态检查
 * 4.获取公式
 * 5.结果判定
 * 6.checkresult生成
 */
public abstract class AbstractChkCheckService implements ChkCheckService {

    protected final static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AbstractChkCheckService.class);

    /**
     * Returns the most severe result found, by enum index. It returns NOFORMULA when there is no
     * enabled formula, and SUCCESS when no process list remains or no result model is built.
     * beforeCheck runs first so that formula loading and deletion read a context that prepare has
     * already filled.
     */
    @Override
    public CheckResultenum check(CalculateService service) {
        // Start time, used only for the elapsed duration sent to metrics at the end.
        long start = System.currentTimeMillis();
        ICalContext ctx = service.get_ctx();
        beforeCheck(ctx);
        // Old reports are deleted before the empty-formula test, so the removal of records with
        // formula 0 happens on every run, even one with no formulas.
        List<ChkFormulaModel> allFormulaModel = getAllFormulaModel(ctx);
        //只删除非人工认定的
        deleteReports(ctx);
        // Collects a pass flag per check model and process. It is saved on every exit path, so a
        // status is stored even when nothing is checked.
        ChkStatusBuilder csb = new ChkStatusBuilder(ctx);
        // The "noFormula" flag and the builder are put on the context so later readers of the
        // context can see why the run ended.
        if (CollectionUtils.isEmpty(allFormulaModel)) {
            ctx.setProperty("noFormula", true);
            ctx.setProperty("csb", csb);
            csb.save();
            updateMergeChkStatus(ctx, CheckResultenum.NOFORMULA);
            updateStageStatusWithNoChk(ctx);
            return CheckResultenum.NOFORMULA;
        }
        // Both the process list and "report_process_list" must be empty for this early exit. If
        // either still has entries, checking goes on.
        ChkCheckServiceHelper.removeRptProcess(ctx);
        if (CollectionUtils.isEmpty(ctx.getProcessList())
                && CollectionUtils.isEmpty((Collection<?>) ctx.getProperty("report_process_list"))) {
            ctx.setProperty("csb", csb);
            //公式还是没有报告主体的，生成successstatus
            csb.save();
            updateMergeChkStatus(ctx, CheckResultenum.SUCCESS);
            updateStageStatusWithNoChk(ctx);
            return CheckResultenum.SUCCESS;
        }
        List<ChkResultModel> chkResultModels = initFormulaResultModel(service, allFormulaModel);
        // Unlike the two exits above, this path does not call updateStageStatusWithNoChk.
        if (CollectionUtils.isEmpty(chkResultModels)) {
            ctx.setProperty("csb", csb);
            csb.save();
            updateMergeChkStatus(ctx, CheckResultenum.SUCCESS);
            return CheckResultenum.SUCCESS;
        }
        // Expanded formulas are attached to the models before calculation, because batchCalculate
        // evaluates what the models hold.
        ChkCheckServiceHelper.batchSetExpandFormula2Model(service, chkResultModels);
        // 校验执行是否单公式
        boolean isBatch = !ConfigServiceHelper.getBoolParam(ctx.getCubeNumber(), "isSingleChkCheck");
        // For example, year FY, period M01, scenario S and org E give
        // "ChkCheckCalculate:FY|M01|S|E".
        String traceKey = String.format("ChkCheckCalculate:%s|%s|%s|%s",
                ctx.getYear(), ctx.getPeriod(), ctx.getScenario(), ctx.getOrg());
        try (TraceSpan span = Tracer.create(traceKey, "ChkCheckCalculate")) {
            // Calculation must finish before checkResult, which reads each model's computed
            // results.
            service.batchCalculate(isBatch);
        }
        // getReport fills these lists: created reports go to the first, and the helper fills the
        // second with reused stored reports.
        List<DynamicObject> newReportAfterCheck = new ArrayList<>();
        List<DynamicObject> oldReportAfterCheck = new ArrayList<>();
        CheckResultenum result = checkResult(service, csb, chkResultModels, newReportAfterCheck, oldReportAfterCheck);
        afterCheck(ctx, csb, newReportAfterCheck, oldReportAfterCheck);
        // Type is "UNKNOWN" when the "chksourcetype" property is missing or is not a
        // ChkSourceEnum.
        BcmBizMetricsServiceHelper.bizMetrics(BcmMetricsEnum.CHK_CHECK,
                ImmutableMap.of("modelId", String.valueOf(ctx.getModelId()),
                        "Entity", ctx.getOrg(),
                        "Type", ctx.getProperty("chksourcetype") instanceof ChkSourceEnum ? ((ChkSourceEnum) ctx.getProperty("chksourcetype")).name() : "UNKNOWN"),
                System.currentTimeMillis() - start);
        return result;
    }

    /**
     * Hook called on the three early exits with NOFORMULA or SUCCESS. It does nothing in this
     * class.
     */
    protected void updateMergeChkStatus(ICalContext ctx, CheckResultenum chkResult) {

    }

    /**
     * 没有需要执行的校验时更新阶段状态
     */
    protected void updateStageStatusWithNoChk(ICalContext ctx) {

    }

    /**
     * Loads the stored reports for the context's formulas, keyed by result key, and publishes the
     * keys as "allresultkey" before the comparison runs.
     */
    protected CheckResultenum checkResult(CalculateService service, ChkStatusBuilder csb,
                                          List<ChkResultModel> chkResultModels,
                                          List<DynamicObject> newReportAfterCheck, List<DynamicObject> oldReportAfterCheck) {

        ICalContext ctx = service.get_ctx();
        Map<String, List<DynamicObject>> oldresultmap = getOldresultmap(ctx);
        ctx.setProperty("allresultkey", new ArrayList<String>(oldresultmap.keySet()));
        return checkResult(service, csb, chkResultModels, newReportAfterCheck, oldReportAfterCheck, oldresultmap);
    }

    /**
     * The helper adds one or more result models per formula model. customOperation can then change
     * the list before formulas are expanded.
     */
    protected List<ChkResultModel> initFormulaResultModel(CalculateService service, List<ChkFormulaModel> chkFormulaModels) {
        List<ChkResultModel> chkResultModels = new ArrayList<>();
        ChkCheckServiceHelper.addFormulaResultModel(service, chkFormulaModels, chkResultModels);
        customOperation(service.get_ctx(), chkResultModels);
        return chkResultModels;
    }

    /**
     * Hook for subclasses to change the result models. It does nothing here.
     */
    protected void customOperation(ICalContext ctx, List<ChkResultModel> chkResultModels) {

    }

    /**
     * Hook called from afterCheck with the reused old reports. It does nothing here.
     */
    protected void deleteInvalidReports(ICalContext ctx, List<DynamicObject> oldReportAfterRecheck) {

    }

    protected CheckResultenum checkResult(CalculateService service, ChkStatusBuilder csb,
                                          List<ChkResultModel> chkResultModels,
                                          List<DynamicObject> newReportAfterCheck, List<DynamicObject> oldReportAfterCheck,
                                          Map<String, List<DynamicObject>> oldresultmap) {
        //获取旧数据， 如果左右公式同原公式则下次计算不需要查找,只判断一次
        ICalContext ctx = service.get_ctx();
        // Maps each stored result key to whether its stored settings still equal the current
        // formulas.
        Map<String, Boolean> allChkResultModel = new HashMap<>();

        // 收集需要检查的公式
        Map<String, Set<String>> leftAndRightFormulas = new HashMap<>();
        for (ChkResultModel resultModel : chkResultModels) {
            String fulllformula = ChkCheckServiceHelper.getFulllformula(service, ctx, resultModel);
            String fullrformula = ChkCheckServiceHelper.getFullrformula(service, ctx, resultModel);
            resultModel.setFulllformula(fulllformula);
            resultModel.setFullrformula(fullrformula);
            String chkId = String.valueOf(resultModel.getSetid());
            // For example, setid 101 with left "A" and right "B" adds "A@@@B" to the set under
            // "101".
            leftAndRightFormulas.computeIfAbsent(chkId, k -> new HashSet<>()).add(fulllformula + "@@@" + fullrformula);
        }
        checkIfChkSettingSame(oldresultmap, allChkResultModel, leftAndRightFormulas);
        CheckResultenum issuccess = CheckResultenum.SUCCESS;
        for (ChkResultModel resultModel : chkResultModels) {
            @SuppressWarnings("unchecked")
            Map<Long, List<String>> processList = (Map<Long, List<String>>) ctx.getProperty("report_process");
            if (null == processList || CollectionUtils.isEmpty(processList.get(resultModel.getSetid()))) {
                continue;
            }
            String filledProcess = resultModel.getProcess();
            if (filledProcess == null) {
                for (String process : processList.get(resultModel.getSetid())) {
                    String currency = getCurrency(ctx, process);
                    // In mixed report mode a process is skipped when its currency differs from the
                    // model's currency. For example, a CNY formula is not checked against a USD
                    // process.
                    if (ChkCheckReportModeEnum.MIX.getMode().equals(ctx.getProperty("report_process_mode")) &&
                            !currency.equals(resultModel.getCurrency())) {
                        //混编时,公式币种和流程币种不一样, 不需要校验
                        continue;
                    }
                    resultModel.setProcess(process);
                    resultModel.setCurrency(currency);
                    CheckResultenum result = getCheckResult(service,
                            csb, newReportAfterCheck, oldReportAfterCheck, oldresultmap, resultModel, allChkResultModel);
                    issuccess = dealCheckResult(issuccess, result);
                }
            } else {
                String currency = getCurrency(ctx, filledProcess);
                resultModel.setCurrency(currency);
                CheckResultenum result = getCheckResult(service,
                        csb, newReportAfterCheck, oldReportAfterCheck, oldresultmap, resultModel, allChkResultModel);
                issuccess = dealCheckResult(issuccess, result);
            }
        }
        return issuccess;
    }

    /**
     * The running value changes only when the new result has a larger index, so the loop ends with
     * the largest index seen, starting from SUCCESS.
     */
    private CheckResultenum dealCheckResult(CheckResultenum issuccess, CheckResultenum result) {
        if (result.getIndex() > issuccess.getIndex()) {
            issuccess = result;
        }
        return issuccess;
    }

    protected Map<String, List<DynamicObject>> getOldresultmap(ICalContext ctx) {
        List<QFilter> fl = oldResultMapFilter(ctx);
        return ChkCheckServiceHelper.getOldResultMap(fl);
    }

    /**
     * A stored result key is matched to a formula when the key text contains the formula id.
     * Matching keys get the outcome of isChkSettingSame for that formula's formula pairs.
     */
    protected void checkIfChkSettingSame(Map<String, List<DynamicObject>> oldresultmap,
                                         Map<String, Boolean> allChkResultModel, Map<String, Set<String>> leftAndRightFormulas) {
        leftAndRightFormulas.forEach((chkId, formulas) ->
                oldresultmap.forEach((k, v) -> {
                    if (k.contains(chkId)) {
                        boolean chkSettingSame = ChkCheckServiceHelper.isChkSettingSame(v, formulas);
                        allChkResultModel.put(k, chkSettingSame);
                    }
                })
        );
    }

    /**
     * Finds or creates the report. If checkReport accepts it, the result is SUCCESS with no record
     * or status. Otherwise it writes the properties, process, force-pass flag and result into the
     * report, then records the pass flag in the status builder.
     */
    protected CheckResultenum getCheckResult(CalculateService service, ChkStatusBuilder csb,
                                             List<DynamicObject> newReportAfterCheck, List<DynamicObject> oldReportAfterCheck,
                                             Map<String, List<DynamicObject>> oldresultmap, ChkResultModel resultModel,
                                             Map<String, Boolean> allChkResultModel) {
        DynamicObject report = getReport(service, newReportAfterCheck, oldReportAfterCheck,
                oldresultmap, resultModel, allChkResultModel);
        if (checkReport(report, resultModel.getFulllformula(), resultModel.getFullrformula())) {
            return CheckResultenum.SUCCESS;
        }
        ICalContext ctx = service.get_ctx();
        String process = resultModel.getProcess();
        String currency = resultModel.getCurrency();
        fillRepProperty(ctx, service, resultModel, report);
        ChkCheckServiceHelper.setProcess2Report(ctx, report, process, currency);
        // Runs before the result is written, so the model already carries the force-pass flag
        // taken from the stored report.
        checkPass(report, resultModel);
        CheckResultenum result = ChkCheckServiceHelper.fillCheckResult2Rep(resultModel, report);
        csb.collectStatus(resultModel.getCkm(), process, isReportPass(report));
        return result;
    }

    /**
     * For text formulas the report id goes into the context map "reportHasTxt", which is created
     * on first use. removeAllZero later reads this map to keep such reports.
     */
    protected void fillRepProperty(ICalContext ctx, CalculateService service, ChkResultModel resultModel, DynamicObject report) {
        ChkCheckServiceHelper.fillRepProperty(service, resultModel, report);
        if (resultModel.isText()) {
            // 文字型公式，记录该报告含文字结果
            if (ctx.getProperty("reportHasTxt") != null) {
                ((HashMap<Long, Boolean>) ctx.getProperty("reportHasTxt")).put(report.getLong("id"), true);
            } else {
                HashMap<Long, Boolean> reportHasTxt = new HashMap<>(16);
                reportHasTxt.put(report.getLong("id"), true);
                ctx.setProperty("reportHasTxt", reportHasTxt);
            }
        }
    }

    /**
     * Only UNPASS counts as failing; any other result type, force-pass included, counts as passed.
     */
    private static boolean isReportPass(DynamicObject report) {
        // 是否通过上报
        return ChkResultTypeEnum.UNPASS.getIndex() != report.getInt("chkresulttype");
    }

    /**
     * Base rule: a missing report means there is nothing to record. Subclasses can override this
     * to compare the formulas.
     */
    protected boolean checkReport(DynamicObject report, String fulllformula, String fullrformula) {
        return report == null;
    }

    /**
     * Reuses a stored report when the helper finds one. Otherwise it creates one from the context
     * and adds it to newReportAfterCheck, so it is saved in afterCheck.
     */
    protected DynamicObject getReport(CalculateService service,
                                      List<DynamicObject> newReportAfterCheck, List<DynamicObject> oldReportAfterCheck,
                                      Map<String, List<DynamicObject>> oldresultmap,
                                      ChkResultModel resultModel, Map<String, Boolean> allChkResultModel) {
        ICalContext ctx = service.get_ctx();
        DynamicObject report = ChkCheckServiceHelper.getReport(ctx, oldReportAfterCheck, oldresultmap,
                resultModel, allChkResultModel);
        if (report == null) {
            report = ChkCheckServiceHelper.initReportByCtx(ctx);
            newReportAfterCheck.add(report);
        }
        return report;
    }

    /**
     * Only failing models are affected. If the stored report was force-passed, the model keeps
     * that state through the flag.
     */
    protected void checkPass(DynamicObject report, ChkResultModel resultModel) {
        if (!resultModel.isPass()) {
            int index = report.getInt("chkresulttype");
            if (ChkResultTypeEnum.FORCEPASS.getIndex() == index) {
                resultModel.setForcePass(true);
            }
        }
    }

    /**
     * Base version ignores the process and uses the context currency. Subclasses can pick a
     * currency per process.
     */
    protected String getCurrency(ICalContext ctx, String process) {
        return ctx.getCurrency();
    }

    /**
     * Common context filter narrowed to the formula ids of the context. The list from getComFilter
     * is extended in place.
     */
    protected List<QFilter> oldResultMapFilter(ICalContext ctx) {
        List<Long> ids = ChkCheckServiceHelper.getAllFormulaIdsByCTX(ctx, null);
        List<QFilter> comFilter = ChkCheckServiceHelper.getComFilter(ctx);
        comFilter.add(new QFilter("chkformula", "in", ids));
        return comFilter;
    }

    /**
     * 删除上次校验生成的、没有说明的报告。
     */
    protected void deleteLastCheckReports(ICalContext ctx) {
        // Builds raw SQL from context lists. A list prints as "[1, 2]", and stripping the brackets
        // leaves "1, 2" for the IN clause. Currency matches the context currency or 0.
        String delSql = "delete from t_bcm_chkreport where forg in (" +
                ctx.getProperty("orgIds").toString().replace("[", "").replace("]", "") +
                ") and fprocessld in (" +
                ctx.getProperty("processIds").toString().replace("[", "").replace("]", "") +
                ") and fperiod =" +
                ctx.getPeriodId() +
                " and fyear = " +
                ctx.getYearId() +
                " and (fcurrency = " +
                ctx.getCurrencyId() +
                " or fcurrency = 0)" +
                " and fmodel = " +
                ctx.getModelId() +
                " and fsence = " +
                ctx.getScenarioId();

        // The parent-org condition is added only when "orgparent" is set, and it also matches rows
        // with parent 0.
        if (ctx.getProperty("orgparent") != null) {
            delSql += " and (forgparentid = " +
                    ctx.getProperty("orgparent") +
                    " or forgparentid = 0)";
        }

        Set<Long> allFormulaIds = ChkCheckServiceHelper.getAllFormulaIds(ctx);
        // With no formula ids nothing is deleted, which avoids an empty IN clause.
        if (allFormulaIds.isEmpty()) {
            return;
        }
        // Keeps rows with a non-blank note and rows with result type '4'. The scheme matches
        // "cslSchemeId" or 0.
        delSql += " and fchkformulaid in (" +
                allFormulaIds.toString().replace("[", "").replace("]", "") +
                ") and fcslschemeid in (" +
                ctx.getProperty("cslSchemeId") +
                ",0) and fnote = ' ' and fchkresulttype != '4'";
        DB.execute(BCMConstant.DBROUTE, delSql);
    }

    /**
     * Only formulas whose status is enable are loaded.
     */
    protected List<ChkFormulaModel> getAllFormulaModel(ICalContext ctx) {
        return ChkCheckServiceHelper.getFormulaModelListByCTX(ctx, CHKFormulaStatusEnum.enable.getIndex());
    }

    /**
     * Same enabled-formula query as above, but it returns the raw setting objects instead of
     * models.
     */
    protected List<DynamicObject> getAllFormulaSettings(ICalContext ctx) {
        return ChkCheckServiceHelper.getFormulaListByCTX(ctx, CHKFormulaStatusEnum.enable.getIndex());
    }

    /**
     * 填充币种和流程
     *
     * @param ctx 计算上下文
     * @param modelId 模型id
     */
    protected void fillCurrencyAndProcess2Ctx(ICalContext ctx, long modelId) {
        // Currency is filled first because fillProcess may choose the process list from the
        // currency.
        fillCurrency(ctx, modelId);
        fillProcess(ctx);
    }

    protected void fillProcessListByProcess(ICalContext ctx) {
        ChkCheckServiceHelper.fillProcessListByProcess(ctx);
    }

    protected void fillProcessListByCurrency(ICalContext ctx) {
        // An entity-currency match selects the entity report process list with the ORG_ERPT
        // status. A parent-currency match selects the report process list with ORG_RPT. Any other
        // currency gets the report process list and no "mcstatus".
        if (ChkCheckServiceHelper.isEcCurrency(ctx, (String) ctx.getProperty("ecCurrency"))) {
            ctx.setProperty("mcstatus", ChkCtxConstant.CHECK_ORG_ERPT);
            ctx.setProcessList(ParamConstant.ERptProcess);
        } else if (ChkCheckServiceHelper.isParentCurrency(ctx, (String) ctx.getProperty("pcCurrency"))) {
            ctx.setProperty("mcstatus", ChkCtxConstant.CHECK_ORG_RPT);
            ctx.setProcessList(ParamConstant.RptProcess);
        } else {
            ctx.setProcessList(ParamConstant.RptProcess);
        }
    }

    protected void fillCurrency(ICalContext ctx, long modelId) {
        ChkCheckServiceHelper.fillCurrency(ctx, modelId);
    }

    /**
     * 初始化报告流程映射（校验公式id -> 流程列表）
     *
     * @param ctx 计算上下文
     */
    protected void fillReportProcessProperty(ICalContext ctx) {
        // Starts empty and maps formula setid to its process list. Models with no entry are
        // skipped in checkResult.
        ctx.setProperty("report_process", new HashMap<Long, List<String>>());
    }

    protected void checkFlowStatus(ICalContext ctx) {
        ChkCheckServiceHelper.checkFlowStatus(ctx);
    }

    protected void afterCheck(ICalContext ctx, ChkStatusBuilder csb,
                              List<DynamicObject> newReportAfterCheck,
                              List<DynamicObject> oldReportAfterCheck) {
        // Order: subclass hook, then optional removal of passed reports, then removal of all-zero
        // reports, and only then saving reports and status, so dropped reports are never saved.
        deleteInvalidReports(ctx, oldReportAfterCheck);
        removePassedReport(newReportAfterCheck, oldReportAfterCheck);
        removeAllZeroReport(ctx, newReportAfterCheck, oldReportAfterCheck);
        SaveServiceHelper.save(newReportAfterCheck.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(oldReportAfterCheck.toArray(new DynamicObject[0]));
        csb.save();
    }

    protected void removeAllZeroReport(ICalContext ctx, List<DynamicObject> newReportAfterCheck, List<DynamicObject> oldReportAfterCheck) {
        // Every new report is a candidate. Old reports qualify only when they are not force-passed
        // and have no note.
        removeAllZero(ctx, newReportAfterCheck);
        List<DynamicObject> oldReportPassed = oldReportAfterCheck.stream().filter(rel -> !String.valueOf(ChkResultTypeEnum.FORCEPASS.getIndex()).equals(rel.getString("chkresulttype"))
                && !StringUtils.isNotEmpty(rel.getString("note"))).collect(Collectors.toList());
        removeAllZero(ctx, oldReportPassed);
    }

    /**
     * Removes a report only when both results hold numbers that are all zero and both formulas
     * contain more than zeros, dots, percent signs and operators. For example, results "0.00" and
     * "0" with formulas "A+B" and "C" are removed, while formula "0" is kept. Text reports, empty
     * right results, UNPASS reports and XDM formulas are always kept.
     */
    private void removeAllZero(ICalContext ctx, List<DynamicObject> reports) {
        HashMap<Long, Boolean> reportHasTxt = (HashMap<Long, Boolean>) ctx.getProperty("reportHasTxt");
        reports.removeIf(report -> {
            if (reportHasTxt != null && Boolean.TRUE.equals(reportHasTxt.get(report.getLong("id")))) {
                // 文字型校验公式计算结果不为空
                return false;
            }
            if (StringUtils.isEmpty(report.getString("rightresult"))) {
                return false;
            }
            if (ChkResultTypeEnum.UNPASS.getIndex() == report.getInt("chkresulttype")) {
                return false;
            }
            String fulllformula = report.getString("fulllformula");
            String fullrformula = report.getString("fullrformula");
            if (ChkFormulaServiceHelper.hasXdmFormula(fulllformula) || ChkFormulaServiceHelper.hasXdmFormula(fullrformula)) {
                return false;
            }
            String leftresult = report.getString("leftresult");
            String rightresult = report.getString("rightresult");
            Matcher leftMatcher = ParamConstant.PATTERN_NUMBER.matcher(leftresult);
            Matcher rightMatcher = ParamConstant.PATTERN_NUMBER.matcher(rightresult);
            boolean allZero = checkIfAllZero(leftMatcher) && checkIfAllZero(rightMatcher);
            if (!allZero) {
                return false;
            }
            // 报告左右结果都为0时，公式不全为0则删除，公式全零不删除
            return !fulllformula.replaceAll("[0%.+*/\\-]", "").trim().isEmpty() &&
                    !fullrformula.replaceAll("[0%.+*/\\-]", "").trim().isEmpty();
        });
    }

    /**
     * True only if at least one number is found and every number equals zero by value. For
     * example, "0.00" and "-0" count as zero, and a result with no number gives false.
     */
    private boolean checkIfAllZero(Matcher matcher) {
        boolean anyMatch = false;
        while (matcher.find()) {
            anyMatch = true;
            String group = matcher.group();
            if (BigDecimal.ZERO.compareTo(new BigDecimal(group)) != 0) {
                return false;
            }
        }
        return anyMatch;
    }

    protected void removePassedReport(List<DynamicObject> newReportAfterCheck, List<DynamicObject> oldReportAfterCheck) {
        // Global parameter. When it is true, only failing results are kept.
        boolean isOnlySaveFailChk = ConfigServiceHelper.getGlobalBoolParam("isOnlySaveFailChk");
        if (isOnlySaveFailChk) {
            // 只需要保留校验不通过
            newReportAfterCheck.removeIf(rel -> String.valueOf(ChkResultTypeEnum.PASS.getIndex()).equals(rel.getString("chkresulttype")));
            List<DynamicObject> oldReportPassed = oldReportAfterCheck.stream().filter(rel -> String.valueOf(ChkResultTypeEnum.PASS.getIndex()).equals(rel.getString("chkresulttype"))
                    && StringUtils.isEmpty(rel.getString("note"))).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(oldReportPassed)) {
                oldReportAfterCheck.removeAll(oldReportPassed);
                List<Long> id = oldReportPassed.stream().map(rel -> rel.getLong("id")).collect(Collectors.toList());
                DeleteServiceHelper.delete("bcm_chkreport", new QFilter[]{new QFilter("id", "in", id)});
            }
        }
    }

    protected void valid(ICalContext ctx) {
        // Currency is set during prepare, so this runs after it. A null currency stops the pass
        // before any deletion.
        if (ctx.getCurrency() == null) {
            throw new KDBizException(ResManager.loadKDString("币种编码不能为空。", "AbstractChkCheckService_0", "fi-bcm-business"));
        }
    }

    private void prepare(ICalContext ctx) {
        // The fill steps run only once per context, in this order: common properties, number-to-id
        // mapping, currency and process, the "report_process" map, then the consolidation scheme.
        if (!ctx.isFilled()) {
            fillCommonProperty2CTX(ctx);
            fillBpNumber2Id(ctx);
            fillCurrencyAndProcess2Ctx(ctx, ctx.getModelId());
            fillReportProcessProperty(ctx);
            fillCslScheme(ctx);
        }
    }

    private void fillCslScheme(ICalContext ctx) {
        ChkCheckServiceHelper.fillCslScheme(ctx);
    }

    private void fillBpNumber2Id(ICalContext ctx) {
        ChkCheckServiceHelper.fillBpNumber2Id(ctx);
    }

    /**
     * 在执行校验之前执行初始化工作
     *
     * @param ctx 计算上下文
     */
    protected void beforeCheck(ICalContext ctx) {
        // Order: fill the context, validate the currency, then check the period, flow and lock
        // status. Any of these can throw before reports are touched.
        prepare(ctx);
        valid(ctx);
        checkStatus(ctx);
    }

    /**
     * 未指定流程时根据币种获取流程，否则按指定流程填充。
     */
    protected void fillProcess(ICalContext ctx) {
        // An empty process means the process list comes from the currency. Otherwise the given
        // process is used. The process ids are derived from the list in both cases.
        if (StringUtils.isEmpty(ctx.getProcess())) {
            fillProcessListByCurrency(ctx);
        } else {
            fillProcessListByProcess(ctx);
        }
        ChkCheckServiceHelper.fillProcessIdsByProcessList(ctx);
    }

    private void deleteReports(ICalContext ctx) {
        // Reports with formula 0 are removed first, then the previous run's reports for the
        // current formulas.
        deleteInvalidReports(ctx);
        deleteLastCheckReports(ctx);
    }

    protected void deleteInvalidReports(ICalContext ctx) {
        // Deletes reports with formula id 0, a blank note, and a result type other than
        // force-pass.
        List<QFilter> fl = ChkCheckServiceHelper.getComFilter(ctx);
        fl.add(new QFilter("chkformula", "=", 0));
        fl.add(new QFilter("note", "=", " "));
        fl.add(new QFilter("chkresulttype", "!=", String.valueOf(ChkResultTypeEnum.FORCEPASS.getIndex())));
        DeleteServiceHelper.delete("bcm_chkreport", fl.toArray(new QFilter[0]));
    }

    /**
     * 将可能被计算属性值重复使用的变量填入CTX
     */
    protected void fillCommonProperty2CTX(ICalContext ctx) {
        ChkCheckServiceHelper.fillCommonProperty2CTX(ctx);
    }

    private void checkStatus(ICalContext ctx) {
        // A "skipcheck" property holds a message and aborts the pass with that message. Then
        // period status, flow status and quote lock are checked in turn.
        if (ctx.getProperty("skipcheck") != null) {
            throw new KDBizException((String) ctx.getProperty("skipcheck"));
        }
        ChkCheckServiceHelper.checkPeriodStatus(ctx);
        checkFlowStatus(ctx);
        ChkCheckServiceHelper.checkIsQuoteLocked(ctx);
    }
}
