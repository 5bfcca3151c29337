/*
 * Stand-in for the global cache helper of the platform's EPM base module (kd.epm.epbs): one
 * in-process cache shared by the application.
 */
package kd.epm.epbs.common.cache.helper;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

public class GlobalCacheServiceHelper {

    private static final Cache<String, Object> COMMON_CACHE = CacheBuilder.newBuilder().build();

    public static Cache<String, Object> getCommonCache() {
        return COMMON_CACHE;
    }
}
