/*
 * Drains a DataSet into a list of rows kept in a static map under a random UUID. Callers read
 * copies of the rows by id and must call close to release the memory.
 */
package kd.fi.bcm.common.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * Data sets read into memory and kept under an id until closed, so that their rows can be read
 * again after the data set itself is gone.
 */
public class DataSetUtil {

    private static final Map<String, List<Row>> CACHES = new ConcurrentHashMap<>();

    private DataSetUtil() {
    }

    /** Reads all rows of the data set (and closes it); the id of the kept rows. */
    public static String cacheDataSet(DataSet dataSet) {
        List<Row> rows = new ArrayList<>();
        // try-with-resources closes the data set even if reading fails, and in that case no id is
        // stored.
        try (DataSet ds = dataSet) {
            while (ds.hasNext()) {
                rows.add(ds.next());
            }
        }
        String id = UUID.randomUUID().toString();
        CACHES.put(id, rows);
        return id;
    }

    /** The kept rows of the id; none for an unknown or closed id. */
    public static List<Row> getAllData(String id) {
        // A null id is checked first because ConcurrentHashMap rejects null keys with a
        // NullPointerException. The returned list is a fresh copy, but its Row objects are shared.
        List<Row> rows = id == null ? null : CACHES.get(id);
        return rows == null ? new ArrayList<>() : new ArrayList<>(rows);
    }

    /** Drops the kept rows of the id. */
    public static void close(String id) {
        if (id != null) {
            CACHES.remove(id);
        }
    }
}
