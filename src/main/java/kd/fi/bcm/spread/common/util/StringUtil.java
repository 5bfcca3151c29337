/*
 * Offers static helpers that treat null and blank text alike: blank means null or whitespace only,
 * and a number is any text BigDecimal accepts once trimmed.
 */
package kd.fi.bcm.spread.common.util;

import java.math.BigDecimal;

/**
 * Null-safe string tests of the report model.
 */
public class StringUtil {

    /** Whether the text is null, empty or only blanks. */
    public static boolean isEmptyString(String str) {
        return str == null || str.trim().isEmpty();
    }

    /** Equality where two nulls are equal. */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Whether the text is a plain decimal number, such as "12.5" or "-3". */
    public static boolean checkNumber(String str) {
        if (isEmptyString(str)) {
            return false;
        }
        try {
            // BigDecimal also accepts exponent forms such as "1E3", so those count as numbers too;
            // the parsed value itself is thrown away.
            new BigDecimal(str.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
