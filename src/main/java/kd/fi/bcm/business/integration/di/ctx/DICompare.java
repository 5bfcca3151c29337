/*
 * Matches a source value against a DIMappedRowSrc condition, choosing the comparison by the
 * condition's MapScopeEnum index. Each negated scope is the logical not of its positive scope. A
 * null value, which every positive check rejects, therefore matches every negated scope. Equals,
 * not-equals and like use only the first member.
 */
package kd.fi.bcm.business.integration.di.ctx;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import kd.fi.bcm.common.enums.integration.MapScopeEnum;

/**
 * Compares a source value with a DI mapping condition: equals, range (inclusive, bounds in either
 * order), like ('*' or '%' any text, '?' or '_' one character; without wildcard "starts with"),
 * include, and their negations.
 */
public class DICompare {

    private DICompare() {
    }

    public static boolean isMatch(DIMappedRowSrc src, String value) {
        List<String> values = src.getValue();
        MapScopeEnum scope = MapScopeEnum.getEnumByindex(src.getScope());
        // An unknown scope or a condition without members never matches, not even for negated
        // scopes.
        if (scope == null || values.isEmpty()) {
            return false;
        }
        switch (scope) {
            case RANGE:
                return compareBetween(values, value);
            case LIKE:
                return compareLike(values.get(0), value);
            case INCLUDE:
                return compareInclude(new HashSet<>(values), value);
            case NOT_EQUALS:
                // A null value counts as not equal, so it matches here.
                return !values.get(0).equals(value);
            case NOT_RANGE:
                return !compareBetween(values, value);
            case NOT_LIKE:
                return !compareLike(values.get(0), value);
            case NOT_INCLUDE:
                return !compareInclude(new HashSet<>(values), value);
            // Covers EQUALS and any scope not listed above.
            default:
                return values.get(0).equals(value);
        }
    }

    /**
     * Compares strings lexicographically, not numerically: bounds "1001" and "1099" take "1050"
     * but not "999", which sorts after "1099". One bound makes it an equality test, reversed
     * bounds are swapped, and members past the second are ignored.
     */
    public static boolean compareBetween(List<String> bounds, String value) {
        if (value == null || bounds == null || bounds.isEmpty()) {
            return false;
        }
        String low = bounds.get(0);
        String high = bounds.size() > 1 ? bounds.get(1) : low;
        if (low.compareTo(high) > 0) {
            String t = low;
            low = high;
            high = t;
        }
        return value.compareTo(low) >= 0 && value.compareTo(high) <= 0;
    }

    /**
     * The pattern must cover the whole value: "10*" becomes a quoted "10" followed by ".*" and
     * matches "1001", while "1?0" matches "100" but not "1000".
     */
    public static boolean compareLike(String pattern, String value) {
        if (value == null || pattern == null) {
            return false;
        }
        // Without any wildcard the pattern is a prefix: "10" matches "1001".
        if (pattern.indexOf('*') < 0 && pattern.indexOf('%') < 0 && pattern.indexOf('?') < 0 && pattern.indexOf('_') < 0) {
            return value.startsWith(pattern);
        }
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '*' || c == '%' || c == '?' || c == '_') {
                if (literal.length() > 0) {
                    // Literal runs are quoted so regex characters in members, such as '.' or '(',
                    // match themselves.
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                // '*' and '%' match any run of characters including none; '?' and '_' match
                // exactly one.
                regex.append(c == '*' || c == '%' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        return Pattern.matches(regex.toString(), value);
    }

    public static boolean compareInclude(Set<String> members, String value) {
        // Exact, case-sensitive membership; null value or set never matches.
        return value != null && members != null && members.contains(value);
    }
}
