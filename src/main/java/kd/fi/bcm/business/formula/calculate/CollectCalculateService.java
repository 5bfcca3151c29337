/*
 * Runs collect formulas of a wrapped CalculateService in two modes. calculateCollect
 * batch-evaluates every pooled formula whose key is batch-capable and caches values,
 * float-parameter indexes and log messages. evalExpress evaluates an expression for a pack key,
 * running the single-collect batch only the first time that key is seen. The constructor installs
 * three callbacks on the shared context that read this object's fields, so the key and handler set
 * by evalExpress decide where collect results go, and results reported as stable are reused
 * through the check handle.
 */
package kd.fi.bcm.business.formula.calculate;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.key.IPackKey;
import kd.fi.bcm.business.formula.model.value.ICollectResultHandle;
import kd.fi.bcm.business.formula.model.value.ICollectStableResultHandle;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.util.CollectCalculateHelp;

public class CollectCalculateService {
    private final ICalContext _ctx;
    private final CalculateService _cs;

    /**
     * Pack keys whose single-collect batch has already run; not cleared anywhere here, reset
     * included.
     */
    private Set<IPackKey> haveCalcKey = new HashSet<>();

    private Map<String, Object> collectResultSet = new HashMap<>(16);

    /**
     * Results keyed by the formula's text and read back by the result callback; collectResultSet
     * holds the same values keyed by UUID.
     */
    private Map<String, Object> formula2result = new HashMap<>(16);
    //结果稳定型公式的计算结果
    private Map<String, Object> stableFormula2result = new HashMap<>(16);
    //公式uuid到浮动参数索引的映射
    private Map<String, Integer> formulaKey2ParamIndex = new HashMap<>(16);


    private ICollectResultHandle collectResultHandle = null;

    private IPackKey currPackKey;

    protected static Set<String> batchSupportFormulas = new HashSet<>(16);

    private final Map<String, Pair<String, String>> tipLogMsg;
    private final Map<String, Pair<String, String>> notTipErrorLogMsg;

    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, CollectCalculateService.class);

    public CollectCalculateService(ICalContext ctx) {
        this._ctx = ctx;
        this._cs = new CalculateService(ctx);
        // The set is static, so each new instance replaces it for all instances.
        batchSupportFormulas = DataCollectUtil.getCanBatchFormulaNums();
        log.debug("batchSupportFormulas is:"+ JSONObject.toJSONString(batchSupportFormulas));
        tipLogMsg = new HashMap<>(16);
        notTipErrorLogMsg = new HashMap<>(16);
        _ctx.setCollectResultHandle(new ICollectResultHandle() {
            @Override
            public void handle(Object collects, IPackKey dynaKey, IFormula formula, ICalContext ctx) {
                if (collectResultHandle != null)
                    collectResultHandle.handle(collects, dynaKey, formula, ctx);
            }

            @Override
            public void handle(IFormula formula, ICalContext ctx) {
                // Forwards only after evalExpress has set a pack key, and only to a handler it
                // supplied. The value is looked up by formula text, so it is null for formulas not
                // run by calculateCollect.
                if (currPackKey != null) {
                    this.handle(formula2result.get(formula.toString()), currPackKey, formula, ctx);
                }
            }
        });
        _ctx.setCollectStableResultHandle(new ICollectStableResultHandle() {
            @Override
            public void handle(List<IFormula> formulaList) {
                for (IFormula formula : formulaList) {
                    stableFormula2result.put(formula.toString(), formula.getValue());
                }
            }
        });
        //已有稳定结果的公式直接取该结果
        _ctx.setCheckFormulaHandle(new Predicate<IFormula>() {
            @Override
            public boolean test(IFormula formula) {
                // A hit copies the cached stable value onto the formula and returns true, which
                // keeps the formula among those AbstractCalculate executes in a batch collect run.
                if (stableFormula2result.containsKey(formula.toString())) {
                    formula.setValue(stableFormula2result.get(formula.toString()));
                    return true;
                }
                return false;
            }
        });

    }

    public CalculateService get_cs() {
        return _cs;
    }

    public ExpressStatus addCollectCalculateExpress(String express) {
        return _cs.addCalculateExpress(express);
    }

    public void calculateCollect() {
        // The flag makes AbstractCalculate use per-name chunk sizes from formulasize while this
        // batch runs; it is switched off after the pool is cleared.
        this._ctx.setProperty("is_calc_collect", Boolean.TRUE);
        FormulaPoolManager allFpm = this._cs.getPoolMng();
        FormulaPoolManager calcFpm = new FormulaPoolManager();
        allFpm.forEach(f -> {
            // Keys are matched lower-cased in the English locale against both batch-capable sets.
            if (batchSupportFormulas.contains(f.getKey().toLowerCase(Locale.ENGLISH)) || CollectCalculateHelp.batchSupportFormulas4bcm.contains(f.getKey().toLowerCase(Locale.ENGLISH)))
                calcFpm.pushBatchFormula(f.getValue());
        });

        this._cs.builtinBatchCalculate(calcFpm);
        // 计算结果集
        calcFpm.forEach(e -> {
            Map<String, Object> resultMap = this._cs.getResultMap();
            for (IFormula f : e.getValue()) {
                Object v = resultMap.get(f.getUUID());
                collectResultSet.put(f.getUUID(), v);
                formula2result.put(f.toString(), v);
                formulaKey2ParamIndex.put(f.getUUID(), f.getFloatParamIndex());
                String tip = f.getTipLogMsg();
                if (tip != null) {
	                // Messages are keyed by formula key, so a later formula with the same key
	                // overwrites an earlier one's message.
	                tipLogMsg.put(f.getKey(), new Pair<>(f.toString(), tip));
                }
                String logMsg = f.getLogMsg();
                if (!StringUtil.isEmptyString(logMsg)) {
                    notTipErrorLogMsg.put(f.getKey(), new Pair<>(f.toString(), logMsg));
                }
            }
        });
        // Results have been copied out, so the wrapped service is cleared before the next run.
        this._cs.clear();
        this._ctx.setProperty("is_calc_collect", Boolean.FALSE);
    }


    private void calculateSingleCollect() {
        this._ctx.setProperty("is_calc_collect_single", Boolean.TRUE);
        this._cs.batchCalculate();
        this._ctx.setProperty("is_calc_collect_single", Boolean.FALSE);
    }


    public <T> T evalExpress(ExpressStatus expr, IPackKey dynaKey, ICollectResultHandle collectResultHandle) {
        this.currPackKey = dynaKey;
        this.collectResultHandle = collectResultHandle;
        //计算一次
        if (haveCalcKey.add(dynaKey)) {
            calculateSingleCollect();
        }
        // A parse failure returns the stored exception, cast to the caller's type; otherwise the
        // parsed expression is evaluated by the wrapped service's engine.
        return expr.hasException() ? (T) expr.getException() :
                (T) this._cs.getCalculateEngine().calculate(expr.getParseExpr());
    }

    public void reset() {
        // Clears only the wrapped service; cached results, seen pack keys and messages stay.
        this._cs.clear();
    }


    public Map<String, Object> getCollectResultSet() {
        return collectResultSet;
    }

    public void setCollectResultSet(Map<String, Object> collectResultSet) {
        this.collectResultSet = collectResultSet;
    }

    public Map<String, Integer> getFormulaKey2ParamIndex() {
        return formulaKey2ParamIndex;
    }

    public void setFormulaKey2ParamIndex(Map<String, Integer> formulaKey2ParamIndex) {
        this.formulaKey2ParamIndex = formulaKey2ParamIndex;
    }

    public Map<String, Pair<String, String>> getTipLogMsg() {
        return tipLogMsg;
    }

    public Map<String, Pair<String, String>> getNotTipErrorLogMsg() {
        return notTipErrorLogMsg;
    }
}
