/*
 * MID cuts a substring from a one-based start and clips both ends to the text, so a request that
 * runs past the end shrinks instead of failing.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.fel.exception.EvalException;

/**
 * MID(text, start, count): start counts from 1.
 */
public class MIDCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        checkParamCount(f, 3, 3);
        String text = toText(paramValue(f, 0));
        int start = toNumber(paramValue(f, 1)).intValue();
        int n = toNumber(paramValue(f, 2)).intValue();
        if (start < 1 || n < 0) {
            throw new EvalException("MID start must be at least 1 and count not negative.");
        }
        // For example, MID("abcdef", 3, 2) gives from 2 and end 4, which is "cd". A start past the
        // end, as in MID("abc", 5, 2), gives from 3 and the empty string.
        int from = Math.min(start - 1, text.length());
        f.setValue(text.substring(from, Math.min(text.length(), from + n)));
    }
}
