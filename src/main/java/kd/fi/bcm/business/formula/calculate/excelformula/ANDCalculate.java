/*
 * Combines every value, with areas spread, using &= rather than stopping early, so every value is
 * converted even after a false one, and a value that toBoolean rejects still fails the formula.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import kd.fi.bcm.business.formula.model.IFormula;

/**
 * AND(condition, ...): true when every condition holds.
 */
public class ANDCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        checkParamCount(f, 1, Integer.MAX_VALUE);
        boolean result = true;
        for (Object v : flatValues(f)) {
            result &= toBoolean(v);
        }
        f.setValue(result);
    }
}
