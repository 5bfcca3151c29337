package kd.fi.bcm.common.util;

import kd.bos.db.DB;

/**
 * Ids unique across the system, from the platform's id service.
 */
public class GlobalIdUtil {

    private GlobalIdUtil() {
    }

    public static long genGlobalLongId() {
        return DB.genGlobalLongIds(1)[0];
    }

    public static long[] genGlobalLongIds(int count) {
        return DB.genGlobalLongIds(count);
    }

    /** A new id as text. */
    public static String genStringId() {
        return DB.genStringIds(null, 1)[0];
    }
}
