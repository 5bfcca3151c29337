/*
 * Stand-in for the id helper of the platform's EPM base module (kd.epm.epbs): an id is set when
 * it is neither null nor 0.
 */
package kd.epm.epbs.common.util;

public class IDUtils {

    public static boolean isNull(Long id) {
        return id == null || id == 0L;
    }

    public static boolean isNotNull(Long id) {
        return !isNull(id);
    }

    /** The id as a long: null or blank gives 0, a number or numeric text its value. */
    public static long toLong2(Object id) {
        if (id == null) {
            return 0L;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        String text = id.toString().trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }
}
