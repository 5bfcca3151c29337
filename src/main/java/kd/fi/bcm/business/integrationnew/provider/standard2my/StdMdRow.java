/*
 * Holds one data row as a field-name-to-value map, plus the trace item that records where the row
 * came from; providers fill it with put and consumers read it through IRow.
 */
package kd.fi.bcm.business.integrationnew.provider.standard2my;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.integrationnew.model.DataTraceFromItem;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

/**
 * Standard Multiple Dimension Model<p>
 * @see StandardMultiDataProvider
 */
public class StdMdRow implements IRow {
    private Map<String, Object> kvMap;

    //行字段的初始容量
    private static final int DEFAULT_CAPACITY = 24;
    private DataTraceFromItem traceFromItem;

    public StdMdRow() {
        kvMap = new HashMap<>(DEFAULT_CAPACITY);
    }

    /**
     * Uses the given map itself, so later changes through either reference are visible to both.
     */
    public StdMdRow(Map<String, Object> kvMap) {
        this.kvMap = kvMap;
    }

    public void put(String k, Object v) {
        kvMap.put(k, v);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(String mappedKey) {
        // The cast is unchecked: a wrong type shows up as a ClassCastException where the caller
        // assigns the result, and a missing key gives null.
        return (T) kvMap.get(mappedKey);
    }

    @Override
    public String toString() {
        return kvMap.toString();
    }

    @Override
    public Set<String> getKeySet() {
        return kvMap.keySet();
    }

    public DataTraceFromItem getTraceFromItem() {
        return traceFromItem;
    }

    public void setTraceFromItem(DataTraceFromItem traceFromItem) {
        this.traceFromItem = traceFromItem;
    }
}
