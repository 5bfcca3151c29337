/*
 * NUMBERVALUE strips all whitespace, counts and removes trailing percent signs, then rewrites the
 * separators into BigDecimal syntax before parsing.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import java.math.BigDecimal;

import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.fel.exception.EvalException;

/**
 * NUMBERVALUE(text[, decimal separator[, group separator]]): the number in the text; blanks and
 * group separators are dropped, a trailing % divides by 100. Empty text gives 0.
 */
public class NUMBERVALUECalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        checkParamCount(f, 1, 3);
        String text = toText(paramValue(f, 0)).replaceAll("\\s", "");
        String dec = paramCount(f) > 1 ? toText(paramValue(f, 1)) : ".";
        String group = paramCount(f) > 2 ? toText(paramValue(f, 2)) : "";
        dec = dec.isEmpty() ? "." : dec.substring(0, 1);
        // Only the first character of each separator counts. A missing group separator becomes
        // whichever of comma or point is not the decimal one, so with decimal "," the group is
        // ".".
        group = group.isEmpty() ? (",".equals(dec) ? "." : ",") : group.substring(0, 1);
        int percents = 0;
        while (text.endsWith("%")) {
            percents++;
            text = text.substring(0, text.length() - 1);
        }
        if (text.isEmpty()) {
            f.setValue(BigDecimal.ZERO);
            return;
        }
        // Groups are removed before the decimal is replaced, so "1.234,5" with decimal "," becomes
        // "1234,5" and then "1234.5"; the other order would leave two points.
        text = text.replace(group, "").replace(dec, ".");
        BigDecimal v;
        try {
            v = new BigDecimal(text);
        } catch (NumberFormatException e) {
            throw new EvalException(String.format("\"%s\" is not a number.", text));
        }
        // Each percent sign moves the point two places, so "12.5%%" gives 0.00125.
        f.setValue(v.movePointLeft(2 * percents));
    }
}
