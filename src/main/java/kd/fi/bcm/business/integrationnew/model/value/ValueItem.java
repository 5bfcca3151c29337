/*
 * A mutable matched value. It holds the amount and an insertion-ordered map of dimension
 * properties. A trace can be attached to it. Values can be cloned for fan-out through the copy
 * constructor.
 */
package kd.fi.bcm.business.integrationnew.model.value;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;

public class ValueItem implements IValueItem {

    private Object value;
    private final Map<String, Object> properties;
    private DataTraceFrom dataTraceFrom;

    public ValueItem() {
        // The LinkedHashMap keeps properties in the order they were set, which is also the order
        // toString prints.
        properties = new LinkedHashMap<>(16);
    }

    /**
     * A copy of the other item's value and properties; the trace is not copied.
     */
    public ValueItem(ValueItem other) {
        // A new map is built, so later property changes on either item do not reach the other; the
        // property values themselves are shared.
        properties = new LinkedHashMap<>(other.properties);
        value = other.value;
    }

    @Override
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(String key) {
        return (T) properties.get(key);
    }

    public void setProperty(String key, Object val) {
        properties.put(key, val);
    }

    @Override
    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public DataTraceFrom getDataTraceFrom() {
        return dataTraceFrom;
    }

    public void setDataTraceFrom(DataTraceFrom dataTraceFrom) {
        this.dataTraceFrom = dataTraceFrom;
    }

    @Override
    public String getMembByMappedDimItem(MappedDimItem dim) {
        // The dimension's mapped key is tried first, and its plain number only when the key has no
        // entry; e.g. with properties {Account=1001}, a dimension whose mapped key is absent but
        // whose number is Account gives "1001".
        Object v = properties.get(dim.getMappedKey());
        if (v == null) {
            v = properties.get(dim.getNumber());
        }
        return v == null ? null : v.toString();
    }

    @Override
    public String toString() {
        // Prints as, for example, {Account=1001}=12.5.
        return properties + "=" + value;
    }
}
