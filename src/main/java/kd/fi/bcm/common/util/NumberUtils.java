package kd.fi.bcm.common.util;

import java.math.BigDecimal;

/**
 * Checks and conversions of numbers written as text.
 */
public class NumberUtils {

    private NumberUtils() {
    }

    /** Whether the text is a decimal number such as 12, -3.5 or 1e3. */
    public static boolean isNumber(String text) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        try {
            new BigDecimal(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Whether a number can be made of the text (also hex and type suffixes such as 10L). */
    public static boolean isCreatable(String text) {
        return org.apache.commons.lang3.math.NumberUtils.isCreatable(text);
    }

    public static BigDecimal createBigDecimal(String text) {
        return org.apache.commons.lang3.math.NumberUtils.createBigDecimal(text);
    }

    /** Whether the text is a number below zero. */
    public static boolean isNegativeNumber(String text) {
        return isNumber(text) && new BigDecimal(text.trim()).signum() < 0;
    }
}
