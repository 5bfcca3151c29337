/*
 * Extends a cube scope with conditions on an extend model's data, kept apart from the inherited
 * dimension filters. XDMScope folds other scopes into this one in place, while except builds a new
 * scope. Both cast each given Object to XDMScopeInfo, so anything else throws ClassCastException.
 */
package kd.fi.bcm.computing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * A scope on the extended data of an extend model: the conditions on its fields and dimensions.
 */
public class XDMScopeInfo extends ScopeInfo {

    private static final String NOT_IN = "not in";
    private static final String IN = "in";

    private String extendsmodelNumber;
    private final List<XDMDimensionFilterItem> xdmFilters = new ArrayList<>(8);

    public XDMScopeInfo() {
    }

    public XDMScopeInfo(Collection<XDMDimensionFilterItem> xdmFilters) {
        this.xdmFilters.addAll(xdmFilters);
    }

    public List<XDMDimensionFilterItem> getXdmFilters() {
        return xdmFilters;
    }

    public String getExtendsmodelNumber() {
        return extendsmodelNumber;
    }

    public void setExtendsmodelNumber(String extendsmodelNumber) {
        this.extendsmodelNumber = extendsmodelNumber;
    }

    /**
     * Adds the conditions of the given scopes to this one and binds it to the extend model, whose
     * field numbers are extendsNumbers: a condition on a field of the model that this scope already
     * holds with the same condition gets the values of both.
     *
     * @return this scope
     */
    public XDMScopeInfo XDMScope(String extendsModelNumber, Set<String> extendsNumbers, Object[] scopes) {
        this.extendsmodelNumber = extendsModelNumber;
        for (Object scope : scopes) {
            for (XDMDimensionFilterItem f : ((XDMScopeInfo) scope).xdmFilters) {
                XDMDimensionFilterItem same = null;
                // A match is looked for only under a name in extendsNumbers and with the same
                // condition, ignoring case. With a null extendsNumbers, every item is simply
                // added.
                if (extendsNumbers != null && extendsNumbers.contains(f.getName())) {
                    same = xdmFilters.stream().filter(x -> f.getName().equals(x.getName())
                            && String.valueOf(f.getCondition()).equalsIgnoreCase(String.valueOf(x.getCondition())))
                            .findFirst().orElse(null);
                }
                // Only an "in" match merges, joining the values without duplicates: in [A, B] and
                // in [B, C] give in [A, B, C]. Other conditions, even when matched, are added as
                // further items, the same objects as in the given scope.
                if (same != null && IN.equalsIgnoreCase(String.valueOf(f.getCondition()))) {
                    List<Object> values = new ArrayList<>(same.getValues());
                    f.getValues().stream().filter(v -> !values.contains(v)).forEach(values::add);
                    // The merged values go into a new item at the same position, so the item that
                    // was there stays unchanged.
                    xdmFilters.set(xdmFilters.indexOf(same), new XDMDimensionFilterItem(same.getName(), same.getCondition(), values));
                } else {
                    xdmFilters.add(f);
                }
            }
        }
        return this;
    }

    /**
     * A new scope of this one less the cells of the given scopes: each of their conditions is
     * added negated ("in" becomes "not in", "like" "not like", "<" ">=", ">" "<=", and back).
     */
    public Object except(Object[] scopes) {
        // The new scope starts with this scope's items, the same objects, and its model number;
        // this scope's own list is not changed.
        XDMScopeInfo result = new XDMScopeInfo(xdmFilters);
        result.extendsmodelNumber = extendsmodelNumber;
        for (Object scope : scopes) {
            for (XDMDimensionFilterItem f : ((XDMScopeInfo) scope).xdmFilters) {
                // Example: a scope with Entity in [E1, E2], less a scope with Entity in [E2],
                // gives Entity in [E1, E2] and Entity not in [E2].
                result.xdmFilters.add(new XDMDimensionFilterItem(f.getName(), negate(f.getCondition()), f.getValues()));
            }
        }
        return result;
    }

    private static String negate(String condition) {
        // A null condition counts as "in" and becomes "not in"; "=" and "!=" turn into the list
        // conditions.
        String c = condition == null ? IN : condition.trim().toLowerCase();
        switch (c) {
            case IN:
            case "=":
                return NOT_IN;
            case NOT_IN:
            case "!=":
                return IN;
            case "like":
                return "not like";
            case "not like":
                return "like";
            case "<":
                return ">=";
            case ">=":
                return "<";
            case ">":
                return "<=";
            case "<=":
                return ">";
            case "is null":
                return "is not null";
            case "is not null":
                return "is null";
            default:
                throw new IllegalArgumentException("condition cannot be negated: " + condition);
        }
    }
}
