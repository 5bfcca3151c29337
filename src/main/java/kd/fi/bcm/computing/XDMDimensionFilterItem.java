/*
 * A mutable condition on a field or dimension of extended data, which XDMScopeInfo collects,
 * merges and negates.
 */
package kd.fi.bcm.computing;

import java.util.ArrayList;
import java.util.List;

/**
 * One condition of a scope on extended data: a field or dimension, the condition (such as "in",
 * "not in", "=", ">" or "like") and the values compared with.
 */
public class XDMDimensionFilterItem {

    private String name;
    private String condition;
    private List<Object> values = new ArrayList<>(4);

    public XDMDimensionFilterItem() {
    }

    public XDMDimensionFilterItem(String name, String condition, List<?> values) {
        this.name = name;
        this.condition = condition;
        setValues(values);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    /**
     * The live list; changes made through it change the item.
     */
    public List<Object> getValues() {
        return values;
    }

    public void setValues(List<?> values) {
        // The list is always copied, so the item never shares the caller's list, and null gives an
        // empty list.
        this.values = values == null ? new ArrayList<>(4) : new ArrayList<>(values);
    }

    @Override
    public String toString() {
        // Example: "Entity in [E1, E2]".
        return name + ' ' + condition + ' ' + values;
    }
}
