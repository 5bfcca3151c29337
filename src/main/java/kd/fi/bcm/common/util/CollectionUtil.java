/*
 * Emptiness tests that count null as empty for collections, maps and arrays, so callers need no
 * separate null check.
 */
package kd.fi.bcm.common.util;

import java.util.Collection;
import java.util.Map;

/**
 * Emptiness checks that accept null.
 */
public class CollectionUtil {

    private CollectionUtil() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * Negates isEmpty, so null gives false; only collections have this form.
     */
    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
