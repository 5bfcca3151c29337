/*
 * MAX flattens every parameter, areas included, into one list and keeps its numbers. It returns
 * the largest, or BigDecimal.ZERO when none remain.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import java.math.BigDecimal;

import kd.fi.bcm.business.formula.model.IFormula;

/**
 * MAX(number or area, ...); 0 when there is no number.
 */
public class MAXCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        checkParamCount(f, 1, Integer.MAX_VALUE);
        f.setValue(numbers(flatValues(f)).stream().max(BigDecimal::compareTo).orElse(BigDecimal.ZERO));
    }
}
