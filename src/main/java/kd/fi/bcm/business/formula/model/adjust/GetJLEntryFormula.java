/*
 * Holds a GETJLENTRY formula's resolved dimensions. Once a batch result arrives, fillBack sums
 * every row that holds all of the formula's members and at least one of the given organisation
 * paths. The paths used are kept sorted, so getAggScopeStr, called after fillBack, writes a stable
 * log line.
 */
package kd.fi.bcm.business.formula.model.adjust;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.FormulaParamSplitter;
import kd.fi.bcm.fel.common.NumberUtil;

/**
 * GETJLENTRY: the amount of adjustment entries over the dimension members it names and the
 * organisation paths it aggregates.
 */
public class GetJLEntryFormula extends Formula {

    /**
     * The resolved dimension members, "short.member" joined by ",".
     */
    private String dimension;

    /**
     * Sorted so the log lists the paths in a fixed order. It stays empty until fillBack replaces
     * it.
     */
    private Set<String> orgPaths = new TreeSet<>();

    @Override
    public String getName() {
        return "GETJLENTRY";
    }

    /**
     * Splits "dim.member" at the dots outside square brackets and drops the brackets; a scoped
     * item such as "E.E.Children.X" gives four parts.
     */
    public static String[] splitDimAndMemb(String param) {
        return FormulaParamSplitter.split(param);
    }

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    /**
     * Sums the results whose key ("m1|m2|...") holds one of the organisation paths and every
     * member of the formula's dimensions. No matching row leaves the value null.
     */
    public void fillBack(Map<String, Object> result, Set<String> virtualOrgPathSet) {
        // The paths are copied into a sorted set, so later changes to the caller's set do not
        // alter the log string.
        orgPaths = new TreeSet<>(virtualOrgPathSet);
        Set<String> members = new HashSet<>();
        if (dimension != null && !dimension.isEmpty()) {
            for (String item : dimension.split(",")) {
                String[] parts = splitDimAndMemb(item);
                // Only the last part is kept as the member, so "E.E.Children.X" contributes X. An
                // item without a dot is skipped.
                if (parts.length >= 2) {
                    members.add(parts[parts.length - 1]);
                }
            }
        }
        BigDecimal sum = null;
        for (Map.Entry<String, Object> entry : result.entrySet()) {
            // Each key is cut at "|" into a set, so member order does not matter: key
            // "R3011|ORG1|FY2018" matches members {R3011, FY2018} with path ORG1.
            Set<String> key = new HashSet<>(Arrays.asList(entry.getKey().split("\\|")));
            // Null values are skipped. With no dimension members, any key that holds a path
            // matches.
            if (key.containsAll(members) && virtualOrgPathSet.stream().anyMatch(key::contains) && entry.getValue() != null) {
                BigDecimal v = NumberUtil.toBigDecimal(entry.getValue());
                sum = sum == null ? v : sum.add(v);
            }
        }
        setValue(sum);
    }

    /**
     * The dimension members and organisation paths the value was summed over, for the log.
     */
    public String getAggScopeStr() {
        return String.format("%s;%s", dimension == null ? "" : dimension, String.join(",", orgPaths));
    }
}
