/*
 * Stand-in for the OLAP server's cell set (kd.bos.olap): cells keyed by the members of its
 * dimensions, one value per measure. A null value is kept: saving it clears that cell in the cube.
 */
package kd.bos.olap.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import kd.bos.olap.dataSources.OlapDataWriter;

import kotlin.Pair;

public class CellSet {

    private final String[] dimensions;
    private final String[] measures;
    private final Map<MembersKey, Object[]> cells = new LinkedHashMap<>();
    private boolean fromQuery = true;

    public CellSet(String[] dimensions, String[] measures) {
        this.dimensions = dimensions.clone();
        this.measures = measures.clone();
    }

    public void setFromQuery(boolean fromQuery) {
        this.fromQuery = fromQuery;
    }

    public boolean isFromQuery() {
        return fromQuery;
    }

    /** Number of cells, cleared ones included. */
    public int getCount() {
        return cells.size();
    }

    public void set(String[] members, String measure, Object value) {
        set(new MembersKey(members), measureIndex(measure), value);
    }

    public void set(String[] members, Object value) {
        set(new MembersKey(members), 0, value);
    }

    public void set(MembersKey key, Object value) {
        set(key, 0, value);
    }

    private void set(MembersKey key, int measure, Object value) {
        if (key.getCount() != dimensions.length) {
            throw new IllegalArgumentException("cell key " + key + " does not match dimensions " + Arrays.toString(dimensions));
        }
        cells.computeIfAbsent(key, k -> new Object[measures.length])[measure] = value;
    }

    /** The value of the measure in the cell, or null when the cell holds none. */
    public Object get(MembersKey key, String measure) {
        Object[] values = cells.get(key);
        return values == null ? null : values[measureIndex(measure)];
    }

    public void remove(String[] members) {
        cells.remove(new MembersKey(members));
    }

    /** The cells that hold a value of the measure. */
    public Iterator<Pair<MembersKey, Object>> getMetricEntries(String measure) {
        return new Entries(measureIndex(measure), true);
    }

    /** Every cell of the measure, cleared ones included; remove() drops the cell from the set. */
    public Iterator<Pair<MembersKey, Object>> getMutableMetricEntries(String measure) {
        return new Entries(measureIndex(measure), false);
    }

    public void Save(OlapDataWriter writer) {
        for (Map.Entry<MembersKey, Object[]> cell : cells.entrySet()) {
            writer.write(dimensions, cell.getKey().toArray(), measures, cell.getValue());
        }
        writer.flush();
    }

    private int measureIndex(String measure) {
        int index = Arrays.asList(measures).indexOf(measure);
        if (index < 0) {
            throw new IllegalArgumentException("measure " + measure + " is not in the cell set");
        }
        return index;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.join("|", dimensions)).append(" : ").append(String.join("|", measures));
        cells.forEach((k, v) -> sb.append('\n').append(k).append(" = ").append(Arrays.toString(v)));
        return sb.toString();
    }

    private final class Entries implements Iterator<Pair<MembersKey, Object>> {
        private final int measure;
        private final boolean valuesOnly;
        private final Iterator<Map.Entry<MembersKey, Object[]>> it;
        private Map.Entry<MembersKey, Object[]> next;

        Entries(int measure, boolean valuesOnly) {
            this.measure = measure;
            this.valuesOnly = valuesOnly;
            // Iterates a snapshot, so values may be set while the entries are walked.
            List<Map.Entry<MembersKey, Object[]>> snapshot = new ArrayList<>(cells.entrySet());
            this.it = snapshot.iterator();
        }

        @Override
        public boolean hasNext() {
            while (next == null && it.hasNext()) {
                Map.Entry<MembersKey, Object[]> e = it.next();
                if (!valuesOnly || e.getValue()[measure] != null) {
                    next = e;
                }
            }
            return next != null;
        }

        private MembersKey current;

        @Override
        public Pair<MembersKey, Object> next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            current = next.getKey();
            Pair<MembersKey, Object> p = new Pair<>(current, next.getValue()[measure]);
            next = null;
            return p;
        }

        @Override
        public void remove() {
            if (current == null) {
                throw new IllegalStateException();
            }
            cells.remove(current);
            current = null;
        }
    }
}
