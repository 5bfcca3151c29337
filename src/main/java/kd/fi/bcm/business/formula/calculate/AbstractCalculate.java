/*
 * Shared base for formula calculators. initEvn stores the context and formulas and at once
 * substitutes nested sub-expression results into parameters. calculate then pre-evaluates
 * binary-expression parameters, runs the default parameter handler, calls the subclass
 * initFormula, and finally hands the surviving formulas to execCalculate, optionally in chunks.
 * Errors are not thrown to the caller; they are recorded on each formula through setException or
 * setExceptionMsg. Context properties such as cellCal, dcsize, rptignorerror and the collect flags
 * steer these steps, and the nest and external data providers supply referenced values.
 */
package kd.fi.bcm.business.formula.calculate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.excelformula.IFFormula;
import kd.fi.bcm.business.formula.model.value.Value;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.ICustomerFormat;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.Functional;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;

public abstract class AbstractCalculate<T extends Formula> implements ICalculateHandle<T> {

    protected ICalContext _ctx;

    protected List<T> originalFormulas;
    protected WatchLogger log = BcmLogFactory.getWatchLogInstance(AbstractCalculate.class);

    protected FelCalculateEngine engine;

    /**
     * 前台单元格公式计算时，必须先初始化公式表达式常量,采用回填形式写入cell
     * 类似 if(8>7 && (FormulaEngineTest[XIA,5]==10),100,21) 预计算8>7,且结果稳定为真
     */
    protected Boolean cellCal;

    @Override
    public void initEvn(ICalContext ctx, List<T> formulas) {
        this._ctx = ctx;
        this.originalFormulas = formulas;
        // An absent property means true, so parameter pre-evaluation stays on unless the context
        // explicitly stores false.
        cellCal = _ctx.getProperty("cellCal") == null ? true : (Boolean) _ctx.getProperty("cellCal");
        // Runs during init, so nested function results must already be in the nest data provider;
        // a reference that cannot be found throws out of initEvn.
        handleNestParam();
    }

    @Override
    public void calculate() {
        try {
            originalFormulas.forEach(f -> {
                try {
                    if (!f.hasException()&&cellCal) {
                        for (int i = 0; i < f.getParamList().size(); i++) {
                            ParamItem item = f.getParamList().get(i);  //默认参数值不是字段和数字,而是表达式
                            if (item.getParam() instanceof BinaryOperationExpr) {
                                Object va = getFelEngine().calculate(item.getParam().toString());
                                // If evaluation yields an Exception and the formula does not
                                // accept an exception at that index, the formula is marked and its
                                // remaining parameters are skipped. Otherwise the result, even an
                                // Exception, replaces the expression.
                                if(va instanceof Exception&&!f.iSParamCanAccExp(i)){
                                    log.info(String.format("[%s][%s] calculate error: %s", f, item.getParam(), va));
                                    f.setException((Exception) va);
                                    break;
                                }
                                item.fixParam(va);
                            }
                        }

                    }
                    if (_ctx.getDefaultParamHandle() != null) _ctx.getDefaultParamHandle().handle(f);
                } catch (Exception e1) {
                    f.setException(e1);
                    log.error(String.format(this.getClass().getSimpleName() + "::initFormula() error:%s", f.toString()), e1);
                }
            });
            // Runs after every formula has had its parameters fixed; if it throws, the catch below
            // stamps the same exception on all formulas.
            initFormula();
        } catch (Exception e) {
            originalFormulas.forEach(f -> {
                f.setException(e);
                log.error(String.format(this.getClass().getSimpleName() + "::initFormula() error:%s", f.toString()), e);
            });
        }

        //执行计算
        List<T> execFormulas = new ArrayList<>();

        //dcsize属性影响公式池grp大小，未设置时为10000
        boolean hasDcSize = this._ctx.getProperty("dcsize") != null;
        int dcsize = hasDcSize ? (int) _ctx.getProperty("dcsize") : 10000;
        // IS_BATCHCALC_COLLECT enables the check-handle filter below. is_calc_collect lets a
        // per-name size from formulasize, keyed by the lower-cased name of the first formula,
        // replace dcsize.
        boolean isBatchCalc = Boolean.TRUE.equals(_ctx.getProperty("IS_BATCHCALC_COLLECT"));
        boolean iscollectCal = Boolean.TRUE.equals(_ctx.getProperty("is_calc_collect"));
        if(iscollectCal) {
            Map<String, Integer> formulasize = (Map<String, Integer>) _ctx.getProperty("formulasize");
            if(formulasize != null && !originalFormulas.isEmpty()) {
                if(formulasize.containsKey(originalFormulas.get(0).getName().toLowerCase()))
                    dcsize = formulasize.getOrDefault(originalFormulas.get(0).getName().toLowerCase(), 500);
            }
        }
        int finalDcsize = dcsize;
        originalFormulas.forEach(f -> {
            // In batch collect mode a formula is executed only if the check handle accepts it;
            // rejected formulas are skipped without any change.
            if (isBatchCalc && this._ctx.getCheckFormulaHandle() != null && !this._ctx.getCheckFormulaHandle().test(f)) {
                return;
            }
            // IFFormula instances are executed even with a recorded exception; any other faulted
            // formula is left out.
            if(!f.hasException()||f instanceof IFFormula) {
                execFormulas.add(f);
                // Chunks are flushed only when dcsize is explicitly set. With dcsize 3 and seven
                // formulas, execCalculate gets 3, then 3, then the last 1 below; without the
                // property everything goes in the single call after the loop.
                if (hasDcSize && execFormulas.size() >= finalDcsize) {
                    doCaculate(execFormulas);
                }
            }
        });
        if (!execFormulas.isEmpty()) {
            doCaculate(execFormulas);
        }
    }

    /**
     * Reuses the caller's list: it is cleared in finally, so the next chunk starts empty, and a
     * failure in execCalculate is copied onto each formula of this chunk only.
     */
    private void doCaculate(List<T> execFormulas) {
        try {
            execCalculate(execFormulas);
        } catch (Exception e) {
            log.error(e);
            execFormulas.forEach(f -> f.setException(e));
        } finally {
            execFormulas.clear();
        }
    }


    protected void handleNestParam() {
        if (this._ctx.getNestDataProvider() == null) return;
        if (originalFormulas != null) {
            originalFormulas.forEach(f -> walkFormulaParam(f));
        }
    }

    private void walkFormulaParam(Formula f) {
        if (f.getParamList() != null) {
            //ParamItem中的param表达式都属于原始参数,获取上级算子结果
            int pIndex = -1;
            for (ParamItem p : f.getParamList()) {
            	 pIndex++;
                // Once a formula records an exception, the rest of its parameters keep their
                // original expressions.
                if (p.getParam() instanceof Expression&& !f.hasException()) {
                    walkFormulaExpress(f, (Expression) p.getParam(), p,pIndex);
                }
            }
        }
    }

    private void walkFormulaExpress(Formula f, Expression exprs, ParamItem p,int pIndex) {

        if (Functional.class.isAssignableFrom(exprs.getClass())) {
            String uuid = exprs.getUUID();
            // Formulas that handle this parameter index themselves keep the raw expression.
            if(!f.hasHandleParamItemBySelf(p, pIndex)){
                Object refValue = getRefValue(uuid, p);
                if (refValue instanceof Exception) {
                    StringBuilder msg = new StringBuilder();
                    msg.append(exprs);
                    msg.append(':');
                    msg.append(((Exception) refValue).getMessage());
                    // Without rptignorerror the parameter keeps its error and stays unresolved;
                    // with it the error text is kept on the formula and zero is used instead.
                    if (_ctx.getProperty("rptignorerror") == null) {
                        p.setErrorMsg(msg);
                        if(f.getException()==null) f.setException(((Exception) refValue));
                        return;
                    } else {
                        //如果忽略某些错误，则用0代替这些错误
                        f.setExceptionMsg(msg.toString());
                        refValue = BCMConstant.Zero;
                    }
                }else{
                    // Even a successful value may have a recorded error for this uuid in the
                    // calculate service, and that error is copied onto the formula when errors are
                    // ignored.
                    if (_ctx.getProperty("rptignorerror") != null&&_ctx.getCalculateService().getErrorMsg().containsKey(uuid)) {
                        f.setExceptionMsg(_ctx.getCalculateService().getErrorMsg().get(uuid));
                    } 
                }
                p.fixParam(refValue);
            }
        } else if(exprs instanceof BinaryOperationExpr||p.getParam() instanceof UnaryOperationExpr){
            // Rewrites the expression text with each nested function replaced by its already
            // computed value, then reparses the text so the parameter becomes an expression over
            // constants.
            StringBuffer buffer = new StringBuffer();
            exprs.output(buffer, new ICustomerFormat() {
                @Override
                public void beforeOutput(Expression ex, StringBuffer sb) {

                }

                @Override
                public void afterOutput(Expression ex, StringBuffer sb) {

                }

                @Override
                public String formatOP(String op) {
                    return op;
                }

                @Override
                public boolean isOutputValueExpress() {
                    return true;
                }

                @Override
                public void outputValueOnNestExpress(Expression ex, StringBuffer sb) {
                    if(ex instanceof Functional) {
                        Object re = _ctx.getNestDataProvider().get(ex.getUUID());
                        if (re instanceof Exception) {
                            StringBuilder msg = new StringBuilder();
                            if(f.getException()!=null){
                                msg.append(f.getException().getMessage());
                                msg.append(';');
                            }
                            msg.append(ex);
                            msg.append(':');

                            msg.append(((Exception) re).getMessage());
                            if(_ctx.getProperty("rptignorerror") == null){
                                p.setErrorMsg(msg);
                                if(f.getException()==null) {
                                	f.setException((Exception) re);
                                }
                            }else{
                                // With errors ignored the failed function is written as 0, so for
                                // example f(x)+5 is reparsed as 0+5.
                                sb.append(BigDecimal.ZERO);
                                f.setExceptionMsg(msg.toString());
                            }
                        } else {
                            if (_ctx.getProperty("rptignorerror") != null&&_ctx.getCalculateService().getErrorMsg().containsKey(ex.getUUID())) {
                                f.setExceptionMsg(_ctx.getCalculateService().getErrorMsg().get(ex.getUUID()));
                            } 
                            if(re instanceof BigDecimal){
                                // toPlainString avoids exponent notation, so 1E+3 is written as
                                // 1000 and the parser reads a plain number; strings are quoted so
                                // they stay literals.
                                sb.append(((BigDecimal)re).toPlainString());
                            }else if(re instanceof String){
                                sb.append('"').append(re).append('"');
                            }else{
                                sb.append(re);
                            }
                        }
                    }
                }
            });
            // Any recorded error leaves the parameter as its original expression rather than a
            // partly substituted one.
            if(f.hasException() || p.getErrorMsg() != null) return;
            try {
                p.fixParam(ExcelFormulaPaserHelper.parse(buffer.toString()));
            } catch (Exception e) {
                f.setException(e);
            }
        }
    }

    protected Object getRefValue(String uuid, ParamItem p) {
        String param = p.getParam().toString();
        // Every $ is removed, so the text form of the parameter can match provider keys stored
        // without it.
        if (param.contains("$")) {
            param = param.replace("$", "");
        }
        //优先直接根据uuid取值,找不到再根据公式名字尝试
        //类似多维度数据收集项,没有单值,需要根据名称匹配
        if (isExistOnNestDataProvider(uuid))
            return _ctx.getNestDataProvider().get(uuid);

        // After the uuid lookup, the search tries the nest provider by parameter text, then the
        // external provider by uuid and by text. The first key found wins, even if its value is
        // null.
        if (isExistOnNestDataProvider(param))
            return _ctx.getNestDataProvider().get(param);

        // external way
        if (isExistOnExternalDataProvider(uuid))
            return _ctx.getExternalDataProvider().get(uuid);

        if (isExistOnExternalDataProvider(param))
            return _ctx.getExternalDataProvider().get(param);

        // A key found in neither provider is an error, not a null value.
        throw new RuntimeException(String.format("not fount relation param[%s] value in NestDataProvider.", param));
    }

    private boolean isExistOnNestDataProvider(String uuid) {
        return _ctx.getNestDataProvider() != null && _ctx.getNestDataProvider().containsKey(uuid);
    }

    private boolean isExistOnExternalDataProvider(String uuid) {
        return _ctx.getExternalDataProvider() != null && _ctx.getExternalDataProvider().containsKey(uuid);
    }

    protected abstract void execCalculate(List<T> formulas);

    protected abstract void initFormula();

    protected FelCalculateEngine getFelEngine() {
        if (engine == null) {
            // Built once and cached. Its variable resolver answers rptignorerror, in any letter
            // case, with true or null, and resolves any other name through getRefValue using the
            // name as both uuid and parameter text.
            engine = FelCalculateEngine.engine(name -> {
                if ("rptignorerror".equalsIgnoreCase(name)) {
                    return this._ctx.getProperty("rptignorerror") != null ? new Value(true) : null;
                } else {
                    return new Value(getRefValue(name, new ParamItem(name)));
                }
            });
        }
        return engine;
    }
}
