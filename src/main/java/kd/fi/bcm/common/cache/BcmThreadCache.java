/*
 * Memoizes values per thread through kd.bos.cache.ThreadCache: a key is built from a fixed prefix
 * and the given parts, and on a miss the loader runs and its result is stored under that key. The
 * member lookups wrap MemberReader the same way, so repeated calls in one thread skip even the
 * dimension member cache.
 */
package kd.fi.bcm.common.cache;

import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.common.PresetConstant;

/**
 * Values cached for the current thread (kd.bos.cache.ThreadCache) under keys made of several
 * parts, and the member lookups of {@link MemberReader} cached the same way.
 */
public class BcmThreadCache {

    private static final String PREFIX = "BcmThreadCache";

    private BcmThreadCache() {
    }

    /**
     * Joins the parts with '#' after the prefix, a null part as "null": key("findNodeById", "M1",
     * "D", 5L) gives "BcmThreadCache#findNodeById#M1#D#5".
     */
    private static String key(Object... parts) {
        StringBuilder sb = new StringBuilder(PREFIX);
        for (Object part : parts) {
            sb.append('#').append(part);
        }
        return sb.toString();
    }

    /** The type of the result is the caller's: the value the loader gave for the key. */
    @SuppressWarnings("unchecked")
    private static <T> T load(String key, Supplier<?> loader) {
        // A hit is decided by exists rather than by the stored value, so the loader runs only when
        // the key is absent.
        if (ThreadCache.exists(key)) {
            return ThreadCache.get(key);
        }
        Object value = loader.get();
        ThreadCache.put(key, value);
        return (T) value;
    }

    /**
     * The overloads differ only in how many parts form the key; the caller's method is not part of
     * it, so two callers passing the same parts share one value.
     */
    public static <T> T get(Object k1, Supplier<?> loader) {
        return load(key(k1), loader);
    }

    public static <T> T get(Object k1, Object k2, Supplier<?> loader) {
        return load(key(k1, k2), loader);
    }

    public static <T> T get(Object k1, Object k2, Object k3, Supplier<?> loader) {
        return load(key(k1, k2, k3), loader);
    }

    public static <T> T get(Object k1, Object k2, Object k3, Object k4, Supplier<?> loader) {
        return load(key(k1, k2, k3, k4), loader);
    }

    public static <T> T get(Object k1, Object k2, Object k3, Object k4, Object k5, Supplier<?> loader) {
        return load(key(k1, k2, k3, k4, k5), loader);
    }

    /**
     * The member of the dimension with the number (an entity also by its "parent_child" number), or
     * IDNumberTreeNode.NotFoundTreeNode.
     */
    public static IDNumberTreeNode findMemberByNum(String modelNum, String dimNum, String number) {
        // The key starts with "findMemberByNum", keeping it apart from findNodeById keys with the
        // same other parts.
        return load(key("findMemberByNum", modelNum, dimNum, number), () -> PresetConstant.ENTITY_DIM.equals(dimNum)
                ? MemberReader.findEntityMemberByNum(modelNum, number) : MemberReader.findMemberByNumber(modelNum, dimNum, number));
    }

    /** The member of the dimension with the id, or IDNumberTreeNode.NotFoundTreeNode. */
    public static IDNumberTreeNode findNodeById(String modelNum, String dimNum, Long id) {
        return load(key("findNodeById", modelNum, dimNum, id), () -> MemberReader.findNodeById(modelNum, dimNum, id));
    }
}
