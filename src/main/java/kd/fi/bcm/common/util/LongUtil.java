package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Conversions of ids (numbers, numeric strings, ...) to long.
 */
public class LongUtil {

    private LongUtil() {
    }

    /**
     * The value as a Long: 0 for null or a blank string; a number's long value; else the text
     * parsed (an invalid text throws NumberFormatException).
     */
    public static Long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : Long.valueOf(text);
    }

    /** The value (a data object: its id) as a Long, or null when it is null or no valid long. */
    public static Long toLong2(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return null;
        }
        try {
            String text = value.toString().trim();
            return value instanceof Number ? ((Number) value).longValue() : text.isEmpty() ? null : Long.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The value as a long, 0 when it is null or no valid long. */
    public static long toLongNoThrow(Object value) {
        Long result = toLong2(value);
        return result == null ? 0L : result;
    }

    /** Whether the value is a valid id: a long other than 0. */
    public static boolean isvalidLong(Object value) {
        Long result = toLong2(value);
        return result != null && result != 0L;
    }

    /** The values as Longs (see {@link #toLong(Object)}). */
    public static List<Long> toLongList(Collection<?> values) {
        List<Long> result = new ArrayList<>(values == null ? 0 : values.size());
        if (values != null) {
            values.forEach(v -> result.add(toLong(v)));
        }
        return result;
    }
}
