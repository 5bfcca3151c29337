/*
 * Compares two objects without failing on null.
 */
package kd.fi.bcm.fel.common;

/**
 * Null-safe object helpers.
 */
public class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean equals(Object o1, Object o2) {
        // The identity check makes two nulls equal. One null against a value is unequal; otherwise
        // o1.equals decides.
        if (o1 == o2) {
            return true;
        }
        if (o1 == null || o2 == null) {
            return false;
        }
        return o1.equals(o2);
    }
}
