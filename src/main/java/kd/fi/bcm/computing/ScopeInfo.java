/*
 * Holds the dimension filters a rule command is limited to; the engine copies them into each
 * command it builds.
 */
package kd.fi.bcm.computing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.olap.dataSources.DimensionFilterItem;

/**
 * A range of cells a rule works on: for each dimension the members it covers.
 */
public class ScopeInfo {

    private final List<DimensionFilterItem> filters = new ArrayList<>(8);

    public ScopeInfo() {
    }

    public ScopeInfo(Collection<DimensionFilterItem> filters) {
        this.filters.addAll(filters);
    }

    /**
     * The live list is returned, so callers can change the scope through it.
     */
    public Collection<DimensionFilterItem> getFilters() {
        return filters;
    }
}
