/*
 * Reads the custom properties of one dimension from bcm_definedproperty and turns each one into
 * the name of a member column.
 */
package kd.fi.bcm.common.cache.prop;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The custom properties of dimensions.
 */
public class DefinedPropertyUtil {

    private DefinedPropertyUtil() {
    }

    /** The member columns (f + column suffix) of the dimension's custom properties, in column order. */
    public static List<String> getDefinedProperty(Long dimensionId) {
        List<String> columns = new ArrayList<>();
        for (DynamicObject property : QueryServiceHelper.query("bcm_definedproperty", "propertyn",
                new QFilter("dimension", "=", dimensionId).toArray(), "propertyn")) {
            // The column name is "f" followed by the stored propertyn value, so "3" gives "f3". A
            // dimension with no properties gives an empty list.
            columns.add("f" + property.getString("propertyn"));
        }
        return columns;
    }
}
