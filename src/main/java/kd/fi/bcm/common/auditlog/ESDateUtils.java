/*
 * Converts dates to and from the millisecond UTC text of the search index with one pattern and
 * zone, so a formatted date parses back to the same instant; null, empty, "null" or unreadable
 * text parses to null.
 */
package kd.fi.bcm.common.auditlog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Dates in the UTC text form of the search index (2023-05-01T08:30:00.000Z).
 */
public class ESDateUtils {

    private static final String UTC_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private ESDateUtils() {
    }

    /**
     * A new formatter on every call, because SimpleDateFormat keeps mutable state and is not
     * thread-safe, so no instance is shared between threads.
     */
    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat(UTC_PATTERN);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String formatUTCDateFormat(Date date) {
        return date == null ? null : format().format(date);
    }

    /** The date of a UTC text; null for none or an unreadable text. */
    public static Date parseUTCDate(String text) {
        if (text == null || text.isEmpty() || "null".equals(text)) {
            return null;
        }
        try {
            return format().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
