/*
 * Stand-in for the platform's value converter.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;

public class ObjectConverter {

    /**
     * The value converted to the type (numbers, booleans, "1"/"true" texts, strings); null stays
     * null. A value that can't be converted throws when throwOnError, else gives null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type, boolean throwOnError) {
        if (value == null || type.isInstance(value)) {
            return (T) value;
        }
        try {
            String s = value.toString().trim();
            Object r;
            if (type == Boolean.class) {
                r = value instanceof Number ? ((Number) value).intValue() != 0
                        : "1".equals(s) || "true".equalsIgnoreCase(s);
            } else if (type == Long.class) {
                r = value instanceof Number ? ((Number) value).longValue() : new BigDecimal(s).longValue();
            } else if (type == Integer.class) {
                r = value instanceof Number ? ((Number) value).intValue() : new BigDecimal(s).intValue();
            } else if (type == BigDecimal.class) {
                r = new BigDecimal(s);
            } else if (type == String.class) {
                r = value.toString();
            } else {
                throw new ClassCastException(value.getClass().getName() + " to " + type.getName());
            }
            return (T) r;
        } catch (RuntimeException e) {
            if (throwOnError) {
                throw e;
            }
            return null;
        }
    }
}
