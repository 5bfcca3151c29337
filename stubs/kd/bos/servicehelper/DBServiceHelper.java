/*
 * Stand-in for the platform's id service: ids unique in this process.
 */
package kd.bos.servicehelper;

import kd.bos.db.impl.H2Store;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return H2Store.genLongId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = H2Store.genLongId();
        }
        return ids;
    }
}
