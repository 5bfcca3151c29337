/*
 * Hands out named caches from one static map: each name maps to a LocalCache created on first use,
 * so every caller of a name works on the same instance for the life of the process. The getters,
 * loaders and invalidators resolve a name and delegate to ICache; the common and chkcheck values
 * share the common cache and differ only by key prefix, and both node getters use the node cache.
 * Values live only in this process's memory.
 */
package kd.fi.bcm.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.bcm.common.enums.CacheTypeEnum;

/**
 * The application's shared caches, one per cache type, kept in this process: the common cache,
 * the dimension member cache (whose keys start with the model number), the business status
 * cache, the template model caches and the node cache of values loaded on this node.
 */
public class GlobalCacheServiceHelper {

    /** Loads a value on a cache miss. */
    @FunctionalInterface
    public interface ILoader<T> {
        T load();
    }

    /**
     * computeIfAbsent on a ConcurrentHashMap, so two threads asking for a new name at once still
     * end up with one cache.
     */
    private static final Map<String, ICache> CACHES = new ConcurrentHashMap<>();

    private static final String COMMON = "CommonCache";
    private static final String DIM_MEMBER = "DimMemberCache";
    private static final String TEMPLATE_MODEL = "TemplateModelReadCache";
    private static final String IMMUTABLE_TEMPLATE_MODEL = "ImmutableTemplateModelCache";
    private static final String BIZ_STATUS = "BizStatusCache";
    private static final String NODE = "NodeCache";
    /**
     * Put in front of chkcheck keys so they cannot clash with other keys of the common cache.
     */
    private static final String CHK_CHECK_PREFIX = "chkcheckcache_";

    private GlobalCacheServiceHelper() {
    }

    private static ICache named(String name) {
        return CACHES.computeIfAbsent(name, k -> new LocalCache());
    }

    public static ICache getCache(CacheTypeEnum type) {
        // The enum constant's name is the cache name, so each CacheTypeEnum value gets its own
        // cache.
        return named(type.name());
    }

    public static ICache getCommonCache() {
        return named(COMMON);
    }

    public static ICache getDimMemberCache() {
        return named(DIM_MEMBER);
    }

    public static ICache getBizStatusCache() {
        return named(BIZ_STATUS);
    }

    public static void invalidateAnyCache(CacheTypeEnum type) {
        getCache(type).invalidateAll();
    }

    /**
     * The result is cast unchecked to the caller's type; a wrong type shows up as a
     * ClassCastException where the caller uses it.
     */
    public static <T> T getOrLoadFromCommonCache(String key, ILoader<?> loader) {
        return getCommonCache().getOrLoad(key, loader);
    }

    /** Drops the key from the common cache. */
    public static void invalidateCacheByKey(String key) {
        getCommonCache().invalidateByKey(key);
    }

    /** A value of the check (chkcheck) caches, kept in the common cache under their prefix. */
    public static <T> T getOrLoadChkCheckCache(String key, ILoader<?> loader) {
        // Key "k" is stored as "chkcheckcache_k", so dropping it through invalidateCacheByKey
        // needs the prefixed key.
        return getCommonCache().getOrLoad(CHK_CHECK_PREFIX + key, loader);
    }

    /** A value cached on this node. */
    public static <T> T getOrLoadNode(String key, ILoader<?> loader) {
        return named(NODE).getOrLoad(key, loader);
    }

    /** A value cached on this node under a key that is not shared with other caches. */
    public static <T> T getOrLoadNodeFixKey(String key, ILoader<?> loader) {
        return named(NODE).getOrLoad(key, loader);
    }

    /** Drops the node cache's values whose keys start with the prefix. */
    public static void invalidateAllCurrentCache(String prefix) {
        // Only the node cache is scanned; keys with the prefix in the other caches stay.
        named(NODE).invalidateStartsWithKey(prefix);
    }

    /** A template model that is built once and not changed afterwards. */
    public static <T> T getImmutableTemplateModelOn(String key, ILoader<?> loader) {
        return named(IMMUTABLE_TEMPLATE_MODEL).getOrLoad(key, loader);
    }

    /** Drops the key from the template model caches and the common cache. */
    public static void invalidateTemplateModel(String key) {
        // All three must drop the key, or a reader of any one of them would keep serving the old
        // model.
        named(IMMUTABLE_TEMPLATE_MODEL).invalidateByKey(key);
        named(TEMPLATE_MODEL).invalidateByKey(key);
        getCommonCache().invalidateByKey(key);
    }

    /** The key prefix of values that depend on a dimension's members: model number # entity. */
    public static String packAboutDimCacheKey(String modelNum, String entity) {
        // Model M1 and entity E give "M1#E", the same start as MemberReader's tree keys of
        // model#entity#dimension.
        return modelNum + "#" + entity;
    }

    /** A cache kept in this process's memory. */
    static final class LocalCache implements ICache {

        /**
         * ConcurrentHashMap rejects null keys and values, which is why the methods below test for
         * null first.
         */
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        @Override
        public Object getIfPresent(String key) {
            // A null key reads as a miss instead of throwing.
            return key == null ? null : values.get(key);
        }

        @Override
        public void put(String key, Object value) {
            // Storing null is taken as removal, because the map cannot hold null.
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getOrLoad(String key, ILoader<?> loader) {
            // Not atomic: two threads missing at once may both run the loader; putIfAbsent keeps
            // the first value stored and both return that one. A null load is returned but not
            // stored, so the next call loads again.
            Object value = values.get(key);
            if (value == null) {
                value = loader.load();
                if (value != null) {
                    Object before = values.putIfAbsent(key, value);
                    if (before != null) {
                        value = before;
                    }
                }
            }
            return (T) value;
        }

        @Override
        public void replaceCache(String key, Object value) {
            put(key, value);
        }

        @Override
        public void replaceCache(String key, Object value, boolean notify) {
            // one process: there are no other nodes to tell
            put(key, value);
        }

        @Override
        public void invalidateByKey(String key) {
            if (key != null) {
                values.remove(key);
            }
        }

        @Override
        public void invalidateByKeys(String[] keys) {
            for (String key : keys) {
                invalidateByKey(key);
            }
        }

        @Override
        public void invalidateStartsWithKey(String prefix) {
            if (prefix != null) {
                // removeIf on the key view removes the entries from the map itself; keys added
                // while it runs may or may not be removed.
                values.keySet().removeIf(k -> k.startsWith(prefix));
            }
        }

        @Override
        public void invalidateAll() {
            values.clear();
        }
    }
}
