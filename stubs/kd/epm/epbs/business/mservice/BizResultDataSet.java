/*
 * Stand-in for the streamed query result of the platform's EPM base module (kd.epm.epbs): the
 * rows of a platform DataSet.
 */
package kd.epm.epbs.business.mservice;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class BizResultDataSet implements AutoCloseable {

    private final DataSet dataSet;

    public BizResultDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public boolean hasNext() {
        return dataSet.hasNext();
    }

    public Row next() {
        return dataSet.next();
    }

    public DataSet orderBy(String[] fields) {
        return dataSet.orderBy(fields);
    }

    @Override
    public void close() {
        dataSet.close();
    }
}
