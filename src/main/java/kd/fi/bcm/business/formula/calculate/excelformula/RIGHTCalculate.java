/*
 * RIGHT returns a suffix of the text, one character unless a count is given.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.fel.exception.EvalException;

/**
 * RIGHT(text[, count]): the last characters, one by default.
 */
public class RIGHTCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        checkParamCount(f, 1, 2);
        String text = toText(paramValue(f, 0));
        // intValue drops any fraction of the count.
        int n = paramCount(f) > 1 ? toNumber(paramValue(f, 1)).intValue() : 1;
        if (n < 0) {
            throw new EvalException("RIGHT count must not be negative.");
        }
        // A count beyond the length gives a start of max(0, negative) = 0, so RIGHT("abc", 5) is
        // "abc". A count of 0 starts at the length and gives the empty string.
        f.setValue(text.substring(Math.max(0, text.length() - n)));
    }
}
