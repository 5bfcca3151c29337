/*
 * Keeps values in one static ConcurrentHashMap for the whole JVM, each wrapped with an expiry time
 * in milliseconds, and removes expired entries lazily when get reads them. The template dispense
 * and measure helpers only add a key prefix and the model number before calling the shared put,
 * get and remove.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 应用级缓存：按键存放值（可带过期秒数），以及模板分配、度量的缓存。
 */
public class AppCacheServiceHelper {

    private static final String TEMPLATE_DISPENSE = "TemplateDispenseCache_";
    private static final String TEMPLATE_DISPENSE_PART = "TemplateDispenseCacheByPart_";
    private static final String MEASURES = "CubeMeasures_";

    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();

    private AppCacheServiceHelper() {
    }

    private static final class Entry {
        private final Object value;
        /**
         * Long.MAX_VALUE for entries put without a timeout, so they never expire.
         */
        private final long expireAt;

        private Entry(Object value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }
    }

    public static void put(String key, Object value) {
        CACHE.put(key, new Entry(value, Long.MAX_VALUE));
    }

    public static void put(String key, Object value, int timeoutSeconds) {
        // The long factor keeps the product from overflowing int: 3,000,000 seconds is
        // 3,000,000,000 ms, above the int maximum. A timeout of 0 still returns the value within
        // the same millisecond, because get drops only entries whose time is strictly past.
        CACHE.put(key, new Entry(value, System.currentTimeMillis() + timeoutSeconds * 1000L));
    }

    public static Object get(String key) {
        Entry entry = CACHE.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.expireAt < System.currentTimeMillis()) {
            // The two-argument remove drops only this entry, so a value put again under the key in
            // the meantime survives.
            CACHE.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    public static <T> T get(String key, Class<T> clazz) {
        // A value of another type throws ClassCastException; null passes through.
        return clazz.cast(get(key));
    }

    public static void remove(String key) {
        CACHE.remove(key);
    }

    public static void clear() {
        CACHE.clear();
    }

    public static String getTemplateDispenseCache(String modelNum) {
        return get(TEMPLATE_DISPENSE + modelNum, String.class);
    }

    public static void cacheTemplateDispenseCache(String modelNum, String serial) {
        put(TEMPLATE_DISPENSE + modelNum, serial);
    }

    public static String getTemplateDispenseCacheByPart(String modelNum) {
        return get(TEMPLATE_DISPENSE_PART + modelNum, String.class);
    }

    public static void cacheTemplateDispenseCacheByPart(String modelNum, String serial) {
        put(TEMPLATE_DISPENSE_PART + modelNum, serial);
    }

    public static void removeTemplateDispenseCache(String modelNum) {
        remove(TEMPLATE_DISPENSE + modelNum);
        remove(TEMPLATE_DISPENSE_PART + modelNum);
    }

    /**
     * 体系（cube）的度量，未缓存时从多维库读取
     */
    @SuppressWarnings("unchecked")
    public static Set<String> getCacheMeasures(String modelNum) {
        Set<String> measures = (Set<String>) get(MEASURES + modelNum);
        if (measures == null) {
            // Two callers that miss at the same time may both load; the later put wins, and the
            // result is kept without expiry.
            measures = OlapServiceHelper.getCubeMeasures(modelNum);
            put(MEASURES + modelNum, measures);
        }
        return measures;
    }

    public static void clearMeasureCache(String cube) {
        remove(MEASURES + cube);
    }
}
