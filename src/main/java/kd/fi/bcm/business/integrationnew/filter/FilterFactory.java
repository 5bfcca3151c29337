/*
 * Picks the filter for a mapping source item from its scope index. It returns one of four shared,
 * stateless filters or a negating wrapper around one of them. Range, like and include are static
 * methods adapted to IFilter by method references, and none of them reads the context.
 */
package kd.fi.bcm.business.integrationnew.filter;

import java.util.List;
import java.util.regex.Pattern;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;

/**
 * The filter for a source item's scope (MapScopeEnum): equals, range (between the first two scope
 * members, inclusive, either order), like ('*' or '%' any text, '?' or '_' one character; no
 * wildcard means "starts with"), include (one of the scope members), and their negations.
 */
public class FilterFactory {

    private static final IFilter<String> EQUALS = new EqualsFilter();
    private static final IFilter<String> RANGE = FilterFactory::inRange;
    private static final IFilter<String> LIKE = FilterFactory::isLike;
    private static final IFilter<String> INCLUDE = FilterFactory::isIncluded;

    private FilterFactory() {
    }

    public static IFilter<String> getFilter(MappedSourceItem item, IIntegrateContext ctx) {
        // A missing scope and an index that the enum lookup can't resolve both fall back to
        // equals.
        MapScopeEnum scope = item.getScope() == null ? MapScopeEnum.EQUALS : MapScopeEnum.getEnumByindex(item.getScope());
        if (scope == null) {
            return EQUALS;
        }
        switch (scope) {
            case RANGE:
                return RANGE;
            case LIKE:
                return LIKE;
            case INCLUDE:
                return INCLUDE;
            case NOT_EQUALS:
                return not(EQUALS);
            case NOT_RANGE:
                return not(RANGE);
            case NOT_LIKE:
                return not(LIKE);
            case NOT_INCLUDE:
                return not(INCLUDE);
            default:
                return EQUALS;
        }
    }

    /**
     * The wrapper fails a null value too, so null matches neither a filter nor its negation. With
     * "*", equals matches null but not-equals doesn't.
     */
    private static IFilter<String> not(IFilter<String> filter) {
        return (item, value, ctx) -> value != null && !filter.isMatched(item, value, ctx);
    }

    /**
     * Compares with String.compareTo, so bounds are ordered by character, not by number: "10"
     * sorts before "9". Bounds "B100" and "A200" are swapped to A200..B100, and "A5" then matches.
     * A single bound means equality with that bound.
     */
    private static boolean inRange(MappedSourceItem item, String value, IIntegrateContext ctx) {
        List<MappedSourceItem> bounds = item.getScopeSourceItems();
        if (value == null || bounds.isEmpty()) {
            return false;
        }
        String low = bounds.get(0).getNumber();
        String high = bounds.size() > 1 ? bounds.get(1).getNumber() : low;
        if (low.compareTo(high) > 0) {
            String t = low;
            low = high;
            high = t;
        }
        return value.compareTo(low) >= 0 && value.compareTo(high) <= 0;
    }

    private static boolean isLike(MappedSourceItem item, String value, IIntegrateContext ctx) {
        String pattern = item.getNumber();
        if (value == null || pattern == null) {
            return false;
        }
        // Without wildcards the item number acts as a prefix, so "1001" matches "100101".
        if (pattern.indexOf('*') < 0 && pattern.indexOf('%') < 0 && pattern.indexOf('?') < 0 && pattern.indexOf('_') < 0) {
            return value.startsWith(pattern);
        }
        StringBuilder regex = new StringBuilder(pattern.length() + 8);
        StringBuilder literal = new StringBuilder();
        // Literal runs are quoted so characters such as '.' match themselves. "10*01" becomes a
        // quoted "10", then ".*", then a quoted "01", which matches both "100201" and "1001". '_'
        // is always read as a wildcard here.
        for (char c : pattern.toCharArray()) {
            if (c == '*' || c == '%' || c == '?' || c == '_') {
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '*' || c == '%' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        // Pattern.matches needs the whole value to match, so "A?" matches "AB" but not "ABC".
        return Pattern.matches(regex.toString(), value);
    }

    private static boolean isIncluded(MappedSourceItem item, String value, IIntegrateContext ctx) {
        if (value == null) {
            return false;
        }
        // Exact equality against each scope member; with no scope members nothing matches.
        for (MappedSourceItem member : item.getScopeSourceItems()) {
            if (value.equals(member.getNumber())) {
                return true;
            }
        }
        return false;
    }
}
