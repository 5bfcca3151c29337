/*
 * Sets the formula's value to the period held by the calculation context, once checkParamCount
 * with bounds 0 and 0 passes.
 */
package kd.fi.bcm.business.formula.calculate;

import kd.fi.bcm.business.formula.calculate.excelformula.ExcelFormulaCalculate;
import kd.fi.bcm.business.formula.model.IFormula;

/**
 * CURRPERIOD(): the period member of the calculation context, e.g. "M_M10".
 */
public class CURRPERIODCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        checkParamCount(f, 0, 0);
        f.setValue(_ctx.getPeriod());
    }
}
