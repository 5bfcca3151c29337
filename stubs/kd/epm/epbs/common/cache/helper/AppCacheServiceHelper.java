/*
 * Stand-in for the application cache helper of the platform's EPM base module (kd.epm.epbs):
 * entries live in the common in-process cache.
 */
package kd.epm.epbs.common.cache.helper;

public class AppCacheServiceHelper {

    public static void remove(String key) {
        GlobalCacheServiceHelper.getCommonCache().invalidate(key);
    }
}
