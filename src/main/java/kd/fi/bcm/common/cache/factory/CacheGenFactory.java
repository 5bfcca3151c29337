/*
 * Gives static access to the shared common cache and the temporary cache by delegating to
 * GlobalCacheServiceHelper. The constructor is private, so no instance is ever made.
 */
package kd.fi.bcm.common.cache.factory;

import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.ICache;
import kd.fi.bcm.common.enums.CacheTypeEnum;

/**
 * Hands out the shared caches by purpose.
 */
public class CacheGenFactory {

    private CacheGenFactory() {
    }

    public static ICache getCommonCache() {
        return GlobalCacheServiceHelper.getCommonCache();
    }

    /** The cache of values kept for a short time, such as those of one run. */
    public static ICache getTemporaryCache() {
        return GlobalCacheServiceHelper.getCache(CacheTypeEnum.TemporaryCache);
    }
}
