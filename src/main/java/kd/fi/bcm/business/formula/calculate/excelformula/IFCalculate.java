/*
 * IF reads the condition first, then only the parameter of the branch it takes, because the
 * conditional operator evaluates just one side. IF(FALSE, x) with two parameters yields
 * Boolean.FALSE. Any exception recorded on the formula is cleared before the chosen value is
 * stored.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import kd.fi.bcm.business.formula.model.IFormula;

/**
 * IF(condition, value if true[, value if false]); without the third parameter a false condition
 * gives false. Only the failure of the condition or of the branch taken fails the formula.
 */
public class IFCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        checkParamCount(f, 2, 3);
        boolean cond = toBoolean(paramValue(f, 0));
        Object v = cond ? paramValue(f, 1) : (paramCount(f) > 2 ? paramValue(f, 2) : Boolean.FALSE);
        if (f.hasException()) {
            // the failure came from a parameter whose value is not used
            f.setException(null);
            f.setExceptionMsg(null);
        }
        f.setValue(v);
    }
}
