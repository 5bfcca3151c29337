/*
 * Ordered list of mapping rows tagged with their dimension mapping id; rows are iterated in the
 * order addRow received them.
 */
package kd.fi.bcm.business.integrationnew.model.mapped;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The mapping rows of one combined (or formula) dimension mapping of a scheme, in row order.
 */
public class MappedGroup implements Iterable<MappedRow> {

    private final long dimMappedId;
    private final List<MappedRow> rows = new ArrayList<>(16);

    public MappedGroup(long dimMappedId) {
        this.dimMappedId = dimMappedId;
    }

    public long getDimMappedId() {
        return dimMappedId;
    }

    public void addRow(MappedRow row) {
        rows.add(row);
    }

    public int rowSize() {
        return rows.size();
    }

    @Override
    public Iterator<MappedRow> iterator() {
        // The iterator runs over the live list, so its remove drops the row from the group.
        return rows.iterator();
    }
}
