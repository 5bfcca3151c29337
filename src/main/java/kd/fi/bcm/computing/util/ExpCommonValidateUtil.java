/*
 * Tells whether expression text holds a Han character; null gives false.
 */
package kd.fi.bcm.computing.util;

/**
 * Checks on the text of rule expressions.
 */
public class ExpCommonValidateUtil {

    /** Whether the text holds a Chinese (CJK unified) character. */
    public static boolean isContainChinese(String str) {
        if (str == null) {
            return false;
        }
        // Reads code points, so Han characters outside the basic plane, stored as surrogate pairs,
        // are found too.
        return str.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN);
    }
}
