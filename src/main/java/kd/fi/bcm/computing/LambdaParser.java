/*
 * Finds the first plain '=' outside quotes and splits the text there, trimming both sides.
 */
package kd.fi.bcm.computing;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Splits an assignment expression of an OLAP computing command, such as "Account@A01 = Account@B01
 * * 2", into its target (left) and its expression (right).
 */
public class LambdaParser {

    public static Pair<String, String> parseExpression(String expression) {
        boolean quoted = false;
        for (int i = 0; i < expression.length(); i++) {
            char c = expression.charAt(i);
            if (c == '"' || c == '\'') {
                // Either quote character flips the quoted state, so an '=' inside '...' or "..."
                // is skipped.
                quoted = !quoted;
            }
            if (quoted || c != '=') {
                continue;
            }
            char prev = i > 0 ? expression.charAt(i - 1) : ' ';
            char next = i + 1 < expression.length() ? expression.charAt(i + 1) : ' ';
            // An '=' that belongs to ==, >=, <= or != is not the assignment, so for "A >= B" the
            // scan finds none and the method throws.
            if (next == '=' || prev == '=' || prev == '>' || prev == '<' || prev == '!') {
                continue;
            }
            return Pair.of(expression.substring(0, i).trim(), expression.substring(i + 1).trim());
        }
        throw new IllegalArgumentException("not an assignment: " + expression);
    }
}
