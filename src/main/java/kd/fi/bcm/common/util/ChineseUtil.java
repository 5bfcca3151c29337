package kd.fi.bcm.common.util;

/**
 * Chinese characters in texts.
 */
public class ChineseUtil {

    private ChineseUtil() {
    }

    /** Whether the text holds a Chinese (CJK) character. */
    public static boolean hasChinese(String text) {
        if (text == null) {
            return false;
        }
        return text.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN);
    }
}
