/*
 * Tests values for number text and converts them to BigDecimal for the expression engine,
 * following BigDecimal's text grammar.
 */
package kd.fi.bcm.fel.common;

import java.math.BigDecimal;

/**
 * Number conversions of the expression engine.
 */
public class NumberUtil {

    private NumberUtil() {
    }

    /**
     * True when the text is a decimal number such as "12", "-1.5" or "1E3".
     */
    public static boolean isNumeric(String str) {
        // Blank text is rejected first. Other text is trimmed, so " 12 " counts as numeric, while
        // "0x1F" and "1,000" do not.
        if (StringUtils.isBlank(str)) {
            return false;
        }
        try {
            new BigDecimal(str.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Converts numbers, booleans and numeric text; null gives null and anything else throws
     * NumberFormatException.
     */
    public static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            // Returned as the same instance, not copied.
            return (BigDecimal) value;
        }
        if (value instanceof java.math.BigInteger) {
            return new BigDecimal((java.math.BigInteger) value);
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            // Integer types go through long, so they convert exactly.
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Number) {
            // Other Numbers go through their text, so the Double 0.1 gives 0.1 rather than its
            // binary expansion, and NaN or Infinity throws NumberFormatException.
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        // Text is trimmed, so " 2.50 " gives 2.50 with scale 2.
        return new BigDecimal(value.toString().trim());
    }
}
