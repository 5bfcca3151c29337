/*
 * Splits a formula parameter into its parts in one pass, counting square-bracket depth so that
 * dots inside brackets stay within a part. The class holds only this static method and cannot be
 * instantiated.
 */
package kd.fi.bcm.business.formula.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits formula parameters of the form "dim.member".
 */
public final class FormulaParamSplitter {

    private FormulaParamSplitter() {
    }

    /**
     * Splits at the dots outside square brackets and drops the brackets: "E.E.Children.X" gives
     * four parts, "A.[R.30]" gives [A, R.30]. Surrounding blanks are removed first.
     */
    public static String[] split(String param) {
        // Null gives an empty array. An empty or blank string gives one empty part, because the
        // last part is always added.
        if (param == null) {
            return new String[0];
        }
        String text = param.trim();
        List<String> parts = new ArrayList<>(4);
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        for (char c : text.toCharArray()) {
            // Brackets are dropped at every nesting level. A ']' at depth 0 has no opening bracket
            // to close, so it is kept as text.
            if (c == '[') {
                depth++;
            } else if (c == ']' && depth > 0) {
                depth--;
            } else if (c == '.' && depth == 0) {
                parts.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        parts.add(sb.toString());
        return parts.toArray(new String[0]);
    }
}
