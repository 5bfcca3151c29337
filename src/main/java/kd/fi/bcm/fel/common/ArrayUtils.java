/*
 * Array helpers; null and zero length both count as empty.
 */
package kd.fi.bcm.fel.common;

/**
 * Array checks used beside the expression engine.
 */
public class ArrayUtils {

    private ArrayUtils() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
