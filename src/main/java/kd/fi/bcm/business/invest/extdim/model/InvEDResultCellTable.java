/*
 * Maps each extension key to the pair of stored row id and value in a HashMap, so lookups find
 * what is already saved; it keeps no order.
 */
package kd.fi.bcm.business.invest.extdim.model;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.common.Pair;

/**
 * Stored investment extension data by key: the row id and the value.
 */
public class InvEDResultCellTable {

    private final Map<ExtendExtUniqueKey, Pair<Long, Object>> cells = new HashMap<>(16);

    public void put(ExtendExtUniqueKey key, long id, Object value) {
        // A later put for the same key replaces the earlier pair.
        cells.put(key, Pair.onePair(id, value));
    }

    /**
     * The row id and value stored for the key, or null.
     */
    public Pair<Long, Object> getValuePair(ExtendExtUniqueKey key) {
        return cells.get(key);
    }

    public boolean isEmpty() {
        return cells.isEmpty();
    }
}
