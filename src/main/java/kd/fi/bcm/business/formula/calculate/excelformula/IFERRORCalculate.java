/*
 * IFERROR reads the first parameter and reads the second only when that read throws, so the
 * fallback is never evaluated for a good first value. An exception recorded on the formula is then
 * cleared and the chosen value is stored.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import kd.fi.bcm.business.formula.model.IFormula;

/**
 * IFERROR(value, value if error): the first value, or the second when the first failed.
 */
public class IFERRORCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        checkParamCount(f, 2, 2);
        Object v;
        try {
            v = paramValue(f, 0);
        } catch (Exception e) {
            v = paramValue(f, 1);
        }
        if (f.hasException()) {
            // the failed first value is handled by taking the second
            f.setException(null);
            f.setExceptionMsg(null);
        }
        f.setValue(v);
    }
}
