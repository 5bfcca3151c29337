/*
 * Thin wrappers over DataMutextHelper that take, inspect and release a network mutex named by data
 * key, entity number and operation key. The same three values must be passed to release what was
 * requested.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.util.DataMutextHelper;

/**
 * 网络互斥：按数据、实体与操作加锁、查看锁、释放锁
 */
public class MutexServiceHelper {

    private MutexServiceHelper() {
    }

    /**
     * Locks the data for the current user; false when another user holds it.
     */
    public static boolean request(String dataKey, String entityNumber, String operationKey) {
        return DataMutextHelper.request(dataKey, entityNumber, operationKey, false);
    }

    /**
     * The holder of the lock (userid, ...), or null when the data is free.
     */
    public static Map<String, String> getLockInfo(String dataKey, String entityNumber, String operationKey) {
        return DataMutextHelper.getLockInfo(dataKey, entityNumber, operationKey);
    }

    /**
     * Releases each key in list order with one call per key; an empty list releases nothing.
     */
    public static void batchRelease(List<String> dataKeys, String entityNumber, String operationKey) {
        for (String dataKey : dataKeys) {
            DataMutextHelper.release(dataKey, entityNumber, operationKey);
        }
    }
}
