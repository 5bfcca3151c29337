/*
 * Stand-in for the OLAP server's slice scope (kd.bos.olap): a named lock scope, the members it covers per dimension.
 */
package kd.bos.olap.dataSources;

import java.util.LinkedHashMap;
import java.util.Map;

public class SliceScopeItemV2 extends MetadataItem {

    private final Map<String, String[]> filters = new LinkedHashMap<>();

    public SliceScopeItemV2(String name) {
        super(name);
    }

    public void addFilter(String dimension, String[] members) {
        filters.put(dimension, members);
    }

    public Map<String, String[]> getFilters() {
        return filters;
    }
}
