/*
 * Wraps the platform data mutex for a form view. requestMutex takes a non-strict lock on a data
 * key and records that key in the view's page cache. releaseLock later reads that cache entry and
 * releases the lock if the current user holds it. The three static helpers each open a fresh
 * DataMutex, make one call and close it, turning a close-time IOException into a RuntimeException.
 * On a given view, requestMutex is called first and releaseLock after it.
 */
package kd.fi.bcm.business.util;

import java.io.IOException;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexFactory;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;

public class DataMutextHelper {

    /**
     * Page-cache key holding the data key locked through requestMutex; releaseLock relies on this
     * entry to know what to release.
     */
    private static final String PAGECACHE_LOCKED = "pageCache_locked";

    /**
     * 释放锁
     */
    public static void releaseLock(IFormView view, String entityKey, String opKey) {
        if (StringUtils.isNotBlank(view.getPageCache().get(PAGECACHE_LOCKED))) {
            String lockedKey = view.getPageCache().get(PAGECACHE_LOCKED);
            Map<String, String> lockInfo = getLockInfo(lockedKey, entityKey, opKey);
            if (lockInfo != null) {
                // Releases only when the lock's recorded userid matches the current user's, so a
                // view never frees a lock held by someone else.
                if (lockInfo.get("userid").equals(RequestContext.getOrCreate().getUserId())) {
                    release(lockedKey, entityKey, opKey);
                }
            }
        }
        // The cache entry is cleared even when nothing was released, so a later call does not
        // retry a stale key.
        view.getPageCache().remove(PAGECACHE_LOCKED);
    }

    /**
     * 请求锁
     */
    public static boolean requestMutex(IFormView view, String dataKey, String entityKey, String opKey) {
        // Non-strict request; on failure the holder is looked up so the tip can name who has the
        // data, and the tip is shown for 3000 ms.
        boolean lockSucess = request(dataKey, entityKey, opKey, false);
        if (!lockSucess) {
            Map<String, String> lockInfo = getLockInfo(dataKey, entityKey, opKey);
            if (lockInfo != null) {
                String tips = String.format(ResManager.loadKDString("已被%s锁定，只能查看。",
                        "ExchangeRateMaintainPlugin_67", "fi-bcm-business"), UserServiceHelper.getUsernameByUserid(lockInfo.get("userid")));
                view.showTipNotification(tips, 3000);
            }

        } else {
            view.getPageCache().put(PAGECACHE_LOCKED, dataKey);
        }
        return lockSucess;
    }

    public static boolean request(String id, String entityNumber, String operationKey, Boolean strict) {
        try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
            // The lock group is "op_" plus the operation key, the same group getLockInfo queries.
            return dataMutex.require(id, "op_"+operationKey, entityNumber, operationKey, strict);
        } catch (IOException e) {
            throw new RuntimeException("accure IOException when closing data mutex!", e);
        }
    }

    public static Map<String, String> getLockInfo(String id, String entityNumber, String operationKey) {
        try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
            return dataMutex.getLockInfo(id, "op_"+operationKey, entityNumber);
        } catch (IOException e) {
            throw new RuntimeException("accure IOException when closing data mutex!", e);
        }
    }

    public static boolean release(String id, String entityNumber, String operationKey) {
        try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
            return dataMutex.release(id, entityNumber, operationKey);
        } catch (IOException e) {
            throw new RuntimeException("accure IOException when closing data mutex!", e);
        }
    }
}
