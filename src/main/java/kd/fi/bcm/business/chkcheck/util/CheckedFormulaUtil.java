/*
 * Tells from the raw text, without parsing, whether a check formula calls ROUND, ABS or LEN. The
 * lookbehind stops longer names, or names reached through a dot, from matching; null gives false.
 */
package kd.fi.bcm.business.chkcheck.util;

import java.util.regex.Pattern;

/**
 * Reads the formulas of a check (勾稽) result.
 */
public class CheckedFormulaUtil {

    /** A call of ROUND, ABS or LEN, in any case. */
    private static final Pattern SPECIAL_FUNCTION = Pattern.compile("(?<![A-Za-z0-9_.])(ROUND|ABS|LEN)\\s*\\(", Pattern.CASE_INSENSITIVE);

    private CheckedFormulaUtil() {
    }

    /**
     * True when the formula calls ROUND, ABS or LEN.
     */
    public static boolean isSpecialFormula(String formula) {
        return formula != null && SPECIAL_FUNCTION.matcher(formula).find();
    }
}
