/*
 * A map-backed row; callers read and write values through getData, which returns the row's own
 * map.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** A row of an intercompany sheet: field number -> value; a stored row has its id; a difference row is marked. */
public class IntrRow implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null for a row built without one.
     */
    private final Long id;
    private boolean diffRow;
    private final Map<String, Object> data;

    public IntrRow(Map<String, Object> data) {
        this(null, Boolean.FALSE, data);
    }

    /**
     * A null diffRow counts as false and a null map becomes an empty one, so getData never returns
     * null.
     */
    public IntrRow(Long id, Boolean diffRow, Map<String, Object> data) {
        this.id = id;
        this.diffRow = Boolean.TRUE.equals(diffRow);
        this.data = data == null ? new HashMap<>(16) : data;
    }

    public Long getId() {
        return id;
    }

    public boolean isDiffRow() {
        return diffRow;
    }

    public void setDiffRow(boolean diffRow) {
        this.diffRow = diffRow;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
