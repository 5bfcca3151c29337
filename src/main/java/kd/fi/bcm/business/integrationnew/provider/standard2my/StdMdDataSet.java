/*
 * Holds standard multi-dimension rows in memory, in load order, for one provider run; rows come in
 * one at a time through addRow or in bulk through addAll.
 */
package kd.fi.bcm.business.integrationnew.provider.standard2my;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

/**
 * Standard multi-dimension rows held in memory, in load order.
 * @see StdMdRow
 */
public class StdMdDataSet implements IDataSet<IRow> {

    private final List<IRow> rows = new ArrayList<>(16);

    public void addRow(StdMdRow row) {
        rows.add(row);
    }

    /**
     * Accepts any IRow, so rows from other data sets can be appended as they are.
     */
    public void addAll(Collection<IRow> other) {
        rows.addAll(other);
    }

    @Override
    public List<IRow> getRows() {
        return rows;
    }

    public int getSize() {
        return rows.size();
    }

    @Override
    public Iterator<IRow> iterator() {
        return rows.iterator();
    }
}
