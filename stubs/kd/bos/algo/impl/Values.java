// Stand-in for the platform's data set: conversions and ordering of cell values.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.Collator;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

final class Values {

    private Values() {
    }

    static String toStr(Object v) {
        return v == null ? null : v.toString();
    }

    static Long toLong(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s).longValue();
    }

    static Integer toInteger(Object v) {
        Long l = toLong(v);
        return l == null ? null : l.intValue();
    }

    static BigDecimal toBigDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    static Boolean toBoolean(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) v);
        }
        if (v instanceof LocalDate) {
            return java.sql.Date.valueOf((LocalDate) v);
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        throw new IllegalArgumentException("Not a date: " + v);
    }

    /** A key under which equal numbers of different classes meet. */
    static Object key(Object v) {
        if (v instanceof Number) {
            BigDecimal d = toBigDecimal(v);
            return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
        }
        return v;
    }

    /** Nulls first, numbers by value, texts by code point or by the given collator. */
    static Comparator<Object> comparator(Collator collator) {
        return (a, b) -> {
            if (a == null || b == null) {
                return a == null ? (b == null ? 0 : -1) : 1;
            }
            if (a instanceof Number && b instanceof Number) {
                return toBigDecimal(a).compareTo(toBigDecimal(b));
            }
            if (a instanceof Date && b instanceof Date) {
                return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
            }
            if (a instanceof String && b instanceof String && collator != null) {
                return collator.compare(a, b);
            }
            if (a.getClass() == b.getClass() && a instanceof Comparable) {
                @SuppressWarnings("unchecked")
                Comparable<Object> c = (Comparable<Object>) a;
                return c.compareTo(b);
            }
            return a.toString().compareTo(b.toString());
        };
    }

    static Collator collator(String name) {
        String[] parts = name.split("[_-]");
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1].toUpperCase(Locale.ENGLISH)) : new Locale(parts[0]);
        return Collator.getInstance(locale);
    }
}
