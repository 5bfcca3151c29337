// Stand-in for the platform's data set: the rows are held in memory and read once, front to back.
// Every step works on the rows not read yet and yields a new data set.
package kd.bos.algo.impl;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class ListDataSet implements DataSet {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;
    private boolean closed;

    /** A data set of the given columns; each column's type is that of its first non-null value. */
    public ListDataSet(String[] fieldNames, List<Object[]> rows) {
        this(inferMeta(fieldNames, rows), rows);
    }

    ListDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    static RowMeta inferMeta(String[] fieldNames, List<Object[]> rows) {
        Field[] fields = new Field[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            DataType type = DataType.UnknownType;
            for (Object[] row : rows) {
                if (row[i] != null) {
                    type = DataType.of(row[i]);
                    break;
                }
            }
            fields[i] = new Field(fieldNames[i], type);
        }
        return new RowMeta(fields);
    }

    /** The rows not read yet; reading them all ends this data set. */
    List<Object[]> takeRows() {
        checkOpen();
        List<Object[]> rest = new ArrayList<>(rows.subList(cursor, rows.size()));
        cursor = rows.size();
        return rest;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("DataSet is closed");
        }
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return !closed && cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new RowImpl(meta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public DataSet copy() {
        checkOpen();
        return new ListDataSet(meta, new ArrayList<>(rows.subList(cursor, rows.size())));
    }

    @Override
    public int count(String field, boolean distinct) {
        int index = meta.getFieldIndex(field);
        Set<Object> seen = new HashSet<>();
        int count = 0;
        for (Object[] row : takeRows()) {
            if (row[index] != null && (!distinct || seen.add(Values.key(row[index])))) {
                count++;
            }
        }
        return count;
    }

    @Override
    public DataSet filter(FilterFunction function) {
        List<Object[]> kept = new ArrayList<>();
        for (Object[] row : takeRows()) {
            if (function.test(new RowImpl(meta, row))) {
                kept.add(row);
            }
        }
        return new ListDataSet(meta, kept);
    }

    @Override
    public DataSet orderBy(String[] orders) {
        List<Object[]> sorted = takeRows();
        sorted.sort(comparator(orders));
        return new ListDataSet(meta, sorted);
    }

    @Override
    public DataSet topBy(int count, String[] orders) {
        List<Object[]> sorted = takeRows();
        sorted.sort(comparator(orders));
        return new ListDataSet(meta, new ArrayList<>(sorted.subList(0, Math.min(Math.max(count, 0), sorted.size()))));
    }

    private Comparator<Object[]> comparator(String[] orders) {
        Comparator<Object[]> result = (a, b) -> 0;
        for (String order : orders) {
            String[] words = order.trim().split("\\s+");
            int index = meta.getFieldIndex(words[0]);
            boolean desc = false;
            Collator collator = null;
            for (int i = 1; i < words.length; i++) {
                if ("desc".equalsIgnoreCase(words[i])) {
                    desc = true;
                } else if ("collate".equalsIgnoreCase(words[i]) && i + 1 < words.length) {
                    collator = Values.collator(words[++i]);
                }
            }
            Comparator<Object> values = Values.comparator(collator);
            Comparator<Object[]> one = (a, b) -> values.compare(a[index], b[index]);
            result = result.thenComparing(desc ? one.reversed() : one);
        }
        return result;
    }

    @Override
    public DataSet updateFields(String[] fields, String[] expressions) {
        List<Object[]> source = takeRows();
        List<String> names = new ArrayList<>(Arrays.asList(meta.getFieldNames()));
        int[] targets = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            int index = indexOf(names, fields[i]);
            if (index < 0) {
                names.add(fields[i]);
                index = names.size() - 1;
            }
            targets[i] = index;
        }
        Expression[] parsed = new Expression[expressions.length];
        for (int i = 0; i < expressions.length; i++) {
            parsed[i] = Expression.parse(expressions[i]);
        }
        List<Object[]> result = new ArrayList<>(source.size());
        for (Object[] row : source) {
            Object[] values = Arrays.copyOf(row, names.size());
            for (int i = 0; i < parsed.length; i++) {
                values[targets[i]] = parsed[i].eval(name -> {
                    int index = indexOf(names, name);
                    if (index < 0) {
                        throw new IllegalArgumentException("Field " + name + " not found");
                    }
                    return values[index];
                });
            }
            result.add(values);
        }
        Field[] oldFields = meta.getFields();
        String[] newNames = names.toArray(new String[0]);
        RowMeta inferred = inferMeta(newNames, result);
        Field[] newFields = new Field[newNames.length];
        for (int i = 0; i < newNames.length; i++) {
            boolean updated = false;
            for (int target : targets) {
                updated |= target == i;
            }
            newFields[i] = updated || i >= oldFields.length ? inferred.getField(i) : oldFields[i];
        }
        return new ListDataSet(new RowMeta(newFields), result);
    }

    private static int indexOf(List<String> names, String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name.trim())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public GroupbyDataSet groupBy() {
        return groupBy(null);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSetImpl(meta, takeRows(), fields == null ? new String[0] : fields);
    }

    @Override
    public JoinDataSet join(DataSet right) {
        return new JoinDataSetImpl(this, (ListDataSet) right, false);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSetImpl(this, (ListDataSet) right, true);
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public String toString() {
        return "DataSet" + Arrays.toString(meta.getFieldNames()).toLowerCase(Locale.ENGLISH) + " rows=" + rows.size();
    }
}
