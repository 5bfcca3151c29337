/*
 * The fallback handler for functions that have no handler of their own. The function itself is
 * kept unchanged, and each of its arguments is passed back through walkExpress. That lets
 * references nested inside the function float and resolve as they would at the top level of the
 * formula.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.List;

import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * Handles the functions without a handler of their own (the calculation engine's functions): the
 * function is calculated as written, and its arguments go through the walk, so references inside
 * it are floated and resolved as elsewhere.
 */
public class DefaultInvestFormulaHandler extends AbstractFormulaHandler {

    @Override
    public Expression dealFloatFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        walkParameters(ctx, expr, line, true);
        return expr;
    }

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        walkParameters(ctx, expr, line, false);
        return expr;
    }

    @SuppressWarnings("unchecked")
    private void walkParameters(InvestFormulaContext ctx, Expression expr, InvCalcLine line, boolean isFloatWalk) {
        // Only function expressions have parameters; anything else is returned unchanged by both
        // callers.
        if (!(expr instanceof FunctionExpr)) {
            return;
        }
        // The parameter list is changed in place: each Expression argument is replaced by what
        // walkExpress returns, so the function keeps its rewritten arguments. Arguments that are
        // not Expressions stay as they are.
        List<Object> params = ((FunctionExpr) expr).getParameters();
        for (int i = 0; i < params.size(); i++) {
            Object param = params.get(i);
            if (param instanceof Expression) {
                params.set(i, walkExpress(ctx, (Expression) param, line, isFloatWalk));
            }
        }
    }

    @Override
    public String getName() {
        return "DEFAULT";
    }
}
