/*
 * Declares the contract that each business-status check implements. perPareData prepares state
 * once, and then beforeCheckSingle and checkSingle run for each dimension combination.
 * Implementations share a single biz-status cache, and the default helpers route every read and
 * write through it.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

/**
 * 权限判断
 * 
 *
 */
public interface IBizStatusAccess {

    void perPareData();

    void beforeCheckSingle(Map<String, String> comb);

    /**
     * 判断单个维度组合的状态
     */
    boolean checkSingle(Map<String, String> comb);

    List<String> getMatchKey();

    Map<String, String> getSpecialColor();

    int getStatusCode();

    default void updateCache(String cacheKey, Object v) {
        GlobalCacheServiceHelper.getBizStatusCache().put(packKey(cacheKey), v);
    }

    default void invalidateCache(String cacheKey) {
        GlobalCacheServiceHelper.getBizStatusCache().invalidateByKey(packKey(cacheKey));
    }

    /**
     * Prefixes the key with this implementation's status code, so that different checks sharing
     * the cache do not collide. For example, status code 3 and key m1 give "3|m1".
     */
    default String packKey(String cacheKey) {
        return getStatusCode() + "|" + cacheKey;
    }

    default <T extends Object> T getFromCache(String cacheKey) {
        return (T) GlobalCacheServiceHelper.getBizStatusCache().getIfPresent(packKey(cacheKey));
    }

    /**
     * Unlike the other cache helpers, this one passes the key to the cache without the status-code
     * prefix.
     */
    default <T extends Object> T getOrLoad(String key, GlobalCacheServiceHelper.ILoader<T> loader) {
        return (T) GlobalCacheServiceHelper.getBizStatusCache().getOrLoad(key, loader);
    }

    /**
     * 增加其他权限判断
     */
    default void addOtherAccess(List<IBizStatusAccess> acclist) {
        // 默认不加
    }

    default String getMessage() {
        return "";
    }

}
