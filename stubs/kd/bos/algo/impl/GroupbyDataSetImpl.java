// Stand-in for the platform's grouping step: groups keep the order their first row came in.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.RowMeta;

class GroupbyDataSetImpl implements GroupbyDataSet {

    private interface Aggregate {
        Object apply(List<Object[]> group);
    }

    private final RowMeta meta;
    private final List<Object[]> rows;
    private final int[] keys;
    private final List<Field> outFields = new ArrayList<>();
    private final List<Aggregate> aggregates = new ArrayList<>();

    GroupbyDataSetImpl(RowMeta meta, List<Object[]> rows, String[] keyFields) {
        this.meta = meta;
        this.rows = rows;
        this.keys = new int[keyFields.length];
        for (int i = 0; i < keyFields.length; i++) {
            keys[i] = meta.getFieldIndex(keyFields[i]);
            outFields.add(meta.getField(keys[i]));
        }
    }

    @Override
    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    @Override
    public GroupbyDataSet sum(String field, String alias) {
        int index = meta.getFieldIndex(field);
        boolean integral = meta.getField(index).getDataType().isIntegral();
        outFields.add(new Field(alias, integral ? DataType.LongType : DataType.BigDecimalType));
        aggregates.add(group -> {
            BigDecimal total = null;
            for (Object[] row : group) {
                BigDecimal v = Values.toBigDecimal(row[index]);
                if (v != null) {
                    total = total == null ? v : total.add(v);
                }
            }
            return integral && total != null ? (Object) total.longValue() : total;
        });
        return this;
    }

    @Override
    public GroupbyDataSet max(String field) {
        int index = meta.getFieldIndex(field);
        outFields.add(new Field(field, meta.getField(index).getDataType()));
        aggregates.add(group -> {
            Object max = null;
            for (Object[] row : group) {
                if (row[index] != null && (max == null || Values.comparator(null).compare(row[index], max) > 0)) {
                    max = row[index];
                }
            }
            return max;
        });
        return this;
    }

    @Override
    public GroupbyDataSet agg(CustomAggFunction<?> function, String field, String alias) {
        int index = meta.getFieldIndex(field);
        outFields.add(new Field(alias, function.getResultType()));
        aggregates.add(group -> aggregate(function, group, index));
        return this;
    }

    private static <T> Object aggregate(CustomAggFunction<T> function, List<Object[]> group, int index) {
        T acc = function.newAggValue();
        for (Object[] row : group) {
            acc = function.addValue(acc, row[index]);
        }
        return function.getResult(acc);
    }

    @Override
    public DataSet finish() {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : rows) {
            List<Object> key = new ArrayList<>(keys.length);
            for (int k : keys) {
                key.add(Values.key(row[k]));
            }
            groups.computeIfAbsent(key, x -> new ArrayList<>()).add(row);
        }
        if (keys.length == 0 && groups.isEmpty()) {
            groups.put(new ArrayList<>(), new ArrayList<>());
        }
        List<Object[]> result = new ArrayList<>(groups.size());
        for (List<Object[]> group : groups.values()) {
            Object[] out = new Object[outFields.size()];
            Object[] first = group.isEmpty() ? null : group.get(0);
            for (int i = 0; i < keys.length; i++) {
                out[i] = first[keys[i]];
            }
            for (int i = 0; i < aggregates.size(); i++) {
                out[keys.length + i] = aggregates.get(i).apply(group);
            }
            result.add(out);
        }
        return new ListDataSet(new RowMeta(outFields.toArray(new Field[0])), result);
    }

    @Override
    public String toString() {
        return "GroupBy" + Arrays.toString(keys);
    }
}
