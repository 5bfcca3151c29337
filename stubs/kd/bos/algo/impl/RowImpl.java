// Stand-in for the platform's data set row: the values of one row, read through the row layout.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

class RowImpl implements Row {

    private final RowMeta meta;
    private final Object[] values;

    RowImpl(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    Object[] values() {
        return values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    @Override
    public String getString(String field) {
        return Values.toStr(get(field));
    }

    @Override
    public Long getLong(int index) {
        return Values.toLong(get(index));
    }

    @Override
    public Long getLong(String field) {
        return Values.toLong(get(field));
    }

    @Override
    public Integer getInteger(int index) {
        return Values.toInteger(get(index));
    }

    @Override
    public Integer getInteger(String field) {
        return Values.toInteger(get(field));
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return Values.toBigDecimal(get(field));
    }

    @Override
    public Boolean getBoolean(String field) {
        return Values.toBoolean(get(field));
    }

    @Override
    public Date getDate(String field) {
        return Values.toDate(get(field));
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
