/*
 * Collects the values matched for one mapped row in the order addValue is called.
 */
package kd.fi.bcm.business.integrationnew.model.value;

import java.util.ArrayList;
import java.util.List;

/**
 * The values matched for one mapped row, in match order.
 */
public class ValueList {

    private final List<IValueItem> valueList = new ArrayList<>(16);

    public void addValue(IValueItem item) {
        valueList.add(item);
    }

    public List<IValueItem> getValueList() {
        // Returns the live list, so changes through it change this ValueList.
        return valueList;
    }

    public boolean isEmpty() {
        return valueList.isEmpty();
    }

    @Override
    public String toString() {
        return valueList.toString();
    }
}
