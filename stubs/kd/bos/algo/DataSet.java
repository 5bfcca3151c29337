// Stand-in for the platform's data set: rows read once, front to back, with the relational steps
// the callers chain. Each step yields a new data set of the rows not read yet.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {

    RowMeta getRowMeta();

    boolean isEmpty();

    DataSet copy();

    /** The number of non-null values of the field, or of distinct ones. */
    int count(String field, boolean distinct);

    DataSet filter(FilterFunction function);

    /** Sorts by items such as "a", "a desc" or "a asc collate zh_cn". */
    DataSet orderBy(String[] orders);

    /** The first count rows in the given order. */
    DataSet topBy(int count, String[] orders);

    /** Sets each field to its expression, in turn; a field not yet there is added. */
    DataSet updateFields(String[] fields, String[] expressions);

    /** One group of all rows. */
    GroupbyDataSet groupBy();

    /** Groups on the given fields; null or none gives one group of all rows. */
    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet join(DataSet right);

    JoinDataSet leftJoin(DataSet right);

    @Override
    Iterator<Row> iterator();

    @Override
    void close();
}
