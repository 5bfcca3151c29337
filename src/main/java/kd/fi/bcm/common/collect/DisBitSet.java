/*
 * Stores a relation between rows and columns as one BitSet per row, after giving each distinct row
 * and column a dense index in order of first appearance. rows and cols map indexes back to values,
 * rowIndex and colIndex map values to indexes, and bits holds the set column indexes of each row
 * index. The text form is the mark followed by Base64 of Java serialization of the two value lists
 * and the long words of each row. Rows and columns must therefore be serializable, and restoring
 * them in the saved order gives back the same indexes.
 */
package kd.fi.bcm.common.collect;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map of rows to sets of columns (e.g. template to the orgs it is given to) kept as one bit per
 * row and column, which is small to hold and to cache as text.
 */
public class DisBitSet<K, V> {

    /** Starts the text form, which no other serialized text starts with. */
    private static final String MARK = "dbs:";

    private final List<K> rows = new ArrayList<>();
    private final List<V> cols = new ArrayList<>();
    private final Map<K, Integer> rowIndex = new HashMap<>();
    private final Map<V, Integer> colIndex = new HashMap<>();
    /**
     * A row index has an entry here only after put was called for it. Rows registered only by the
     * collection constructor have no entry and count as empty.
     */
    private final Map<Integer, BitSet> bits = new HashMap<>();

    /** The rows and columns, with no column set yet. */
    public DisBitSet(Collection<K> rows, Collection<V> cols) {
        rows.forEach(this::row);
        cols.forEach(this::col);
    }

    /** The map's rows with their columns. */
    public DisBitSet(Map<K, ? extends Collection<V>> map) {
        // All rows and columns are indexed in a first pass, so their indexes follow the map's
        // iteration order before any bit is set.
        map.forEach((row, values) -> {
            row(row);
            if (values != null) {
                values.forEach(this::col);
            }
        });
        map.forEach(this::put);
    }

    /** The set of a text made by {@link #toByteSerialized()}; its rows and columns are of the classes. */
    @SuppressWarnings("unchecked")
    public DisBitSet(String serialized, Class<K> rowClass, Class<V> colClass) {
        if (!isByteSerialized(serialized)) {
            throw new IllegalArgumentException("not a bit set text");
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(
                Base64.getDecoder().decode(serialized.substring(MARK.length()))))) {
            for (Object row : (List<Object>) in.readObject()) {
                row(rowClass.cast(row));
            }
            for (Object col : (List<Object>) in.readObject()) {
                col(colClass.cast(col));
            }
            Map<Integer, long[]> words = (Map<Integer, long[]>) in.readObject();
            // Indexes are not remapped. The bit positions stay valid because the rows and columns
            // were re-added in their saved order.
            words.forEach((row, w) -> bits.put(row, BitSet.valueOf(w)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the text is the text form of a bit set. */
    public static boolean isByteSerialized(String text) {
        return text != null && text.startsWith(MARK);
    }

    private int row(K row) {
        // Example: with rows A and B at indexes 0 and 1, a new row C gets index 2, while an
        // existing row keeps the index it already has.
        return rowIndex.computeIfAbsent(row, r -> {
            rows.add(r);
            return rows.size() - 1;
        });
    }

    private int col(V col) {
        return colIndex.computeIfAbsent(col, c -> {
            cols.add(c);
            return cols.size() - 1;
        });
    }

    /** Sets the columns of the row (rows and columns not known yet are added). */
    public void put(K row, Collection<V> values) {
        // Null values still create an empty set for the row, so toMap then lists the row with no
        // columns while hasRow stays false.
        BitSet set = bits.computeIfAbsent(row(row), r -> new BitSet());
        if (values != null) {
            values.forEach(v -> set.set(col(v)));
        }
    }

    public boolean hasRow(K row) {
        Integer index = rowIndex.get(row);
        return index != null && bits.containsKey(index) && !bits.get(index).isEmpty();
    }

    /** Whether the row has the column. */
    public boolean isMatch(K row, V col) {
        Integer r = rowIndex.get(row);
        Integer c = colIndex.get(col);
        // Example: with cols x, y, z at indexes 0 to 2, put(B,[z]) sets bit 2 of row 1.
        // isMatch(B,z) is then true, and isMatch(A,z) is false because row 0 has no set.
        return r != null && c != null && bits.containsKey(r) && bits.get(r).get(c);
    }

    /** The rows with their sets of columns. */
    public Map<K, Set<V>> toMap() {
        Map<K, Set<V>> result = new LinkedHashMap<>();
        // Rows come out in the HashMap's order of their indexes, and columns come out in ascending
        // index order.
        bits.forEach((r, set) -> {
            Set<V> values = new LinkedHashSet<>();
            set.stream().forEach(c -> values.add(cols.get(c)));
            result.put(rows.get(r), values);
        });
        return result;
    }

    /** The set as text. */
    public String toByteSerialized() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new ArrayList<>(rows));
            out.writeObject(new ArrayList<>(cols));
            Map<Integer, long[]> words = new HashMap<>();
            bits.forEach((r, set) -> words.put(r, set.toLongArray()));
            out.writeObject(words);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return MARK + Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
