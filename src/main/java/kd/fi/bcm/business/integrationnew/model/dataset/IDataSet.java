/*
 * Iterable view of loaded rows; getRows copies whatever forEach yields into a new list on each
 * call.
 */
package kd.fi.bcm.business.integrationnew.model.dataset;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows that a data provider loaded, iterated by the integrate services.
 */
public interface IDataSet<T> extends Iterable<T> {

    /**
     * All rows in iteration order. A streaming set is consumed by this call.
     */
    default List<T> getRows() {
        List<T> rows = new ArrayList<>();
        forEach(rows::add);
        return rows;
    }
}
