/*
 * Reads one field from every row of a DynamicObjectCollection and turns a referenced DynamicObject
 * into its primary key. One method collects the distinct values; the other fills a Long array by
 * row position.
 */
package kd.fi.bcm.business.util.dynamicobject;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 动态对象集合的取值
 */
public class DynamicObjectCollectionUtil {

    private DynamicObjectCollectionUtil() {
    }

    /**
     * The distinct values of the field, in row order; a referenced object gives its id.
     */
    public static Set<Object> getFieldSet(DynamicObjectCollection coll, String field) {
        // LinkedHashSet keeps the first-seen order and drops duplicates; a null value is kept
        // once.
        Set<Object> values = new LinkedHashSet<>(coll.size());
        for (DynamicObject row : coll) {
            Object value = row.get(field);
            values.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return values;
    }

    /**
     * The ids of the objects the field refers to, one per row, in row order.
     */
    public static Long[] getFieldPKArray(DynamicObjectCollection coll, String field) {
        Long[] ids = new Long[coll.size()];
        for (int i = 0; i < coll.size(); i++) {
            Object value = coll.get(i).get(field);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            // The id is parsed from its text, so a non-numeric key throws NumberFormatException; a
            // null field or key stays null at its position, so the array length always equals the
            // row count.
            ids[i] = value == null ? null : Long.valueOf(value.toString());
        }
        return ids;
    }
}
