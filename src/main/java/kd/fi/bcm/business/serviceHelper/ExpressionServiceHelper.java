/*
 * Finds where an uppercase placeholder of an encoded expression ends, so that a scan of the text
 * counts each placeholder once.
 */
package kd.fi.bcm.business.serviceHelper;

/**
 * Reads the encoded text of a parsed expression, in which each formula stands as a placeholder of
 * uppercase letters (A, B, ..., AA, AB, ...).
 */
public class ExpressionServiceHelper {

    private ExpressionServiceHelper() {
    }

    /**
     * True when the placeholder letter at the index is the last letter of its placeholder, so
     * each placeholder counts once, at its end.
     */
    public static boolean checkFactorComplete(int index, String express) {
        if (!isPlaceholderChar(express.charAt(index))) {
            return false;
        }
        // For "AB+C", index 0 is false because 'B' follows, while index 1 and index 3 are true; an
        // index outside the text throws from charAt.
        return index + 1 >= express.length() || !isPlaceholderChar(express.charAt(index + 1));
    }

    private static boolean isPlaceholderChar(char c) {
        return c >= 'A' && c <= 'Z';
    }
}
