/*
 * Wraps a platform DataSet so rows are read and converted one at a time as they are iterated. The
 * DataSet is closed as soon as iteration finds no more rows or close is called. Every iterator
 * shares the one underlying cursor, so rows consumed by one are gone for the others.
 */
package kd.fi.bcm.business.integrationnew.provider.standard2my;

import java.io.Closeable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

public class StreamingMdDataSet implements IDataSet<IRow>, Closeable {
    private final DataSet dataset;
    private final Function<Row, StdMdRow> rowConverter;
    /**
     * Counts the rows handed out by next so far, not the DataSet's total.
     */
    private final AtomicInteger count = new AtomicInteger(0);
    private volatile boolean closed = false;

    public StreamingMdDataSet(DataSet dataset, Function<Row, StdMdRow> rowConverter) {
        this.dataset = dataset;
        this.rowConverter = rowConverter;
    }

    @Override
    public Iterator<IRow> iterator() {
        return new Iterator<IRow>() {
            @Override
            public boolean hasNext() {
                // Reaching the end closes the DataSet at once, so a caller that iterates to
                // completion needs no explicit close.
                boolean hasMore = !closed && dataset.hasNext();
                if (!hasMore) {
                    close();
                }
                return hasMore;
            }

            @Override
            public IRow next() {
                if (closed) {
                    throw new NoSuchElementException("StreamingMdDataSet already closed");
                }
                Row row = dataset.next();
                count.incrementAndGet();
                return rowConverter.apply(row);
            }
        };
    }

    public int getSize() {
        return count.get();
    }

    @Override
    public void close() {
        // Closing twice is harmless, since the flag turns later calls into no-ops.
        if (!closed) {
            closed = true;
            if (dataset != null) {
                dataset.close();
            }
        }
    }
}
