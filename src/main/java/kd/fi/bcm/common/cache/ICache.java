/*
 * Contract of the named caches that GlobalCacheServiceHelper hands out; LocalCache is the
 * in-process implementation, where putting null removes the key.
 */
package kd.fi.bcm.common.cache;

/**
 * A named cache of values by key, as handed out by {@link GlobalCacheServiceHelper}.
 */
public interface ICache {

    /**
     * The cached value, or null on a miss; nothing is loaded.
     */
    Object getIfPresent(String key);

    void put(String key, Object value);

    /**
     * The cached value of the key; on a miss the loader's value, which is cached unless null. The
     * type of the result is the caller's.
     */
    <T> T getOrLoad(String key, GlobalCacheServiceHelper.ILoader<?> loader);

    /** Puts the value in place of the cached one. */
    void replaceCache(String key, Object value);

    /**
     * Puts the value in place of the cached one; with notify, the other nodes that cache the key
     * drop it too.
     */
    void replaceCache(String key, Object value, boolean notify);

    void invalidateByKey(String key);

    /**
     * Drops each key in turn.
     */
    void invalidateByKeys(String[] keys);

    /** Drops every key that starts with the prefix. */
    void invalidateStartsWithKey(String prefix);

    void invalidateAll();
}
