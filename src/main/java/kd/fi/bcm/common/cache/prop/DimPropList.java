/*
 * Loads the number and name of each custom property of a dimension once, in propertyn order, and
 * then answers name lookups by number from memory.
 */
package kd.fi.bcm.common.cache.prop;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The custom properties of a dimension: their numbers and names.
 */
public class DimPropList {

    private final Map<String, String> number2Name = new LinkedHashMap<>();

    private DimPropList() {
    }

    public static DimPropList getDimPropList(Long dimensionId) {
        DimPropList list = new DimPropList();
        for (DynamicObject property : QueryServiceHelper.query("bcm_definedproperty", "number,name",
                new QFilter("dimension", "=", dimensionId).toArray(), "propertyn")) {
            // The LinkedHashMap keeps the query order. A repeated number keeps the position it
            // first had but takes the later name.
            list.number2Name.put(property.getString("number"), property.getString("name"));
        }
        return list;
    }

    /** The numbers of the properties. */
    public Set<String> getPropList() {
        // The key set is a live view of the map, so removing a number from it drops that property
        // from the list.
        return number2Name.keySet();
    }

    /** The name of the property with the number, or null. */
    public String getFieldName(String number) {
        return number2Name.get(number);
    }
}
