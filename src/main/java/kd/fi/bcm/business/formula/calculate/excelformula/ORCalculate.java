/*
 * OR flattens all parameters and converts every value with toBoolean, without stopping at the
 * first true. A value that fails conversion therefore fails the formula, and no values give false.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import kd.fi.bcm.business.formula.model.IFormula;

/**
 * OR(condition, ...): true when any condition holds.
 */
public class ORCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        checkParamCount(f, 1, Integer.MAX_VALUE);
        boolean result = false;
        for (Object v : flatValues(f)) {
            result |= toBoolean(v);
        }
        f.setValue(result);
    }
}
