/*
 * Handles BATCHV formulas as a variant of VFormulaHandler. The expression is returned unchanged.
 * The line's float scope package is attached to the formula before the parent's preprocessing
 * runs. Parameters on floating dimensions are dropped, with a log message, and auto conversion is
 * turned off while the context flag IS_BATCHCALC_COLLECT is true.
 */
package kd.fi.bcm.business.adjust.formula.handler;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.adjust.BatchVFormula;
import kd.fi.bcm.spread.formula.expr.Expression;

public class BatchVFormulaHandler extends VFormulaHandler{

    @Override
    public Expression dealFormula(AdjustOperationContext ctx, Expression expr,
                                  CalcLine line) {
        return expr;
    }

    @Override
    protected void handleParamMap(ICalContext ctx, IFormula f,Map<String, String> paramMap, CalcLine line) {
        // Without a float scope package the parameter map is left as it is.
        if(line.getDimFloatScopePackage() == null){
            return;
        }
        Set<String> tipFormulaSet = new HashSet<>();
        line.getDimFloatScopePackage().getFloatScope().forEach((dim , scope) -> {
            // The map is keyed by dimension short number; remove returns non-null only when the
            // formula gave a value for that floating dimension. The message then lists the
            // dimension's full number, not its short number.
            if(paramMap.remove(dim.getShortnum()) != null){
                tipFormulaSet.add(dim.getNumber());
            }
        });
        if(!tipFormulaSet.isEmpty()){
            f.setLogMsg(String.format(ResManager.loadKDString("公式%1$s的%2$s维度已设浮动维度不能填值", "BatchVFormulaHandler_1", "fi-bcm-business", new Object[0]),f,tipFormulaSet));
        }
    }

    @Override
    protected boolean isAutoConvert(ICalContext _ctx) {
        // Only Boolean.TRUE turns conversion off; a missing or false property leaves it on.
        return !Boolean.TRUE.equals(_ctx.getProperty("IS_BATCHCALC_COLLECT"));
    }

    @Override
    public void dealBeforeCalFormula(ICalContext _ctx, IFormula f,CalcLine line) {
        ((BatchVFormula)f).setFloatScopePackage(line.getDimFloatScopePackage());
        // The float scope is set before delegating, so the parent's processing runs with it
        // already on the formula. The cast requires f to be a BatchVFormula.
        super.dealBeforeCalFormula(_ctx, f,line);
    }

    @Override
    public String getName() {
        return "BATCHV";
    }

}
