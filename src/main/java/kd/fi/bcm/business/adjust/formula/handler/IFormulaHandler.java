/*
 * Contract for adjustment formula handlers, generic over the context and calc line types.
 * Implementations must supply dealFormula and a name. Float formula handling and preprocessing
 * before calculation do nothing unless overridden. Formula parsing, parameter normalizing and
 * blank checks go through InvestFormulaParseHelper.
 */
package kd.fi.bcm.business.adjust.formula.handler;

import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.adjust.formula.model.ICalcLine;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.formula.expr.Expression;

public interface IFormulaHandler<T extends AbstractContext,R extends ICalcLine> {

    /**
     * By default the float expression comes back unchanged.
     */
    default Expression dealFloatFormula(T ctx, Expression expr, R line){
        return expr;
    }

    Expression dealFormula(T ctx, Expression expr, R line);


    /**
     * 在计算表达式之前，处理参数列表
     *
     */
    default void dealBeforeCalFormula(ICalContext _ctx, IFormula f, R line) {

    }

    String getName();

    default Expression parseFormula(String formula) {
        return InvestFormulaParseHelper.parseFormula(formula);
    }


    /**
     * A parameter counts as blank only after handelParam has normalized it.
     */
    default boolean isBlank(Object param) {
        return StringUtils.isBlank(handelParam(param));
    }

    default String handelParam(Object p) {
        return InvestFormulaParseHelper.handelParam(p);
    }
}
