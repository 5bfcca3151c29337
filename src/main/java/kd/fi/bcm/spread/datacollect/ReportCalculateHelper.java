/*
 * Evaluates the formulas of a report sheet through one CalculateService and writes each result
 * back into its cell, returning the positions of the cells it calculated. calculateSheet reads
 * model settings, then collects formula cells through a consumer that registers each expression
 * with the service, keyed by its cell position. calFormula then runs the batch and evaluates each
 * registered position. It reports tips and weak-type check text to an optional error consumer,
 * saves error log records, and clears the service. Without a range property the sheet is collected
 * in chunks of at most maxSize formulas, and each chunk is calculated before the next is
 * collected. Investment calculations turn trace off, rewrite the cell formula and turn exceptions
 * into text values.
 */
package kd.fi.bcm.spread.datacollect;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.calculate.refrence.CalcQueue;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.invest.model.PChildFormulaLogInfo;
import kd.fi.bcm.business.invest.model.PFormulaLogInfo;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.FormarResultServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AcctCollectConfigTypeEnum;
import kd.fi.bcm.common.enums.DataCollectLogEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.parser.AntlrParser;
import kd.fi.bcm.fel.parser.FelNode;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * @Description: 提取计算，支持对任现有报表的统一计算
 */

public class ReportCalculateHelper {

    /**
     * User-object key under which a cell keeps the DataTraceFrom returned by the service, set only
     * on the non-investment path when tracing is on.
     */
    public final static String TRACESIGN = "datatrace";
    /**
     * Context property key; when it holds a RangeModel, only that rectangle is collected and the
     * sheet is calculated in a single batch.
     */
    public static String RANGE = "range";
    /**
     * Keys of the id map built by collectLogParams and read when building log records.
     */
    private static final String SCENARIO = "scenario";
    private static final String YEAR = "year";
    private static final String PERIOD = "period";
    private static final String ORG = "org";
    /**
     * User-object key that is removed from every evaluated cell and set to true only when an
     * investment evaluation returned a Throwable.
     */
    public final static String FORMULA_FAIL_FLAG = "formula_fail";

    /**
     * 计算该SHEET所有公式, 并返回计算出结果的坐标
     * 同一个SHEET，相同的体系和情景执行计算
     */
    public static List<String> calculateSheet(Sheet sheet, ICalContext ctx) {
        // A filter that accepts every cell, so every formula cell is calculated.
        return calculateSheet(sheet, ctx, c -> true);
    }

    public static List<String> calculateSheet(Sheet sheet, ICalContext ctx, Function<Cell, Boolean> function) {
        // No error consumer is passed, so tip and check messages are dropped.
        return calculateSheet(sheet, ctx, function, null);
    }

    private final static Log LOGGER = LogFactory.getLog(ReportCalculateHelper.class);

    /**
     * Returns positions such as "B3" for every collected cell whose formula is not a plain number,
     * gathered across all chunks; numeric-constant cells get a value but are not listed.
     */
    public static List<String> calculateSheet(Sheet sheet, ICalContext ctx, Function<Cell, Boolean> function, Consumer<ErrorMsg> error) {
        // Chunk size in formulas; the "dcsize" setting overrides it and must parse as an int, or
        // parseInt throws.
        int maxSize = 10000;
        String bcm_dcsize = ConfigServiceHelper.getStringParamNoModel("dcsize");
        if (!StringUtils.isEmpty(bcm_dcsize)) {
            maxSize = Integer.parseInt(bcm_dcsize);
        }
        long modelId = MemberReader.findModelIdByNum(ctx.getCubeNumber());
        boolean iSDistZeroAndNull = ConfigServiceHelper.getBoolParam(ctx.getCubeNumber(), "isDistinguish0AndNull");
        boolean isStringCheck = ConfigServiceHelper.getBoolChildParam(modelId, "CM014", AcctCollectConfigTypeEnum.ISSTRINGCHECK.getNumber());
        //开启数据追溯
        boolean isOpenTrace = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_OPEN_DATATRACE.getNumber());
        ctx.setProperty("isDistinguish0AndNull", iSDistZeroAndNull);
        CalculateService service = new CalculateService(ctx);

        service.setOpenTrace(isOpenTrace);
        service.setIgnoreError(isStringCheck);

        //需要特殊识别是投资报表计算
        if (ctx.isFromInvest()) {
            // Runs after the global trace setting, so investment calculations never trace.
            // calFormula still receives isOpenTrace, but it reads it only on the non-investment
            // branch.
            service.setOpenTrace(false);
        } else {
            //如果是来自投资点的表，计算和跳转都不走ExternalDataProvider
            ctx.setExternalDataProvider(new SheetDataProvider(sheet));
        }

        // cellAxis accumulates every position for the return value, while cellAxisTemp holds only
        // the current chunk and is emptied by calFormula after each batch.
        List<String> cellAxis = new ArrayList<>(16);
        List<String> cellAxisTemp = new ArrayList<>(16);
        Map<String, ExpressStatus> es = new HashMap<>(16);
        // Scale exponent for constant formulas; it must be present whenever a formula is a plain
        // number, or intValue throws. For example, formula "12.5" with dataunit 3 gives 12.5 ×
        // 10^3 = 12500.
        Integer dataunit = (Integer) sheet.getUserObject("dataunit");
        Map<ExpressStatus, PChildFormulaLogInfo> pFormulaLogInfos = new HashMap<>(16);
        //遍历表, 记录需要执行calculate的单元格
        AtomicInteger formulaCount = new AtomicInteger();
        // Shared by both collection paths; every cell with a formula that the filter accepts is
        // either valued at once or registered for the batch.
        Consumer<Cell> consumer = cell -> {
            if (!cell.hasFormula() || !function.apply(cell))
                return;
            if (StringUtil.checkNumber(cell.getFormula())) {
                BigDecimal formulaData = new BigDecimal(cell.getFormula());
                Variant right = new Variant(Math.pow(10, dataunit.intValue()));
                cell.setValue(new Variant(formulaData).multiply(right).toBigDecimal());
            } else {
                String forumla = cell.getFormula();
                String axis = ExcelUtils.xy2Pos(cell.getCol(), cell.getRow());
                cellAxis.add(axis);
                cellAxisTemp.add(axis);
                formulaCount.getAndIncrement();
                // Keyed by position, so calFormula can look up the ExpressStatus of each axis in
                // cellAxisTemp.
                es.put(axis, service.addCalculateExpress4Book(forumla, axis));
                List<PFormulaLogInfo> pFormulaLogInfoList;
                // Child formulas of investment log entries are registered with the extra false
                // argument and keyed by their returned ExpressStatus, so calFormula can fill each
                // log entry after the batch.
                if (ctx.isFromInvest() && (pFormulaLogInfoList = (List<PFormulaLogInfo>) cell.getUserObject().get("PFormulaProcess")) != null) {
                    pFormulaLogInfoList.forEach(pFormulaLogInfo -> pFormulaLogInfo.getChildExpressMap().forEach((k, v) -> pFormulaLogInfos.put(service.addCalculateExpress4Book(v.getFormula(), axis, false), v)));
                }
            }

        };

        //分段收集
        if (ctx.getProperty(RANGE) == null) {

            // Resume position, as row and column, handed back by iteratorCells4cal; a row of -1
            // means the sheet has no more cells to collect.
            Pair<Integer, Integer> rowCowIndex = Pair.onePair(0, 0);
            for (int i = 0; i < sheet.getTable().size();i++) {
                rowCowIndex = sheet.iteratorCells4cal(consumer, formulaCount, maxSize, rowCowIndex.p1, rowCowIndex.p2);
                if (rowCowIndex.p1 == -1) {
                    calFormula(sheet, ctx, error, modelId, iSDistZeroAndNull, isStringCheck, isOpenTrace, service, cellAxisTemp, es, pFormulaLogInfos);
                    break;
                } else {
                    // The count is reset before the chunk is calculated, so the next chunk can
                    // again collect up to maxSize formulas.
                    formulaCount.set(0);
                    calFormula(sheet, ctx, error, modelId, iSDistZeroAndNull, isStringCheck, isOpenTrace, service, cellAxisTemp, es, pFormulaLogInfos);
                }
                // The loop increment then lands on the resume row; if collection stopped at row
                // 250, i becomes 249 and the next pass starts at 250.
                i = rowCowIndex.p1 - 1;
            }
            // The chunked path returns here, so the calFormula call below runs only for the range
            // path.
            return cellAxis;
        } else {
            RangeModel rm = (RangeModel) ctx.getProperty(RANGE);
            sheet.iteratorRangeCells(rm.getY_start(), rm.getY_end(), rm.getX_start(), rm.getX_end(), consumer);
        }

        calFormula(sheet, ctx, error, modelId, iSDistZeroAndNull, isStringCheck, isOpenTrace, service, cellAxisTemp, es, pFormulaLogInfos);

        cellAxisTemp.clear();
        return cellAxis;
    }

    /**
     * Every position in cellAxis must have an entry in es; the list is emptied once it has been
     * processed.
     */
    private static void calFormula(Sheet sheet, ICalContext ctx, Consumer<ErrorMsg> error, long modelId, boolean iSDistZeroAndNull, boolean isStringCheck, boolean isOpenTrace, CalculateService service, List<String> cellAxis, Map<String, ExpressStatus> es, Map<ExpressStatus, PChildFormulaLogInfo> pFormulaLogInfos) {
        // One parser serves both the log-message lookup and the weak-type check for this batch.
        AntlrParser parser = new AntlrParser(service.getCalculateEngine().getBigfel());
        Map<String, String> logMsgMap = service.getLogMsg();
        List<DynamicObject> logMsgs = new ArrayList<>(10);
        List<DynamicObject> logTips = new ArrayList<>(16);
        Map<String, Long> paramIds = collectLogParams(ctx.getCubeNumber(), ctx.getYear(), ctx.getPeriod(), ctx.getScenario(), ctx.getOrg());
        if (!cellAxis.isEmpty()) {
            //批量计算
            service.batchCalculate();

            //更新计算表达式，此时ExpressStatus已经解析完毕
            if (ctx.isFromInvest()) {
                // Runs after batchCalculate, when each child expression is resolved, so its
                // formula text, evaluated expression and value can be copied into the log entry.
                pFormulaLogInfos.forEach((expressStatus,pFormulaLogInfo) -> {
                    pFormulaLogInfo.setFormula(service.trans2FormulaEexprss(expressStatus));
                    pFormulaLogInfo.setEvalExpress(service.trans2EvalExpress(expressStatus));
                    pFormulaLogInfo.setVal(service.evalExpress(expressStatus)); //执行公式
                });
            }
            Map<String, String> tipLogMsg = service.getTipLogMsg();
            Pair<Boolean, Boolean> calErrorLogConfig = ConfigServiceHelper.getCalErrorLogConfig(modelId);
            // Error logs are built only when the service produced log messages, the first config
            // flag is on and the second is off.
            boolean logLevel = !logMsgMap.isEmpty() && calErrorLogConfig.p1 && !calErrorLogConfig.p2;
            cellAxis.forEach(axis -> {
                String parseExpr = es.get(axis).getParseExpr();

                Point p = ExcelUtils.pos2Point(axis);

                // A tip is reported only if a consumer exists and the service has a tip for this
                // exact parsed expression.
                if (tipLogMsg.containsKey(parseExpr) && error != null) {
                    Cell cell = sheet.getCell(p.y, p.x);
                    int cid = cell.getUserObject("cid", 0);
                    ErrorMsg errorMsg = new ErrorMsg(axis, cell.getFormula(), tipLogMsg.get(parseExpr), cid);
                    errorMsg.setType(DataCollectLogEnum.TIP.index);
                    error.accept(errorMsg);
                }

                //获取设置的错误日志
                if (logLevel) {
                    FelNode accts = parser.parse(parseExpr);
                    Cell cell = sheet.getCell(p.y, p.x);
                    int cid = cell.getUserObject("cid", 0);
                    // Log messages are looked up by the string form of the parse tree, not by the
                    // raw expression.
                    String logStr = logMsgMap.get(accts.toString());
                    if (StringUtils.isNotEmpty(logStr)) {
                        logMsgs.add(DataCollectServiceHelper.getLog(cell.getFormula(), (Long) ctx.getProperty("templateId"), paramIds.get(ORG), cid, modelId, paramIds.get(PERIOD), paramIds.get(SCENARIO), paramIds.get(YEAR), logStr, axis));
                    }
                }
                // The result may be a CalcQueue wrapping the value, a Throwable, or the value
                // itself.
                Object v = service.evalExpress(es.get(axis));
                if (isStringCheck || ctx.isFromInvest()) {
                    StringBuffer sb = new StringBuffer();

                    Cell cell = sheet.getCell(p.y, p.x);
                    int cid = cell.getUserObject("cid", 0);

                    //记录投资计算异常及弱类型分析结果
                    if (ctx.isFromInvest() && v instanceof Throwable) {
                        sb.append(((Throwable) v).getMessage());
                    }

                    // The weak-type check runs only when the expression recorded no exception; a
                    // failure in parsing or checking becomes at most 50 characters of cause text.
                    if (es.get(axis).getException() == null) {
                        try {
                            FelNode accts = parser.parse(parseExpr);
                            FormarResultServiceHelper.weakCheckFormar(accts, service, sb);
                        } catch (Exception e) {
                            sb.append(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 50));
                        }
                    }

                    if (sb.length() > 0) {
                        // For investment without string checking, any collected message forces the
                        // value to zero.
                        if (!isStringCheck && ctx.isFromInvest()) {
                            v = BigDecimal.ZERO;
                        }

                        if (error != null) {
                            error.accept(new ErrorMsg(axis, cell.getFormula(), sb.toString(), cid));
                        }
                    }
                }

                Cell cell = sheet.getCell(p.y, p.x);
                // Cleared first so a failure mark left by an earlier run does not survive a
                // successful evaluation.
                cell.removeUserObject(FORMULA_FAIL_FLAG);
                if (ctx.isFromInvest()) {
                    String formula = service.trans2FormulaEexprssByHandler(es.get(axis));
                    // If the handler translation yields the text "null", the originally registered
                    // formula is kept.
                    formula = formula.equals("null") ? es.get(axis).getFormula() : formula;
                    cell.setFormula(formula);
                    formula = service.trans2EvalExpress(es.get(axis));
                    if (v instanceof CalcQueue) {
                        v = CalcQueue.class.cast(v).getValue();
                    } else if (v instanceof Throwable) {
                        String msg = ResManager.loadKDString(
                                "公式取数异常：体系%1$s，情景%2$s，财年%3$s，期间%4$s，合并节点%5$s，底稿%6$s，单元格%7$s。",
                                "ReportCalculateHelper_1", "fi-bcm-business", new Object[0]);
                        String errorMsg = String.format(msg, ctx.getCubeNumber(), ctx.getScenario(),
                                ctx.getYear(), ctx.getPeriod(), ctx.getOrg(), sheet.getSheetName(), axis);
                        LOGGER.error(errorMsg, (Throwable) v);
                        v = AdjustmentServiceHelper.toString_Adj((Throwable) v);
                        cell.setUserObject(FORMULA_FAIL_FLAG, true);
                        // The limit is in bytes of the default charset but the cut is in
                        // characters; with UTF-8, 600 Chinese characters give 1800 bytes, yet
                        // substring(0, min(1024, 600)) keeps all 600.
                        if (v.toString().getBytes().length > 1024) {
                            v = v.toString().substring(0, Math.min(1024, v.toString().length()));
                        }
                    }
                    cell.setValue(v);
                } else {
                    cell.setValue(v instanceof CalcQueue ? CalcQueue.class.cast(v).getValue() : v);
                    //判断是否要置为null
                    if (cell.getValue() instanceof Number) {
                        // When zero and null are not distinguished, a zero result marks the cell
                        // via setChangeVal.
                        if (!iSDistZeroAndNull && ((Number) cell.getValue()).doubleValue() == 0) {
                            cell.setChangeVal(true);
                        }
                    }

                    //获取数据追溯所需信息
                    if (isOpenTrace) {

                        // The service may return null for an expression; only a non-null trace
                        // source is stored on the cell.
                        DataTraceFrom dc = service.getFormulaForTrace(es.get(axis));
                        if (dc != null) {
                            sheet.getCell(p.y, p.x).setUserObject(TRACESIGN, dc);
                        }
                    }
                }

            });
            cellAxis.clear();
        }

        if (!logMsgs.isEmpty()) {
            // All records are written in one call, using the type of the first record.
            BusinessDataWriter.save(logMsgs.get(0).getDynamicObjectType(), logMsgs.toArray());
        }
        if (!logTips.isEmpty()) {
            BusinessDataWriter.save(logTips.get(0).getDynamicObjectType(), logTips.toArray());
        }
        // Cleared after every chunk so expressions from earlier chunks are not evaluated again in
        // the next batch.
        service.clear();
    }


    /**
     * Resolves the numbers in the context to member ids; if any lookup returns null, getId throws.
     */
    private static Map collectLogParams(String cube, String yearNum, String periodNum, String scenarioNum, String orgNum) {
        IDNumberTreeNode scenario = MemberReader.findScenaMemberByNum(cube, scenarioNum);
        IDNumberTreeNode fy = MemberReader.findFyMemberByNum(cube, yearNum);
        IDNumberTreeNode period = MemberReader.findPeriodMemberByNum(cube, periodNum);
        IDNumberTreeNode org = MemberReader.findEntityMemberByNum(cube, orgNum);
        Map<String, Long> result = new HashMap<>(4);
        result.put(SCENARIO, scenario.getId());
        result.put(YEAR, fy.getId());
        result.put(PERIOD, period.getId());
        // The org entry holds the base member id derived from the entity node, not the node id
        // itself.
        result.put(ORG, TreeStructureServiceHelper.getEntityBaseMemberId(org.getId()));
        return result;
    }


}
