/*
 * Guard checks that reject a null value, a null or whitespace-only string, or a null or empty
 * collection, and return silently otherwise.
 */
package kd.fi.bcm.common.util;

import java.util.Collection;

/**
 * Checks of method arguments, which throw IllegalArgumentException.
 */
public class ParamCheck {

    private ParamCheck() {
    }

    public static void checkNotNull(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("argument is null");
        }
    }

    public static void checkNotBlank(String value) {
        // trim makes a string of only spaces count as blank.
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("argument is blank");
        }
    }

    public static void checkNotEmpty(Collection<?> values) {
        if (values == null || values.isEmpty()) {
            throw new IllegalArgumentException("argument is empty");
        }
    }
}
