/*
 * Holds a data set row as an ordered map from field name to value, filled once from the row's meta
 * in the constructor. Reads go to that map, fall back to a case-insensitive match on the field
 * name, and convert the raw value by hand. Writes change only the map and never the row, and
 * copies share the row and meta but get their own map.
 */
package kd.fi.bcm.common.dynamicObjectModel;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.util.LongUtil;

/**
 * A record read as a data set row: the selected fields (references as ids), whose values may be
 * changed.
 */
public class DataSetDynamicModel implements IDynamicObjectModel {

    private final Row row;
    private final RowMeta rowMeta;
    /**
     * Field values in the row meta's order, plus any fields that set adds.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DataSetDynamicModel(Row row, RowMeta rowMeta) {
        this.row = row;
        this.rowMeta = rowMeta;
        // The values are copied here, so later reads never go back to the row.
        for (String field : rowMeta.getFieldNames()) {
            values.put(field, row.get(field));
        }
    }

    private DataSetDynamicModel(DataSetDynamicModel from) {
        this.row = from.row;
        this.rowMeta = from.rowMeta;
        // The map is copied, so set on the copy leaves this record as it is; the values themselves
        // are shared.
        this.values.putAll(from.values);
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Object get(String field) {
        // An exact name wins; otherwise the first field whose name matches ignoring case is used,
        // so get("Number") finds a field read as number. A missing field and a null value both
        // give null.
        if (values.containsKey(field)) {
            return values.get(field);
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(field)) {
                return e.getValue();
            }
        }
        return null;
    }

    @Override
    public void set(String field, Object value) {
        values.put(field, value);
    }

    @Override
    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    @Override
    public long getLong(String field) {
        return LongUtil.toLong(get(field));
    }

    @Override
    public int getInt(String field) {
        Object value = get(field);
        // A number is truncated by intValue, so 2.9 gives 2, and null gives 0. Any other value is
        // parsed from its trimmed text: " 12 " gives 12, and non-numeric text throws
        // NumberFormatException.
        return value instanceof Number ? ((Number) value).intValue() : value == null ? 0 : Integer.parseInt(value.toString().trim());
    }

    @Override
    public boolean getBoolean(String field) {
        Object value = get(field);
        // True for Boolean true, for the text 1, or for the text true in any case; anything else,
        // null included, is false.
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        Object value = get(field);
        // Unlike the other readers, a missing value reads as zero rather than null.
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    @Override
    public Date getDate(String field) {
        Object value = get(field);
        return value instanceof Date ? (Date) value : null;
    }

    @Override
    public DynamicObject getDynamicObject(String field) {
        Object value = get(field);
        // Data set values hold references as ids, so this gives null unless set stored a data
        // object under the field.
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    @Override
    public DynamicObjectCollection getDynamicObjectCollection(String field) {
        Object value = get(field);
        return value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value : null;
    }

    @Override
    public Long getBaseDataId(String field) {
        return LongUtil.toLong(get(field));
    }

    @Override
    public Object getData() {
        return row;
    }

    @Override
    public IDynamicObjectModel copy(boolean clearPk) {
        DataSetDynamicModel copy = new DataSetDynamicModel(this);
        if (clearPk) {
            copy.set("id", null);
        }
        return copy;
    }

    @Override
    public String toString() {
        return "DataSetDynamicModel" + values;
    }
}
