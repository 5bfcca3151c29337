/*
 * Parses spreadsheet-style formula expressions and computes the formulas embedded in them. It then
 * evaluates each expression's remaining arithmetic and renders trace records. Each expression is
 * split into a placeholder expression plus a list of IFormula objects, which are kept in poolMng
 * and wrapped in a CalcQueue per expression. batchCalculate drains those queues in rounds,
 * grouping ready formulas by name and handing each group to a calculate handle; values and
 * messages are then copied into resultMap and the message maps, keyed by formula UUID. The
 * FelCalculateEngine resolves placeholder names from resultMap first, then the context's external
 * provider. The expected call order is addCalculateExpress*, then batchCalculate, then
 * evalExpress, the trans* renderers or the trace builders, with clear or resetCalcCtx before
 * reuse.
 */
package kd.fi.bcm.business.formula.calculate;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.formula.AdjustFormulaDataCollectService;
import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.calculate.refrence.CalcQueue;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.factory.FormulaCalculateFactory;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.excelformula.ReferenceFormula;
import kd.fi.bcm.business.formula.model.value.NotExistValue;
import kd.fi.bcm.business.formula.model.value.Value;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.DataTraceFromItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.NameExpr;
import kd.fi.bcm.spread.formula.expr.OperationExpr;
import kd.fi.bcm.spread.formula.expr.OperationType;
import kd.fi.bcm.spread.formula.expr.StringExpr;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;
import kd.fi.bcm.spread.util.AnalysisFormulaUtil;
import kd.fi.bcm.spread.util.CollectCalculateHelp;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 计算公式树服务，这里根据公式的优先级实行分级计算，高优先级公式比低优先级公式先计算，在高优先级的公式计算完成的情况下，再计算低优先级的公式。
 */
public class CalculateService {

    /**
     * 计算的上下文
     */
    private ICalContext _ctx;

    /**
     * 公式条
     */
    private FormulaPoolManager poolMng;

    /**
     * 公式表达式分析
     */
    private static ExpressParser parser = new ExpressParser();

    /**
     * 常量编解码器
     */
    private EncoderService coder;

    /**
     * 计算结果集合
     */
    private final Map<String, Object> resultMap;
    /**
     * 存在公式计算异常的引用id集合
     */
    private final Map<String, String> errorMsg;
    /**
     * 存在日志记录的引用id集合
     */
    private final Map<String, String> logMsg;
    /**
     * Tip messages per formula UUID, filled by toMapResult and looked up by placeholder name in
     * transDataTraceFrom to build the log string.
     */
    private final Map<String, String> tipLogMsg;
    /**
     * 公式公式脚本计算引擎
     */
    private FelCalculateEngine engine;

    /**
     * Built lazily by initUUID2FormulaMap and set back to null by clear; walk reads it whenever
     * formulas are rendered as text instead of values.
     */
    private Map<String, IFormula> uuid2FormalaMap;

    /**
     * One queue per added expression that contains formulas; batchCalculate removes a queue once
     * its level reaches -1, and any queue left after a stalled round receives the cycle exception.
     */
    private HashMap<ExpressStatus, CalcQueue> calcQueuePool = new HashMap<>();

    /**
     * Returned by the engine resolver when a name is neither in resultMap nor in the external
     * provider.
     */
    private final NotExistValue notExistValue = new NotExistValue(null);
    /**
     * Returned for the name rptignorerror whenever the context carries that property, regardless
     * of the property's value.
     */
    private final Value trueValue = new Value(true);

    private WatchLogger log = BcmLogFactory.getWatchLogInstance(true, this.getClass());

    /**
     * Only stored and returned by this class.
     */
    private boolean ignoreError;

    /**
     * When set, addCalculateExpress4Book records each expression's formulas in traceMap and its
     * source text on the status; both trace builders return null while it is false.
     */
    private boolean openTrace;

    /**
     * Maps each expression status to the formulas parsed from it, giving the detail rows of the
     * trace builders.
     */
    private Multimap<ExpressStatus, IFormula> traceMap = HashMultimap.create();

    /**
     * Static and reassigned by every constructor call, so all instances share the last loaded set;
     * entries are compared against lower-cased formula names.
     */
    protected static Set<String> batchSupportFormulas = new HashSet<>(16);

    /**
     * Turns the watch logging in batchCalculate and builtinBatchCalculate on or off;
     * batchCalculate(false) switches it off for the rest of the instance's life.
     */
    private boolean isLog = Boolean.TRUE;

    /**
     * When true, every formula UUID is marked as a child parse expression, whatever its name or
     * text.
     */
    private boolean isCollectChildParseExpr = Boolean.FALSE;

    /**
     * Loaded from the model configuration; enables dropping trace detail rows when the total and
     * all rows are zero or null.
     */
    private boolean isDeleteDataTraceRecord = Boolean.FALSE;

    /**
     * Loaded from the model flag isDistinguish0AndNull; only the collect trace builder reads it,
     * while evalExpress reads a context property of the same name instead.
     */
    boolean iSDistZeroAndNull = false;

    /**
     * Calls the no-arg constructor first so maps, encoder and engine exist before the instance
     * registers itself on the context as "calculateService". It installs a NestDataProvider bound
     * to this service only if the context has none, then reads two boolean flags for the model
     * found from the cube number.
     */
    public CalculateService(ICalContext ctx) {
        this();
        _ctx = ctx;
        if (_ctx != null) {
            _ctx.setProperty("calculateService", this);
            if (_ctx.getNestDataProvider() == null) {
                _ctx.setNestDataProvider(new NestDataProvider(this));
            }
            Long modelId = MemberReader.findModelIdByNum(_ctx.getCubeNumber());
            isDeleteDataTraceRecord = ConfigServiceHelper.getBoolParam(modelId, "isDeleteDataTraceRecord");
            iSDistZeroAndNull = ConfigServiceHelper.getBoolParam(modelId, "isDistinguish0AndNull");
        }

    }

    /**
     * Leaves _ctx null; the engine lambda reads _ctx at each lookup, so it always resolves against
     * the context current at evaluation time, including one swapped in by resetCalcCtx.
     */
    public CalculateService() {

        poolMng = new FormulaPoolManager();
        coder = new EncoderService();
        resultMap = new HashMap<>();
        errorMsg = new HashMap<>(16);
        batchSupportFormulas = DataCollectUtil.getCanBatchFormulaNums();
        logMsg = new HashMap<>(16);
        tipLogMsg = new HashMap<>(16);
        // Name resolution order: the special name rptignorerror (case-insensitive), then
        // resultMap, then the external data provider, else the not-exist marker; an entry in
        // resultMap therefore shadows an external value with the same key.
        engine = FelCalculateEngine.engine(name -> {
            if (name.equalsIgnoreCase("rptignorerror")) {
                return _ctx.getProperty("rptignorerror") != null ? trueValue : null;
            } else if (resultMap.containsKey(name)) { //优先从resultMap中取值
                // Values pass through transVal, so a cell reference whose entry is a CalcQueue
                // yields that queue's computed value.
                return new Value(transVal(resultMap.get(name)));
            } else if (_ctx != null && _ctx.getExternalDataProvider() != null
                    && _ctx.getExternalDataProvider().get(name) != null) {
                return new Value(_ctx.getExternalDataProvider().get(name));
            } else {
                return notExistValue;
            }
        });
    }

    /**
     * Unwraps a CalcQueue to its value; while the thread cache holds toPlainString, a BigDecimal
     * becomes a plain string without trailing zeros, e.g. 12.500 gives "12.5" and 1E+3 gives
     * "1000".
     */
    public Object transVal(Object v) {
        if (v instanceof CalcQueue) {
            return CalcQueue.class.cast(v).getValue();
        }
        if (ThreadCache.exists("toPlainString") && v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return v;
    }

    public FelCalculateEngine getCalculateEngine() {
        return engine;
    }

    /**
     * Passes a null cell reference, so the expression's queue is stored in resultMap under the
     * null key.
     */
    public ExpressStatus addCalculateExpress(String express) {
        return addCalculateExpress4Book(express, null);
    }

    public ExpressStatus addCalculateExpress4Book(String express, String cellReference) {
        return addCalculateExpress4Book(express, cellReference, true);
    }

    /**
     * @param express             公式表达式
     * @param cellReference       公式所在单元格
     * @param isRealCellReference 是否为真实单元格，如果为true需添加到resultMap
     * @return
     */
    public ExpressStatus addCalculateExpress4Book(String express, String cellReference, boolean isRealCellReference) {
        // Any failure during parsing, pushing or handle callbacks yields a status that carries the
        // exception, which evalExpress then returns as the result.
        try {
            // parse the express
            Pair<String, List<IFormula>> pair = parser.parse(express, coder);
            // Keeping every expression's formulas in poolMng is what the UUID maps and renderers
            // iterate over later.
            poolMng.push(pair.p2);
            // push expression to exestatus
            ExpressStatus es = new ExpressStatus(pair.p1);
            // A queue is built even without formulas so the cell reference can still map to a
            // value source.
            CalcQueue cq = new CalcQueue(es, pair.p2, _ctx);
            // 表达式含有公式，才加入计算队列
            if (!pair.p2.isEmpty()) {
                calcQueuePool.put(es, cq);
                setChildParseExpr(pair, es);
            } else {
                // 无公式时，直接标记为已计算
                cq.setHasCalc(true);
            }

            // 单元格引用对应的计算队列
            if (isRealCellReference) {
                // Other expressions naming this cell then read the queue's value through the
                // engine resolver and transVal.
                resultMap.put(cellReference, cq);
            }
            // cellRef write back for formulahandle

            pair.p2.forEach(f -> {
                // The cell reference is set before the context's formula handle sees each formula,
                // so the handle can use it.
                f.setCellReference(cellReference);
                if (_ctx.getFormulaHandle() != null) {
                    _ctx.getFormulaHandle().handle(f);
                }
            });
            // Trace data is only kept when openTrace was set before the expression was added.
            if (openTrace) {
                traceMap.putAll(es, pair.p2);
                es.setFormula(express);
            }
            return es;
        } catch (Exception e) {
            log.error("formula parse error", e);
            // parse error
            return new ExpressStatus(express, e);
        }

    }

    /**
     * Picks formula UUIDs for the status. Because && binds tighter than ||, the "@" test applies
     * only to the two batch-name sets: a batchable V-style formula needs an "@" in its text, while
     * the isCollectChildParseExpr flag or an adjust batch formula alone qualifies.
     */
    private void setChildParseExpr(Pair<String, List<IFormula>> pair, ExpressStatus es) {
        es.setChildParseExpr(pair.p2.stream()
                .filter(e ->
                        (batchSupportFormulas.contains(e.getName().toLowerCase(Locale.ENGLISH)) ||
                                CollectCalculateHelp.batchSupportFormulas4bcm.contains(e.getName().toLowerCase(Locale.ENGLISH)))
                                && e.toString().indexOf("@") != -1
                                || isCollectChildParseExpr || AdjustFormulaDataCollectService.isBatchFormula(e.getName())).map(IFormula::getUUID)
                .collect(Collectors.toList()));
    }

    /**
     * 获取公式字符串到uuid的映射关系
     *
     * @return
     */
    public Map<String, String> getFormulaOldString2UUID() {
        // Formulas with identical text collapse to one key, keeping the UUID of whichever is
        // visited last.
        Map<String, String> oldString2UUID = new HashMap<>();
        poolMng.forEach(e ->
                e.getValue().forEach(f ->
                        oldString2UUID.put(f.toString(), f.getUUID())));
        return oldString2UUID;
    }

    /**
     * 获取公式 uuid到IFormula的映射关系
     *
     * @return
     */
    public Map<String, IFormula> getUUID2Formula() {
        // Covers every formula pushed since the last clear, across all expressions.
        Map<String, IFormula> uuid2FormulaMap = new HashMap<>(100);
        poolMng.forEach(e ->
                e.getValue().forEach(f ->
                        uuid2FormulaMap.put(f.getUUID(), f)));
        return uuid2FormulaMap;
    }

    /**
     * Each round collects the next ready formulas of every queue into one pool grouped by name,
     * computes them together, then marks finished queues. A round that yields no formulas while
     * queues remain means no queue can progress, e.g. two cells whose formulas each wait on the
     * other's value, and both then get the cycle exception.
     */
    public void batchCalculate() {
        // calculate each formula
        if (isLog())

        {
            log.startWatch();
        }
        int calcTotal = 0;
        FormulaPoolManager singleCalPool = new FormulaPoolManager();
        List<CalcQueue> finishCalcQueue = new ArrayList<>();
        boolean isCycleRefrenceCalc = false;
        // 如果所有队列都计算完成，则会跳出
        while (!calcQueuePool.isEmpty()) {

            Iterator<Map.Entry<ExpressStatus, CalcQueue>> it = calcQueuePool.entrySet().iterator();
            CalcQueue cq = null;
            List<IFormula> fq = null;
            // Reset per round so each batch holds only formulas that became ready in this round.
            singleCalPool.clear();
            finishCalcQueue.clear();
            while (it.hasNext()) {

                Map.Entry<ExpressStatus, CalcQueue> entry = it.next();
                // 跳过完成计算的公式表达式
                if ((cq = entry.getValue()) != null && (fq = cq.getNextCalcFormulas()) != null) {
                    singleCalPool.push(fq);
                }

                // 跳过完成计算的公式表达式，并移除
                if (cq != null && cq.getCurrentCalcLevel() == -1) {
                    it.remove();
                    finishCalcQueue.add(cq);
                }
            }

            // Queues are flagged as computed only after this batch has written its values into
            // resultMap.
            calcTotal += builtinBatchCalculate(singleCalPool);
            finishCalcQueue.forEach(q -> q.setHasCalc(true));

            // 当前计算队列是否存在循环依赖
            if (singleCalPool.isEmpty()) {
                isCycleRefrenceCalc = true;
                break;
            }

        }
        if (isCycleRefrenceCalc && !calcQueuePool.isEmpty()) {
            Exception cycleException = new Exception(ResManager.loadKDString("公式存在循环依赖，无法计算。", "CalculateService_1", "fi-bcm-business", new Object[0]));
            calcQueuePool.values().forEach(c -> c.setCycleRefrenceCalcException(cycleException));
        }
        if (isLog()) {
            log.infoEnd(String.format("计算[%d]个公式总耗时-->", calcTotal));
        }
    }

    /**
     * With false, each queue's ready formulas are computed on their own, one entry at a time,
     * rather than pooled per round; a full pass that computes nothing counts as a cycle, and
     * logging is switched off for the instance.
     */
    public void batchCalculate(boolean isBatch) {
        if (isBatch) {
            batchCalculate();
        } else {
            setLog(false);
            log.startWatch();
            int calcTotal = 0;
            FormulaPoolManager singleCalPool = new FormulaPoolManager();
            List<CalcQueue> finishCalcQueue = new ArrayList<>();
            boolean isCycleRefrenceCalc = false;
            // 如果所有队列都计算完成，则会跳出
            while (!calcQueuePool.isEmpty()) {

                Iterator<Map.Entry<ExpressStatus, CalcQueue>> it = calcQueuePool.entrySet().iterator();
                CalcQueue cq = null;
                List<IFormula> fq = null;
                boolean hasCalcFormulas = false;
                while (it.hasNext()) {
                    // Cleared per entry, so each builtinBatchCalculate call sees only one queue's
                    // formulas.
                    singleCalPool.clear();
                    finishCalcQueue.clear();
                    Map.Entry<ExpressStatus, CalcQueue> entry = it.next();
                    // 跳过完成计算的公式表达式
                    if ((cq = entry.getValue()) != null && (fq = cq.getNextCalcFormulas()) != null) {
                        singleCalPool.push(fq);
                    }

                    // 跳过完成计算的公式表达式，并移除
                    if (cq != null && cq.getCurrentCalcLevel() == -1) {
                        it.remove();
                        finishCalcQueue.add(cq);
                    }

                    calcTotal += builtinBatchCalculate(singleCalPool);
                    // Remembers whether any entry in this pass produced formulas; the check runs
                    // before the next entry clears the pool.
                    hasCalcFormulas = hasCalcFormulas || !singleCalPool.isEmpty();
                    finishCalcQueue.forEach(q -> q.setHasCalc(true));

                }
                // 当前计算队列是否存在循环依赖
                if (!hasCalcFormulas) {
                    isCycleRefrenceCalc = true;
                    break;
                }

            }
            if (isCycleRefrenceCalc && !calcQueuePool.isEmpty()) {
                Exception cycleException = new Exception(ResManager.loadKDString("公式存在循环依赖，无法计算。", "CalculateService_1", "fi-bcm-business", new Object[0]));
                calcQueuePool.values().forEach(c -> c.setCycleRefrenceCalcException(cycleException));
            }
            log.infoEnd(String.format("完成计算[%d]个公式", calcTotal));
        }
    }

    protected Map<ExpressStatus, CalcQueue> getCalcQueuePool() {
        return calcQueuePool;
    }

    /**
     * @param poolMng
     * @return the number of formula calculated
     */
    protected int builtinBatchCalculate(FormulaPoolManager poolMng) {
        // A mutable holder is used because the lambda cannot assign a local int.
        Recorder<Integer> subtotal = new Recorder<>(0);
        poolMng.forEach(e -> {
            if (isLog()) {
                log.startWatch();
            }
            ICalculateHandle<IFormula> calculate = getCalculateHandle(e.getKey());
            calculate.initEvn(_ctx, e.getValue());
            calculate.calculate();
            subtotal.setRecord(subtotal.getRecord() + e.getValue().size());
            if (isLog()) {
                log.info(String.format("[%d]个[%s]公式计算耗时-->", e.getValue().size(), e.getKey()));
            }
        });

        // Results are copied only after every group has been computed.
        toMapResult(poolMng);

        return subtotal.getRecord();
    }

    /**
     * Uses a new CollectCalculate when the context property is_calc_collect_single is true and the
     * name is in either batch-support set; otherwise the factory supplies the handle for the name.
     * The cast to T is unchecked.
     */
    private <T extends ICalculateHandle<?>> T getCalculateHandle(String formulaName) {
        Boolean isCalcSingleCollect = (Boolean) _ctx.getProperty("is_calc_collect_single");

        // 数据采集是单个计算
        if (isCalcSingleCollect != null && isCalcSingleCollect &&
                (batchSupportFormulas.contains(formulaName.toLowerCase(Locale.ENGLISH))
                        || CollectCalculateHelp.batchSupportFormulas4bcm.contains(formulaName.toLowerCase(Locale.ENGLISH)))) {
            try {
                return (T) CollectCalculate.class.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new KDBizException(String.format("new instance class %s fail,cause:%s", CollectCalculate.class.getName(), e.getMessage()));
            }
        } else {
            return (T) FormulaCalculateFactory.getCalculateHandle(formulaName);
        }
    }

    /**
     * 直接计算单个表达式的结果，等同于addCalculateExpress(express)，batchCalculate()，evalExpress(status)
     *
     * @param express
     * @param <T>
     * @return
     */
    public <T> T singleCalculate(String express) {
        ExpressStatus status = addCalculateExpress(express);
        batchCalculate();
        return evalExpress(status);
    }

    /**
     * Sets the allnull marker in the thread cache before evaluating and removes it afterwards so
     * it does not leak to the next evaluation on the thread. If the marker is still there and the
     * context property isDistinguish0AndNull is true, null is returned instead of the computed
     * value.
     */
    public <T> T evalExpress(ExpressStatus expr) {
        ThreadCache.put("allnull", true);
        // A status that failed to parse returns its own exception as the result, so callers must
        // test for Exception before using the value.
        T v = expr.hasException() ? (T) expr.getException() : (T) engine.calculate(expr.getParseExpr());
        boolean isnull = ThreadCache.exists("allnull");
        ThreadCache.remove("allnull");
        if (v instanceof Exception) {
            return v;
        }
        boolean isDis = _ctx.getProperty("isDistinguish0AndNull") != null && (Boolean) _ctx.getProperty("isDistinguish0AndNull");
        if (isDis && isnull) {
            return null;
        } else {
            return v;
        }
    }

    /**
     * Renders the placeholder expression with each formula replaced by its computed value, missing
     * values printed as "0" and decimals in plain form; on error the exception message is returned
     * instead.
     */
    public String trans2EvalExpress(ExpressStatus status) {
        try {
            Expression expr = ExcelFormulaPaserHelper.parse(status.getParseExpr());
            StringBuffer buffer = new StringBuffer();
            ThreadCache.put("toPlainString", true);
            walk(buffer, expr, true);
            ThreadCache.remove("toPlainString");
            return buffer.toString();
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * Fills F with the expression written as formulas and M with the same expression written as
     * values; when requested, the log string joins tip messages of the referenced formulas. Any
     * throwable is caught and its text stored in F.
     */
    public DataTraceFrom transDataTraceFrom(ExpressStatus status, boolean needTipLog) {
        initUUID2FormulaMap();
        DataTraceFrom dataTraceFrom = new DataTraceFrom();
        try {
            Expression expr = ExcelFormulaPaserHelper.parse(status.getParseExpr());
            StringBuffer formulaBuffer = new StringBuffer();
            ThreadCache.put("toPlainString", true);
            walk(formulaBuffer, expr, false);
            dataTraceFrom.setF(formulaBuffer.toString());
            // The buffer is reused, so it is emptied between the formula pass, the value pass and
            // the log pass.
            formulaBuffer.setLength(0);
            walk(formulaBuffer, expr, true);
            ThreadCache.remove("toPlainString");
            dataTraceFrom.setM(formulaBuffer.toString());
            formulaBuffer.setLength(0);

            if (needTipLog) {
                // Visits nested expressions; each placeholder with a non-empty tip message adds
                // "|" and the message, e.g. tips "a" and "b" give "|a|b".
                AdjustFormulaParseHelper.walkDeepExpress(expr, childExpr -> {
                    if (childExpr instanceof NameExpr) {
                        String log = getTipLogMsg().get(childExpr.toString());
                        if (!StringUtils.isEmpty(log)) {
                            formulaBuffer.append("|").append(log);
                        }
                    }
                    return childExpr;
                });
                dataTraceFrom.setLogStr(formulaBuffer.toString());
            }

        } catch (Throwable e) {
            dataTraceFrom.setF(AdjustmentServiceHelper.toString_Adj(e));
        }
        return dataTraceFrom;
    }

    /**
     * Renders the expression with each placeholder replaced by its formula object's text.
     */
    public String trans2FormulaEexprss(ExpressStatus status) {
        initUUID2FormulaMap();
        try {
            Expression expr = ExcelFormulaPaserHelper.parse(status.getParseExpr());
            StringBuffer buffer = new StringBuffer();
            walk(buffer, expr, false);
            return buffer.toString();
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * Built once per clear, so formulas added afterwards are missing until clear resets it. With
     * the calculateSpreadManagerFormulas marker set, ReferenceFormula entries are stored as clones
     * made by clone(true).
     */
    private void initUUID2FormulaMap() {
        if (uuid2FormalaMap == null) {
            uuid2FormalaMap = new HashMap<>();
            poolMng.iterator().forEachRemaining(e -> {
                e.getValue().forEach(f ->
                {
                    if (ThreadCache.exists("calculateSpreadManagerFormulas") && f instanceof ReferenceFormula) {
                        uuid2FormalaMap.put(f.getUUID(), ((ReferenceFormula) f).clone(true));
                    } else {
                        uuid2FormalaMap.put(f.getUUID(), f);
                    }
                });
            });
        }
    }

    public String trans2FormulaEexprssByHandler(ExpressStatus status) {
        return trans2FormulaEexprss(status);
    }

    /**
     * Recursive renderer: binary nodes print left, operator and right, adding parentheses through
     * packOperationExprWalk; a placeholder becomes its value or formula; a unary node prints
     * operator(operand); any other node prints itself.
     */
    private void walk(StringBuffer buffer, Expression expr, boolean isOutVal) {
        if (expr instanceof BinaryOperationExpr) {
            BinaryOperationExpr boexpr = (BinaryOperationExpr) expr;
            // True when the parent operator is anything other than * or /, and passed down as the
            // parent's priority for the left child.
            boolean isLowPriority = CalculateService.isLowPriorityOprt(boexpr);

            if (boexpr.getLeft() instanceof OperationExpr) {
                packOperationExprWalk(buffer, (OperationExpr) boexpr.getLeft(), isOutVal, isLowPriority);
            } else {
                walk(buffer, boexpr.getLeft(), isOutVal);
            }

            buffer.append(boexpr.getOperation());

            if (boexpr.getRight() instanceof OperationExpr) {
                // For a right operand the flag comes from comparing the parent's and child's
                // operation types with comparePRI, falling back to the numeric type codes when the
                // priorities tie.
                isLowPriority = OperationType.comparePRI(boexpr.getOperationType(), ((OperationExpr) boexpr.getRight()).getOperationType()) < 0 || (OperationType.comparePRI(boexpr.getOperationType(), ((OperationExpr) boexpr.getRight()).getOperationType()) == 0 && boexpr.getOperationType() < ((OperationExpr) boexpr.getRight()).getOperationType());
                packOperationExprWalk(buffer, (OperationExpr) boexpr.getRight(), isOutVal, isLowPriority);
            } else {
                walk(buffer, boexpr.getRight(), isOutVal);
            }

        } else if (expr instanceof NameExpr) {
            if (isOutVal) {
                // A missing or null result prints as 0, so the rendered value text never shows
                // null for a formula.
                buffer.append(resultMap.get(expr.toString()) == null ? "0" : transVal(resultMap.get(expr.toString())));
            } else {
                // An unknown UUID appends the text "null", since StringBuffer.append prints null
                // objects that way.
                buffer.append(uuid2FormalaMap.get(expr.toString()));
            }
        } else if (expr instanceof UnaryOperationExpr) {
            buffer.append(((UnaryOperationExpr) expr).getOperation());
            buffer.append('(');
            walk(buffer, ((UnaryOperationExpr) expr).getOperand(), isOutVal);
            buffer.append(')');
        } else {
            expr.output(buffer);
        }
    }


    /**
     * Wraps the child in parentheses when flagged. First rule: a child other than * or / under a *
     * or / parent, e.g. (a+b)*c. Without the calculateSpreadManagerFormulas marker, a binary child
     * is also wrapped when it has the same class as its parent flag: a+b on the left of +c renders
     * as (a+b)+c, while a*b under + stays bare as a*b+c.
     */
    private void packOperationExprWalk(StringBuffer buffer, OperationExpr boexpr, boolean isOutVal, boolean isLowPriorityOnSuperior) {
        boolean isLowPriority = CalculateService.isLowPriorityOprt(boexpr) && !isLowPriorityOnSuperior;
        if (!isLowPriority && boexpr instanceof BinaryOperationExpr && ThreadCache.get("calculateSpreadManagerFormulas") == null) {
            isLowPriority = !CalculateService.isLowPriorityOprt(boexpr) == !isLowPriorityOnSuperior;
        }
        if (isLowPriority) {
            buffer.append('(');
        }
        walk(buffer, boexpr, isOutVal);
        if (isLowPriority) {
            buffer.append(')');
        }
    }

    /**
     * 运算符是否不为"/"和"*"
     *
     * @param oprt
     * @return
     */
    public static boolean isLowPriorityOprt(OperationExpr oprt) {
        // Comparison and any other operator also count as low priority, since only / and * are
        // excluded.
        return !oprt.getOperation().equals("/") && !oprt.getOperation().equals("*");
    }

    /**
     * Values are overwritten per UUID, but message maps are only written when a message exists, so
     * an earlier message for a UUID is kept if a later run reports none.
     */
    private void toMapResult(FormulaPoolManager poolMng) {
        poolMng.forEach(e ->
                e.getValue().forEach(f -> {
                    resultMap.put(f.getUUID(), f.getValue());
                    if (f.getExceptionMsg() != null) {
                        errorMsg.put(f.getUUID(), f.getExceptionMsg());
                    }
                    if (f.getLogMsg() != null) {
                        logMsg.put(f.getUUID(), f.getLogMsg());
                    }
                    if (f.getTipLogMsg() != null) {
                        tipLogMsg.put(f.getUUID(), f.getTipLogMsg());
                    }
                }));
    }

    public Map<String, Object> getResultMap() {
        return resultMap;
    }

    public ICalContext get_ctx() {
        return _ctx;
    }

    /**
     * Clears all state, then swaps the context. It registers itself only if the context has no
     * calculateService yet, and unlike the constructor it neither installs a NestDataProvider nor
     * reloads the configuration flags.
     */
    public void resetCalcCtx(ICalContext newCtx) {
        clear();
        _ctx = newCtx;
        if (_ctx != null && _ctx.getProperty("calculateService") == null) {
            _ctx.setProperty("calculateService", this);
        }

    }

    /**
     * The encoder is reset too, so constant codes restart. The ignoreError, openTrace, isLog and
     * collect flags are kept.
     */
    public void clear() {
        poolMng.clear();
        coder.reset();
        resultMap.clear();
        calcQueuePool.clear();
        errorMsg.clear();
        tipLogMsg.clear();
        logMsg.clear();
        uuid2FormalaMap = null;
        traceMap.clear();
        log.resetWatch();
    }

    public FormulaPoolManager getPoolMng() {
        return poolMng;
    }

    public static void main(String[] args) {
        testCellRefNestFormulaCalc();
    }

    /**
     * Each assignment replaces the previous expression, so only the last one is added and
     * computed; the seeded keys A to E would resolve straight from resultMap.
     */
    protected static void normalFormulaCalc() {
        ICalContext ctx = new CalContext("CUBEdemo0314581578804632254464", "013", "FY2018", "M_M10", "Actual", "CNY");
        ctx.setProperty("BP", "IRpt");
        CalculateService service = new CalculateService(ctx);
        service.resultMap.put("A", 1);
        service.resultMap.put("B", 2);
        service.resultMap.put("C", 3);
        service.resultMap.put("D", 4);
        service.resultMap.put("E", 5);

        String express = "(-(V(V(\"A.R3011\"),\"FY.FY2099\",V(\"A.R3012\",V(\"A.R3013\")),\"AT.EntityInput\",\"CT.YTD\",\"IC.ICNone\")+V(\"A.R3012\",\"FY.FY2018\",\"P.M_M10\",\"AT.EntityInput\",\"CT.YTD\",\"IC.ICNone\")))*V(\"A.R3013\",\"FY.FY2018\",\"P.M_M10\",\"AT.EntityInput\",\"CT.YTD\",\"IC.ICNone\")/V(\"A.R3014\",\"FY.FY2018\",\"P.M_M10\",\"AT.EntityInput\",\"CT.YTD\",\"IC.ICNone\")";
        express = "IF(and(or(8+0.5>=9,10>20),11>9),50,if(2<3,3,2))";
        express = "IF(and(or(abs(-1-0.5)>=-1,10>20),11>9),50,60)";
        express = "aBs(-8-abs(0.5-3))>11";
        express = "IF(and(or(abs(-1-0.5)>=-1,10>20),11>9),\"true\",60)";
        express = "IF(10=10,40,66)";
        express = "IF(and(or(8+0.5>=9,10>20),11>9),50,if(2>3,3,2))";
        express = "IF(and(or(abs(-1-0.5)>=-1,10>20),11>9),2>1,60)";
        express = "if(1>-1,  1>=0,false) ";
        ExpressStatus status = service.addCalculateExpress(express);

        service.batchCalculate();
        service.trans2EvalExpress(status);
    }

    /**
     * Feeds B1 to B3 through an external provider, which the engine consults when a name is absent
     * from resultMap.
     */
    protected static void testCellRefNestFormulaCalc() {
        ICalContext ctx = new CalContext();
        Map<String, Object> externalValues = new HashMap<String, Object>();
        externalValues.put("B1", 100);
        externalValues.put("B2", 200);
        externalValues.put("B3", 300);
        ctx.setExternalDataProvider(new IExternalDataProvider() {

            @Override
            public Object get(String key) {
                return externalValues.get(key);
            }

            @Override
            public boolean containsKey(String key) {
                return externalValues.containsKey(key);
            }
        });
        CalculateService service = new CalculateService(ctx);
        // This expression holds no formulas, so its queue is marked computed at once and stored in
        // resultMap under A5.
        service.addCalculateExpress4Book("100*50%", "A5");
        service.batchCalculate();
        StringBuilder sb = new StringBuilder();
        service.resultMap.entrySet()
                .forEach(v ->
                        sb.append(String.format("%s->%s\n", v.getKey(), v.getValue() instanceof CalcQueue ? CalcQueue.class.cast(v.getValue()).getValue() : v.getValue())));
    }

    public void setIgnoreError(boolean ignoreError) {
        this.ignoreError = ignoreError;
    }

    public boolean isIgnoreError() {
        return ignoreError;
    }

    public Map<String, String> getErrorMsg() {
        return errorMsg;
    }

    public Map<String, String> getLogMsg() {
        return logMsg;
    }

    public Map<String, String> getTipLogMsg() {
        return tipLogMsg;
    }

    public void setOpenTrace(boolean openTrace) {
        this.openTrace = openTrace;
    }

    /**
     * Evaluates the status twice, first to reject exceptions. It records the value as M, the
     * source text as D and one numbered row per traced formula; HashMultimap does not define the
     * row order. When isDeleteDataTraceRecord is on and the total is numerically zero, the rows
     * are dropped only if every row is null or zero.
     */
    public DataTraceFrom getFormulaForTrace(ExpressStatus status) {
        if (openTrace) {
            if (evalExpress(status) instanceof Exception) {
                return null;
            }
            DataTraceFrom dc = new DataTraceFrom();
            Object v = evalExpress(status);
            dc.setM(v == null ? null : v.toString());
            dc.setD(status.getFormula());
            List<DataTraceFromItem> ld = new ArrayList<>();
            dc.setDf(ld);
            AtomicInteger i = new AtomicInteger();
            traceMap.get(status).forEach(f -> {
                DataTraceFromItem dci = new DataTraceFromItem();
                dci.setS(i.getAndIncrement());
                dci.setD(f.toString());
                dci.setV(f.getValue() != null ? f.getValue().toString() : null);
                ld.add(dci);
            });
            boolean isZero = false;
            try {
                // Any value whose text BigDecimal cannot parse is treated as non-zero.
                isZero = v instanceof Number && BigDecimal.ZERO.compareTo(new BigDecimal(v.toString())) == 0;
            } catch (Exception e) {
                isZero = false;
            }
            try {
                if (isDeleteDataTraceRecord && CollectionUtils.isNotEmpty(ld) && isZero) {
                    AtomicInteger zeroOrNullSize = new AtomicInteger(0);
                    int size = ld.size();
                    // The loop stops at the first non-zero row, so the count equals the size only
                    // when all rows qualify: null, "0.00", "0" counts 3 of 3 and clears, while
                    // null, "5", "0" stops at 1.
                    for (int i1 = 0; i1 < ld.size(); i1++) {
                        String value = ld.get(i1).getV();
                        if (value == null) {
                            zeroOrNullSize.incrementAndGet();
                        } else {
                            if (NumberUtils.isNumber(value) && BigDecimal.ZERO.compareTo(new BigDecimal(value)) == 0) {
                                zeroOrNullSize.incrementAndGet();
                            } else {
                                break;
                            }
                        }
                    }

                    if (zeroOrNullSize.get() == size) {
                        ld.clear();
                    }
                } else {
                    // Without the deletion flag, rows or a zero total, the trace is returned with
                    // all rows.
                    return dc;
                }
            } catch (Exception e) {
                return dc;
            }
            return dc;
        } else {
            return null;
        }
    }

    /**
     * @param status         计算完成的公式树
     * @param rowcols        维度
     * @param rowcolMemNum   关联维度成员编码
     * @param formulaGlDims  公式与科目的映射关系
     * @param glDimToBcmDim  科目维与表维度的映射关系
     * @param glDimBcmMem2GlMems
     * @param isIntegrate    是否集成
     *
     * @return
     */
    public DataTraceFrom getCollectFormulaForTrace(
            ExpressStatus status,
            List<String> rowcols,
            List<String> rowcolMemNum,
            Pair<Map<String, List<String>>, List<String>> formulaGlDims,
            Map<String, String> glDimToBcmDim,
            HashMultimap<String, String> glDimBcmMem2GlMems,
            boolean isIntegrate,
            Table<String, String, String> param2BcmDim
    ) {

        // Same trace as getFormulaForTrace, but the formula text and each row have their "@"
        // parameters replaced by the members selected in the current row and column dimensions.
        if (openTrace) {

            if (evalExpress(status) instanceof Exception) {
                return null;
            }
            Object v = evalExpress(status);

            boolean isZeroOrNull = false;
            if (iSDistZeroAndNull) {
                try {
                    // Null counts as zero here, unlike in getFormulaForTrace; the flag stays false
                    // whenever iSDistZeroAndNull is off.
                    isZeroOrNull = v == null || (v instanceof Number && BigDecimal.ZERO.compareTo(new BigDecimal(v.toString())) == 0);
                } catch (Exception e) {
                    isZeroOrNull = false;
                }
            }
            if (!iSDistZeroAndNull && isZeroOrNull) {
                return null;
            }

            DataTraceFrom dc = new DataTraceFrom();
            dc.setM(v == null ? null : v.toString());

            // 获取科目参数的值与已选维度的映射关系
            Map<String, String> acctParamMap = getAcctParamMap(
                    rowcols,
                    rowcolMemNum,
                    formulaGlDims,
                    glDimToBcmDim,
                    glDimBcmMem2GlMems,
                    isIntegrate);

            //获取浮动参数的值与已选维度的映射关系
            //参数：rptmember->member
            String formula = status.getFormula();
            // Table of function name and parameter name to the selected member code of the mapped
            // dimension.
            Table<String, String, String> floatParam2mem =
                    getFloatParam2mem(rowcols, rowcolMemNum, formulaGlDims.p1, param2BcmDim, isIntegrate);

            // 通过acctParamMap替换公式中的科目参数
            formula = replaceAcctParamFormula(acctParamMap, formula);
            //替换浮动参数
            formula = replceFloatParam(formula, floatParam2mem);
            dc.setD(formula);

            List<DataTraceFromItem> ld = new ArrayList<>();
            dc.setDf(ld);
            AtomicInteger i = new AtomicInteger();

            traceMap.get(status).forEach(f -> {
                DataTraceFromItem dci = new DataTraceFromItem();
                dci.setS(i.getAndIncrement());
                String formulastr = f.toString();
                // Only texts still containing "@" are rewritten, and the float replacement runs
                // only if the account replacement left an "@".
                if (formulastr.contains("@")) {
                    formulastr = replaceAcctParamFormula(acctParamMap, formulastr);
                }

                if (formulastr.contains("@")) {
                    formulastr = replceFloatParam(formulastr, floatParam2mem);
                }

                dci.setD(formulastr);
                dci.setV(f.getValue() != null ? f.getValue().toString() : null);
                ld.add(dci);
            });

            try {

                // Rows are cleared only for a non-null zero total; since isZeroOrNull needs
                // iSDistZeroAndNull, clearing also requires that flag.
                if (!(isDeleteDataTraceRecord && CollectionUtils.isNotEmpty(ld) && v != null && isZeroOrNull)) {
                    return dc;
                }
                // 明细全部为空或0时清空明细
                AtomicInteger zeroOrNullSize = new AtomicInteger(0);
                int size = ld.size();
                for (int i1 = 0; i1 < ld.size(); i1++) {
                    String value = ld.get(i1).getV();
                    if (value == null) {
                        zeroOrNullSize.incrementAndGet();
                    } else {
                        if (NumberUtils.isNumber(value) && BigDecimal.ZERO.compareTo(new BigDecimal(value)) == 0) {
                            zeroOrNullSize.incrementAndGet();
                        } else {
                            break;
                        }
                    }
                }

                if (zeroOrNullSize.get() == size) {
                    ld.clear();
                }
            } catch (Exception e) {
                return dc;
            }
            return dc;

        } else {
            return null;
        }
    }

    /**
     * For every function whose lower-cased name is batchable and whose text contains "@", each
     * parameter containing "@" becomes a string of the member looked up by function name and the
     * configured parameter name at that position. For example, position 2 uses the third
     * configured name, so table rows must use lower-case function names.
     */
    private static String replceFloatParam(String formula, Table<String, String, String> floatParam2mem) {
        if (!floatParam2mem.isEmpty()) {
            Map<String, List<String>> formulaParamMap = FormulaConfig.getInstance().getFormulaParamMap();
            Expression expression = AnalysisFormulaUtil.parseExpression(formula);
            AnalysisFormulaUtil.handleExpression(expression, e -> {
                FunctionExpr functionExpr = (FunctionExpr) e;
                String funcionName = functionExpr.getFuncionName().toLowerCase();
                List<String> paramLists = formulaParamMap.get(funcionName);
                if (DataCollectUtil.getCanBatchFormulaNums().contains(funcionName) && functionExpr.toString().contains("@")) {

                    for (int i = 0; i<functionExpr.getParameters().size(); i++) {
                        Object param = functionExpr.getParameters().get(i);
                        if (param.toString().contains("@")) {
                            String mem = floatParam2mem.get(funcionName, paramLists.get(i));
                            StringExpr stringExpr = new StringExpr(mem);
                            functionExpr.getParameters().set(i, stringExpr);
                        }
                    }
                }
            });

            // The formula text is rebuilt from the modified tree; with an empty table the input is
            // returned untouched.
            formula = expression.toString();
        }
        return formula;
    }

    /**
     * 获取公式内与科目维度关联的浮动参数与已选维度成员的关联关系
     *
     * @param rowcols
     * @param rowcolMemNum
     * @param formulaGlDims
     * @param glDimToBcmDim
     * @param glDimBcmMem2GlMems
     * @param isIntegrate
     *
     * @return
     */
    private static Map<String, String> getAcctParamMap(List<String> rowcols, List<String> rowcolMemNum,
                                                       Pair<Map<String, List<String>>, List<String>> formulaGlDims,
                                                       Map<String, String> glDimToBcmDim, HashMultimap<String, String> glDimBcmMem2GlMems, boolean isIntegrate) {
        // For each account dimension, finds the mapped BCM dimension and its selected member at
        // the same index of rowcolMemNum, then reads the account members stored under glDim +
        // "_#-" + member. For example, dimension X, selected M1 and members {a,b} give X|a,b, or
        // X|@ when integrated.
        Map<String, String> floatParamMap = new HashMap<>(5);
        for (int i = 0; i < formulaGlDims.p2.size(); i++) {
            String glDim = formulaGlDims.p2.get(i);
            String bcmDim = glDimToBcmDim.get(glDim);
            //集成且对应多个成员时，设置@
            Set<String> glMemSet = glDimBcmMem2GlMems.get(glDim + "_#-" + rowcolMemNum.get(rowcols.indexOf(bcmDim)));
            int size = glMemSet.size();
            StringBuilder sb = new StringBuilder();
            sb.append(glDim).append("|");
            // Several integrated members keep the @ placeholder; otherwise all members are listed,
            // comma-separated, in the set's iteration order.
            if (isIntegrate && size > 1)
                sb.append("@");
            else {
                int index = 0;
                for (String mem: glMemSet) {
                    index++;
                    sb.append(mem);
                    if (size != index) {
                        sb.append(",");
                    }
                }

            }
            floatParamMap.put(formulaGlDims.p2.get(i) + "|@", sb.toString());
        }
        return floatParamMap;
    }

    /**
     * 获取公式内的浮动参数与已选维度成员的关联关系
     *
     * @param rowcols
     * @param rowcolMemNum
     * @param formula2floatParam
     * @param param2BcmDim
     * @param isIntegrate
     *
     * @return
     */
    private static Table<String, String, String> getFloatParam2mem(List<String> rowcols, List<String> rowcolMemNum,
                                                                   Map<String, List<String>> formula2floatParam,
                                                                   Table<String, String, String> param2BcmDim,
                                                                   boolean isIntegrate) {
        // Returns an empty table when no parameter-to-dimension mapping is given; otherwise each
        // parameter gets the selected member at its dimension's index in rowcols.
        Table<String, String, String> table = HashBasedTable.create();
        if (param2BcmDim == null || param2BcmDim.isEmpty()) {
            return table;
        }

        for (Map.Entry<String, List<String>> formula2param : formula2floatParam.entrySet()) {
            String formula = formula2param.getKey();
            List<String> params = formula2param.getValue();
            for (String param : params) {
                String bcmDim = param2BcmDim.get(formula, param);
                // Every mapped dimension must appear in rowcols, because indexOf gives -1
                // otherwise and the list lookup throws.
                table.put(formula, param, rowcolMemNum.get(rowcols.indexOf(bcmDim)));
            }
        }

        return table;

    }

    /**
     * 替代公式中科目参数的值
     *
     * @param floatParamMap
     * @param formula
     *
     * @return
     */
    private static String replaceAcctParamFormula(Map<String, String> floatParamMap, String formula) {
        // Plain text replacement of "|glDim|@" with "|" plus the mapped value, e.g. entry X|@ to
        // X|a,b turns "|X|@" into "|X|a,b" everywhere in the text.
        for (Map.Entry<String, String> entry : floatParamMap.entrySet()) {
            formula = formula.replace("|" + entry.getKey(), "|" + entry.getValue());
        }
        return formula;
    }

    public boolean isLog() {
        return this.isLog;
    }

    public void setLog(boolean isLog) {
        this.isLog = isLog;
    }

    public boolean isCollectChildParseExpr() {
        return isCollectChildParseExpr;
    }

    /**
     * Affects only expressions added after the change, since setChildParseExpr runs when an
     * expression is added.
     */
    public void setCollectChildParseExpr(boolean collectChildParseExpr) {
        isCollectChildParseExpr = collectChildParseExpr;
    }
}
