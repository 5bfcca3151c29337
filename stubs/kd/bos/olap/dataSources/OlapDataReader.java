/*
 * Stand-in for the OLAP server's select result reader (kd.bos.olap): one row per combination of
 * the selected dimensions' members; each row holds the measures' values first, then the members in
 * the order of the select's dimensions.
 */
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OlapDataReader implements AutoCloseable {

    private final List<String> names = new ArrayList<>();
    private final Iterator<Object[]> rows;
    private Object[] current;

    OlapDataReader(SelectCommandInfo info, List<Object[]> rows) {
        names.addAll(info.getMeasures());
        names.addAll(info.getDimensions());
        this.rows = rows.iterator();
    }

    public boolean next() {
        current = rows.hasNext() ? rows.next() : null;
        return current != null;
    }

    /** Copies the current row into values, as far as both reach; returns the number copied. */
    public int getValues(Object[] values) {
        int n = Math.min(values.length, current.length);
        System.arraycopy(current, 0, values, 0, n);
        return n;
    }

    /** A measure or dimension name, by column. */
    public String getName(int index) {
        return names.get(index);
    }

    public Object getValue(int index) {
        return current[index];
    }

    @Override
    public void close() {
        current = null;
    }
}
