// Stand-in for the platform's per-thread cache: values live in a map bound to the current thread.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class ThreadCache {

    private static final ThreadLocal<Map<Object, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    private ThreadCache() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object key) {
        return (T) CACHE.get().get(key);
    }

    /** The cached value; on a miss the loader's value, which is cached too (null included). */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object key, CacheLoader<?> loader) {
        Map<Object, Object> map = CACHE.get();
        if (map.containsKey(key)) {
            return (T) map.get(key);
        }
        Object value = loader.load();
        map.put(key, value);
        return (T) value;
    }

    public static void put(Object key, Object value) {
        CACHE.get().put(key, value);
    }

    public static void remove(Object key) {
        CACHE.get().remove(key);
    }

    public static boolean exists(Object key) {
        return CACHE.get().containsKey(key);
    }

    /** Drops every value of the current thread, as at the end of a request or pooled task. */
    public static void clear() {
        CACHE.remove();
    }
}
