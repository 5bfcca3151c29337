/*
 * Holds a journal query's conditions by field and hands out copies, so neither the caller's map
 * nor a query's changes reach the stored conditions.
 */
package kd.fi.bcm.computing.adjust;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.computing.Field.FieldFilterItem;

/**
 * The scope of a journal (adjustment) query of a rule: the conditions on each field, by field or
 * dimension number.
 */
public class JLScopeInfo {

    private final Map<String, List<FieldFilterItem>> filterMap = new LinkedHashMap<>(8);

    public JLScopeInfo(Map<String, List<FieldFilterItem>> filterMap) {
        // The lists are copied but the FieldFilterItem objects are shared, so a rename through
        // setName shows here too.
        filterMap.forEach((k, v) -> this.filterMap.put(k, new ArrayList<>(v)));
    }

    /**
     * The conditions by field, as a new map each time, so one query may take its keys out of it.
     */
    public Map<String, List<FieldFilterItem>> getFilterMap() {
        Map<String, List<FieldFilterItem>> copy = new LinkedHashMap<>(filterMap.size());
        filterMap.forEach((k, v) -> copy.put(k, new ArrayList<>(v)));
        return copy;
    }
}
