/*
 * Handles BATCHV by reusing the V-formula preparation while leaving the parsed expression
 * unchanged. Before calculation it attaches the line's floating-dimension scope to the formula and
 * removes the floating dimensions from the parameter map. It turns off automatic conversion during
 * batch-collect calculation.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.Map;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.adjust.BatchVFormula;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.spread.formula.expr.Expression;

/** 
* @description 批填单明细日计算取数函数BATCHV
* 参数示例：BATCHV([Entity],[EPM_TrialScene10],[DC],[Rpt],[RD12],[BSChangeType_ExpOS],
*       [ACCRUED_EXPENSES],[CF_Beginning],[Zero],[AuditNone],[MCNone],[BusiTypeNone])
*/
public class BatchVFormulaHandler extends VFormulaHandler {

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {

        return expr;
    }

    @Override
    public void dealBeforeCalFormula(ICalContext ctx, IFormula f, InvCalcLine line) {
        //存上动态尺寸信息
        ((BatchVFormula) f).setFloatScopePackage(line.getDimFloatScopePackage());
        super.dealBeforeCalFormula(ctx, f, line);
    }

    /**
    * @desc 特殊处理参数集
    * 将浮动维度成员在paramMap移除
    * @param paramMap
    */
    @Override
    protected void handleParamMap(ICalContext ctx, IFormula f, Map<String, String> paramMap, InvCalcLine line) {

        // A line without a float scope package leaves every parameter in place.
        if (line.getDimFloatScopePackage() == null) {
            return;
        }

        line.getDimFloatScopePackage().getFloatScope().forEach((dimension, scope) -> {
            // Entries are keyed by dimension short number, so each dimension in the float scope
            // loses its fixed member.
            paramMap.remove(dimension.getShortnum());
        });

    }

    @Override
    protected boolean isAutoConvert(ICalContext ctx) {
        // A missing or non-TRUE property counts as not collecting, so automatic conversion is on
        // by default.
        return !Boolean.TRUE.equals(ctx.getProperty("IS_BATCHCALC_COLLECT"));
    }

    @Override
    public String getName() {
        return "BATCHV";
    }

}
