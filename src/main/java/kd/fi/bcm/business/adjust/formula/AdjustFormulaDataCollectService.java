/*
 * Collects adjustment formula expressions in a common calculation service and evaluates them,
 * either once or once per floating pack key. An expression whose parse yields child expressions is
 * wrapped as a BatchExpressStatus and its cell reference is recorded. After batchCalculate has run
 * the common service, evalBatchExpress copies the common service's BATCHV results and plain values
 * into two maps. For each pack key it then re-adds the batch expressions to the batch service and
 * installs a handle on the batch context that substitutes those stored values. trans2DataTraceFrom
 * builds the D, F and M trace strings and joins the child parts of period formulas with "+".
 */
package kd.fi.bcm.business.adjust.formula;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;

import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.formula.model.DimFloatPackKey;
import kd.fi.bcm.business.adjust.formula.model.DimFloatScopePackage;
import kd.fi.bcm.business.adjust.formula.model.IFloatPackKey;
import kd.fi.bcm.business.adjust.model.BatchExpressStatus;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.adjust.BatchFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.invest.model.PFormulaExpressStatus;
import kd.fi.bcm.business.invest.model.PFormulaLogInfo;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.CollectionUtil;

/**
 * 内部使用，调整公式取数收集，收取batchV
 *
 */
public class AdjustFormulaDataCollectService {

    /**
     * Formula names that isBatchFormula accepts; they are matched after upper-casing with the
     * English locale.
     */
    private static final Set<String> batchSupportFormulas4bcm = new HashSet<>(16);

    static {
        batchSupportFormulas4bcm.add("BATCHV");
    }


    /**
     * When true, the log strings from child traces are gathered and stored on the resulting
     * DataTraceFrom.
     */
    private final boolean isLogTips;

    /**
     * Holds the cell reference of every expression wrapped as batch; initFloatFormula2ResultMap
     * only reads formulas whose cell reference is in this set.
     */
    private final Set<String> batchUUIDSet = new HashSet<>(16);


    /**
     * Kept apart from the service so evalBatchExpress can set the check-formula handle and the
     * collect property on this context directly.
     */
    private final ICalContext _batchCtx;

    private final CalculateService _commonCalculateService;

    private final CalculateService _batchCalculateService;


    /**
     * Maps the formula text of a BatchFormula to its result, keyed by pack key string; it is read
     * per pack key in the batch check handle.
     */
    private final Map<String/*formula*/, Map<String, Object>/*对应结果*/> floatFormula2result = new HashMap<>(16);

    /**
     * Maps a cell reference to every pack key string found in a BATCHV result there; only
     * expressions with at least one key are calculated per key.
     */
    private final HashMultimap<String/*cell ref*/, String /*ifloatPackKey键值*/> cellRef2IPackKey = HashMultimap.create();

    /**
     * Maps the formula text of a non-batch formula at a batch cell reference to its common-service
     * value, so the per-key run reuses that value.
     */
    private final Map<String, Object> stableFormula2result = new HashMap<>(16);

    /**
     * Scratch lists shared by trans2DataTraceFrom calls; they are cleared at the start of each
     * period-formula trace.
     */
    private final List<Object> parserList = new ArrayList<>(12);

    private final List<String> FList = new ArrayList<>(12);

    private final List<String> MList = new ArrayList<>(12);



    /**
     * ctx backs the common service and _batchCtx backs the batch service; each service is built
     * once and reused for the object's lifetime.
     */
    public AdjustFormulaDataCollectService(ICalContext ctx, ICalContext _batchCtx, boolean isLogTips) {
        this._batchCtx = _batchCtx;
        this.isLogTips = isLogTips;
        this._commonCalculateService = new CalculateService(ctx);
        this._batchCalculateService = new CalculateService(_batchCtx);
    }

    /**
     * Registers with the cell reference treated as a real cell reference.
     */
    public ExpressStatus addCalculateExpress4Book(String express, String cellReference){
        return addCalculateExpress4Book(express, cellReference, true);
    }

    public ExpressStatus addCalculateExpress4Book(String express, String cellReference, boolean isRealCellReference){
        return addCalculateExpress4Book(getCommonCalService(), express, cellReference, isRealCellReference);
    }

    /**
     * Stores a value under uuid in the common service's result map.
     */
    public void setResultMap(String uuid, Object value){
        getCommonCalService().getResultMap().put(uuid, value);
    }

    /**
     * A status whose parse has child expressions becomes a BatchExpressStatus that keeps the
     * original status, the cell reference and the formula; a status without children is returned
     * unchanged.
     */
    public ExpressStatus addCalculateExpress4Book(CalculateService service, String express, String cellReference, boolean isRealCellReference){
        ExpressStatus mainStatus = service.addCalculateExpress4Book(express, cellReference, isRealCellReference);
        if (!CollectionUtil.isEmpty(mainStatus.getChildParseExpr())) {
            mainStatus = new BatchExpressStatus(mainStatus, cellReference,express);
            batchUUIDSet.add(cellReference);
        }
        return mainStatus;
    }

    /**
     * Adds one child status per period entry, each registered under the same cellReference with
     * isRealCellReference false; one batch child is enough to mark the whole status as float.
     */
    public PFormulaExpressStatus addPFormulaCalculateExpress4Book(PFormulaLogInfo pFormulaLogInfo, String cellReference){
        PFormulaExpressStatus pFormulaExpressStatus = new PFormulaExpressStatus(cellReference);
        pFormulaExpressStatus.setUUID(pFormulaLogInfo.getUUID());
        pFormulaLogInfo.getChildExpressMap().forEach((periodNum, express) -> {
            ExpressStatus expressStatus = addCalculateExpress4Book(getCommonCalService(), express.getFormula(), cellReference, false);
            if (expressStatus instanceof BatchExpressStatus){ // 存在浮动
                pFormulaExpressStatus.setFloat(true);
            }
            pFormulaExpressStatus.addChildFormulaLog(periodNum, expressStatus);
        });
        return pFormulaExpressStatus;
    }

    /**
     * Runs the common service over the expressions added so far.
     */
    public void batchCalculate(){
        getCommonCalService().batchCalculate();
    }


    /**
     * A period formula is evaluated by building its trace, storing it on the status and
     * calculating the joined D string in the common engine; a null expression yields null.
     */
    public Object evalExpress(ExpressStatus expr){
        if (expr instanceof PFormulaExpressStatus){
            DataTraceFrom traceFrom = trans2DataTraceFrom(expr);
            ((PFormulaExpressStatus) expr).setDataTraceFrom(traceFrom);
            return getCommonCalService().getCalculateEngine().calculate(traceFrom.getD());
        }
        return expr == null ? null : getCommonCalService().evalExpress(expr);
    }

    /**
     * A null expression gives an empty trace; period, batch and plain statuses each take their own
     * branch below.
     */
    public DataTraceFrom trans2DataTraceFrom(ExpressStatus expr){
        if (expr == null){
            return new DataTraceFrom();
        }
        DataTraceFrom dataTraceFrom;
        if (expr instanceof PFormulaExpressStatus){
            dataTraceFrom = new DataTraceFrom();
            parserList.clear();
            FList.clear();
            MList.clear();
            // When any child is batch, a non-batch child contributes its value to D, or zero when
            // the value is null, rather than its parse text; for example, a batch child "p1" and a
            // plain child worth 5 give D "p1+5".
            boolean isFloat = ((PFormulaExpressStatus) expr).isFloat();
            StringJoiner sj = new StringJoiner(";");
            for (ExpressStatus childExpr : ((PFormulaExpressStatus) expr).getChildExpressMap().values()) {
                Object parser;
                String F;
                String M;
                Object V;
                if (childExpr instanceof BatchExpressStatus){
                    // The batch child is traced and calculated from its original status in the
                    // batch service; evalBatchExpress swaps that status for each pack key.
                    ExpressStatus oExpr = ((BatchExpressStatus) childExpr).getOriginalExpressStatus();
                    parser = oExpr.getParseExpr();
                    DataTraceFrom childDataTraceFrom = getBatchCalService().transDataTraceFrom(oExpr, isLogTips());
                    F = childDataTraceFrom.getF();
                    M = childDataTraceFrom.getM();
                    // V is calculated from the parse text by the batch engine, not by evaluating
                    // the status.
                    V = getBatchCalService().getCalculateEngine().calculate(parser.toString());
                    if (isLogTips() && !StringUtils.isEmpty(childDataTraceFrom.getLogStr())){
                        sj.add(childDataTraceFrom.getLogStr());
                    }
                }
                else{
                    V = evalExpress(childExpr);
                    parser = isFloat ? (V == null ? BigDecimal.ZERO : V) : childExpr.getParseExpr();
                    DataTraceFrom childDataTraceFrom = getCommonCalService().transDataTraceFrom(childExpr, isLogTips());
                    F = childDataTraceFrom.getF();
                    M = childDataTraceFrom.getM();
                    if (isLogTips() && !StringUtils.isEmpty(childDataTraceFrom.getLogStr())){
                        sj.add(childDataTraceFrom.getLogStr());
                    }
                }
                ((PFormulaExpressStatus) expr).addChildExprFMV(childExpr, F,M,V);
                parserList.add(parser);
                FList.add(F);
                MList.add(M);
            }
            if (isLogTips()){
                dataTraceFrom.setLogStr(sj.toString());
            }
            // Child parts are joined with "+", so children with parse texts "a" and "b" give D
            // "a+b"; F and M are joined the same way.
            dataTraceFrom.setD(Joiner.on("+").join(parserList));
            dataTraceFrom.setF(Joiner.on("+").join(FList));
            dataTraceFrom.setM(Joiner.on("+").join(MList));
        }
        else if (expr instanceof BatchExpressStatus){
            // A batch expression is traced through its original status in the batch service.
            dataTraceFrom = getBatchCalService().transDataTraceFrom(
                    ((BatchExpressStatus) expr).getOriginalExpressStatus(), isLogTips());
        }
        else{
            dataTraceFrom = getCommonCalService().transDataTraceFrom(expr, isLogTips());
        }
        return dataTraceFrom;
    }


    /**
     * Returns early on an empty list or package. It first splits expressions, then sends the
     * non-float results to the consumer with a null key. After that it recalculates the float ones
     * for each pack key that has values and sends one result map per key.
     */
    public void evalBatchExpress(DimFloatScopePackage dimFloatScopePackage, Collection<ExpressStatus> exprList
            , Consumer<Pair<IFloatPackKey, Map<ExpressStatus, Object>>> resultConsumer){
        // 浮动逻辑：先取BATCHV公式的计算结果，再按每个ifloatKey在batch上下文中重新计算
        if (CollectionUtil.isEmpty(exprList) || dimFloatScopePackage == null || dimFloatScopePackage.isEmpty()) {
            return;
        }

        // 生成对batchV公式结果集
        initFloatFormula2ResultMap();

        // hasValPackKeySet gathers every pack key that has a value. toCalBatchExprSet holds the
        // batch expressions, including period-formula children, that are re-added per key.
        // toCalExprSet holds the top-level expressions evaluated per key.
        Set<String> hasValPackKeySet = new HashSet<>(16);
        Set<BatchExpressStatus> toCalBatchExprSet = new HashSet<>(16);
        // 不满足浮动条件的公式结果
        Map<ExpressStatus, Object> resultMap = new HashMap<>(exprList.size());
        Set<ExpressStatus> toCalExprSet = new HashSet<>(16);

        // 预处理一次，区分需按浮动键计算的公式与直接计算的公式
        for (ExpressStatus expr : exprList) {
            if (expr instanceof BatchExpressStatus){
                Set<String> packKeys;
                // A batch expression with no pack keys at its cell reference is not evaluated at
                // all, so the consumer receives no entry for it.
                if (!CollectionUtil.isEmpty(packKeys = this.getCellRef2IPackKey().get(((BatchExpressStatus) expr).getCellRefrence()))) {
                    // 只有存在对应的ifloatPackKey时, 才加入待计算集合
                    hasValPackKeySet.addAll(packKeys);
                    toCalBatchExprSet.add((BatchExpressStatus) expr);
                    toCalExprSet.add(expr);
                }
            }
            else if (expr instanceof PFormulaExpressStatus){
                // A period formula is calculated per key only if at least one child is batch and
                // has pack keys; otherwise it is evaluated once like a plain expression.
                if (((PFormulaExpressStatus) expr).getChildExpressMap().values().stream().anyMatch(childExpr -> childExpr instanceof BatchExpressStatus
                        && !CollectionUtil.isEmpty(this.getCellRef2IPackKey().get(((BatchExpressStatus) childExpr).getCellRefrence())))) {
                    for (ExpressStatus childExpr : ((PFormulaExpressStatus) expr).getChildExpressMap().values()) {
                        Set<String> packKeys;
                        if (childExpr instanceof BatchExpressStatus
                            && !CollectionUtil.isEmpty(packKeys = this.getCellRef2IPackKey().get(((BatchExpressStatus) childExpr).getCellRefrence()))) {
                            // 只有存在对应的ifloatPackKey时, 才加入待计算集合
                            hasValPackKeySet.addAll(packKeys);
                            toCalBatchExprSet.add((BatchExpressStatus) childExpr);
                        }
                    }
                    toCalExprSet.add(expr);
                } else {
                    resultMap.put(expr, evalExpress(expr));
                }
            }
            else{
                resultMap.put(expr, evalExpress(expr));
            }
        }

        if (resultConsumer != null && !resultMap.isEmpty()){
            // The same map object is cleared after each accept and reused, so a consumer that
            // keeps it has to copy it.
            resultConsumer.accept(Pair.onePair(null, resultMap));
            resultMap.clear();
        }

        // Without batch expressions that have keys, no per-key pass is needed.
        if (toCalBatchExprSet.isEmpty()){
            // 没有需要按浮动键计算的公式，直接return
            return;
        }

        dimFloatScopePackage.forEachFloatPackKey(packKey -> {
            String packKeyStr = packKey.getKey();
            // Pack keys absent from every BATCHV result are skipped entirely.
            if (hasValPackKeySet.contains(packKeyStr)) {
                // The batch service is cleared, and each batch expression's original status is
                // replaced by a fresh registration, so every key calculates from a clean state.
                getBatchCalService().clear();
                for (BatchExpressStatus expr : toCalBatchExprSet) {
                    // 将公式重新加入batch计算服务
                    expr.setOriginalExpressStatus(getBatchCalService().addCalculateExpress4Book(expr.getFormula(), expr.getCellRefrence()));
                }
                // batch计算收集，已有结果的公式直接赋值，不再取数
                _batchCtx.setCheckFormulaHandle(f -> {
                    // The handle is installed anew for each key, so it closes over the current
                    // packKey.
                    String fStr = f.toString();
                    // 直接取batchv的前置计算结果(之前计算好的)
                    if (f instanceof BatchFormula){
                        // A BATCHV formula gets the show key appended as a parameter and is
                        // renamed to V. Its value is the stored result for this pack key, or null
                        // when no result exists.
                        Map<String, Object> result = this.floatFormula2result.get(fStr);
                        f.getParamList().add(new ParamItem(getShowKey(packKey)));
                        // 替换公式
                        f.setFormulaName("V");
                        f.setValue(result == null ? null : result.get(packKeyStr));
                        return false;
                    }
                    else{
                        // Other formulas take the stored common-service value when one exists and
                        // return false; true is returned only when no value is stored.
                        if (this.stableFormula2result.containsKey(fStr)) {
                            f.setValue(this.stableFormula2result.get(fStr));
                            return false;
                        } else {
                            return true;
                        }
                    }
                });
                // The property is set only for the duration of this batchCalculate call and is
                // removed right after it.
                _batchCtx.setProperty("IS_BATCHCALC_COLLECT", Boolean.TRUE);
                getBatchCalService().batchCalculate();
                _batchCtx.removeProperty("IS_BATCHCALC_COLLECT");

                for (ExpressStatus expr : toCalExprSet) {
                    if (expr instanceof BatchExpressStatus) {
                        ExpressStatus originalExpr = ((BatchExpressStatus) expr).getOriginalExpressStatus();
                        DataTraceFrom traceFrom = trans2DataTraceFrom(expr);
                        ((BatchExpressStatus) expr).setDataTraceFrom(traceFrom);
                        // An exception recorded on the original status is stored as the result in
                        // place of a value.
                        resultMap.put(expr, originalExpr.hasException() ? originalExpr.getException():getBatchCalService().evalExpress(originalExpr));
                    }
                    else if (expr instanceof PFormulaExpressStatus){
                        DataTraceFrom traceFrom = trans2DataTraceFrom(expr);
                        ((PFormulaExpressStatus) expr).setDataTraceFrom(traceFrom);
                        // The period formula's value is the joined D string calculated by the
                        // batch engine for this key.
                        resultMap.put(expr, getBatchCalService().getCalculateEngine().calculate(traceFrom.getD()));
                    }
                }
                if (resultConsumer != null && !resultMap.isEmpty()){
                    resultConsumer.accept(Pair.onePair(packKey, resultMap));
                    resultMap.clear();
                }
            }
        });
    }


    /**
     * Returns null for a null key instead of failing.
     */
    public String getShowKey(DimFloatPackKey packKey){
        return packKey == null ? null : packKey.getShowKey();
    }


    /**
     * Fills the maps only while floatFormula2result is empty, so later calls reuse the first
     * snapshot. For example, a BatchFormula at cell C with result {k1=10, k2=20} stores that map
     * under its text and maps C to k1 and k2.
     */
    private void initFloatFormula2ResultMap() {
        if (this.floatFormula2result.isEmpty()) {
            getCommonCalService().getUUID2Formula().values().forEach(f -> {
                if (batchUUIDSet.contains(f.getCellReference())) {
                    if (f instanceof BatchFormula){
                        Map<String, Object> result = ((BatchFormula) f).getResult();
                        if (result != null && !result.isEmpty()) {
                            this.floatFormula2result.computeIfAbsent(f.toString(), formulaKey -> Maps.newHashMap()).putAll(result);
                            result.keySet().forEach(packKey -> this.cellRef2IPackKey.put(f.getCellReference(), packKey));
                        }
                    }
                    else {
                        this.stableFormula2result.put(f.toString(), f.getValue());
                    }
                }
            });
        }

    }

    /**
     * Returns the live multimap, not a copy.
     */
    public HashMultimap<String, String> getCellRef2IPackKey() {
        return cellRef2IPackKey;
    }

    /**
     * The formulaName must not be null; the match is case-insensitive, so "batchv" returns true.
     */
    public static boolean isBatchFormula(String formulaName){
        return batchSupportFormulas4bcm.contains(formulaName.toUpperCase(Locale.ENGLISH));
    }

    public CalculateService getCommonCalService() {
        return _commonCalculateService;
    }

    public CalculateService getBatchCalService() {
        return _batchCalculateService;
    }

    public boolean isLogTips() {
        return isLogTips;
    }
}
