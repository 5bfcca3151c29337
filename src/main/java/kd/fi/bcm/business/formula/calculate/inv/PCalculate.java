/*
 * Evaluates the single remaining parameter of each P formula. Text or a parsed Expression goes to
 * the FEL engine as text, any other parameter object is used as it is, and no parameters give
 * null.
 */
package kd.fi.bcm.business.formula.calculate.inv;

import java.util.List;

import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.model.inv.PFormula;
import kd.fi.bcm.spread.formula.expr.Expression;

/**
 * P(expression): a piecewise value. The sheet splits it per period before calculation; what is
 * left is the expression of one piece, evaluated here.
 */
public class PCalculate extends AbstractCalculate<PFormula> {

    /**
     * Nothing to prepare.
     */
    @Override
    protected void initFormula() {
        // the piece is in the parameter
    }

    @Override
    protected void execCalculate(List<PFormula> formulas) {
        for (PFormula f : formulas) {
            Object param = f.getParamList().isEmpty() ? null : f.getParamList().get(0).getParam();
            Object v = param instanceof String || param instanceof Expression
                    ? getFelEngine().calculate(f.getParamList().get(0).toString()) : param;
            // An exception, whether returned by the engine or carried in as the parameter, is
            // recorded as the formula's failure rather than as its value.
            if (v instanceof Exception) {
                f.setException((Exception) v);
            } else {
                f.setValue(v);
            }
        }
    }
}
