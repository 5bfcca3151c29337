/*
 * Converts between report date text, Date values and the OA day numbers of spreadsheet cells.
 * parseStrDate reads OA text first, then UTC timestamps through parseUTC, then tries each pattern
 * in order with a strict format; parseStrDateTryAll adds a plain day number on top. OA values are
 * read and written in the default time zone, so a cell shows the same day and time as the local
 * clock. Every call creates its own SimpleDateFormat, so no formatter is shared between threads.
 */
package kd.fi.bcm.spread.common.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Dates of reports: parsing and formatting, whole-day comparison and the OLE automation dates
 * ("/OADate(n)/", days since 1899-12-30) that spreadsheet cells carry.
 */
public class DateTimeUtils {

    private static final String DATE = "yyyy-MM-dd";
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String UTC = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String OA_PREFIX = "/OADate(";
    private static final String OA_SUFFIX = ")/";
    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;
    /** 1899-12-30 00:00 UTC, day zero of OA dates. */
    private static final long OA_EPOCH = -2209161600000L;
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
            "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMdd", "yyyy.MM.dd", "yyyy年MM月dd日"};

    public static String format(Date date) {
        return format(date, DATE_TIME);
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss", or "yyyy-MM-dd" when the text has no time.
     */
    public static Date parseDate(String value) throws ParseException {
        String v = value.trim();
        // "2024-01-31" is exactly 10 characters, so any longer text must carry the full time;
        // "2024-01-31 10:00" therefore fails rather than being read without the time.
        return strict(v.length() > 10 ? DATE_TIME : DATE).parse(v);
    }

    public static Date parseDate(String value, String pattern) throws ParseException {
        return strict(pattern).parse(value.trim());
    }

    /**
     * Parses a date in any of the usual patterns, or an OA date.
     */
    public static Date parseStrDate(String value) throws ParseException {
        if (value == null) {
            throw new ParseException("null", 0);
        }
        String v = value.trim();
        if (v.startsWith(OA_PREFIX)) {
            return fromOADate(v);
        }
        // Any "T" counts as a UTC timestamp here, and the text is rewritten to local "yyyy-MM-dd
        // HH:mm:ss" before the patterns are tried.
        if (v.contains("T")) {
            v = parseUTC(v);
        }
        // DateFormat.parse ignores text after a match, so longer patterns come first; otherwise
        // "yyyy-MM-dd" would read "2024-01-31 10:00:00" and drop the time.
        for (String p : PATTERNS) {
            try {
                return strict(p).parse(v);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new ParseException(value, 0);
    }

    /**
     * Like {@link #parseStrDate}, also reading a plain OA day number and UTC timestamps.
     */
    public static Date parseStrDateTryAll(String value) throws ParseException {
        try {
            return parseStrDate(value);
        } catch (ParseException e) {
            try {
                // A number that no pattern reads is taken as OA days: 45322.5 gives noon of
                // 2024-01-31 in local time.
                return oaToDate(new BigDecimal(value.trim()).doubleValue());
            } catch (NumberFormatException ne) {
                throw e;
            }
        }
    }

    /**
     * A UTC timestamp such as "2024-01-31T16:00:00.000Z" turned into the local
     * "yyyy-MM-dd HH:mm:ss" text; other text is returned as it is.
     */
    public static String parseUTC(String value) {
        if (value == null || !value.contains("T")) {
            return value;
        }
        String v = value.trim();
        // The millisecond pattern is used when the text has a dot, so both "...16:00:00.000Z" and
        // "...16:00:00Z" parse; in UTC+8, "2024-01-31T16:00:00.000Z" becomes "2024-02-01
        // 00:00:00".
        SimpleDateFormat utc = new SimpleDateFormat(v.contains(".") ? UTC : "yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format(utc.parse(v), DATE_TIME);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a UTC date: " + value, e);
        }
    }

    /**
     * An OA date cell value ("/OADate(n)/") as a UTC timestamp; other text is returned as it is.
     */
    public static String formatDateToUTC(String value) {
        if (value == null || !value.startsWith(OA_PREFIX)) {
            return value;
        }
        SimpleDateFormat utc = new SimpleDateFormat(UTC);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utc.format(fromOADate(value));
    }

    /**
     * The OA date text of a date value, or null when the value is no date. A null pattern tries
     * the usual patterns.
     */
    public static String getOADateStr(String value, String pattern) {
        if (value == null) {
            return null;
        }
        if (value.startsWith(OA_PREFIX)) {
            return value;
        }
        try {
            Date date = pattern == null ? parseStrDate(value) : parseDate(value, pattern);
            return convertToOADate(date);
        } catch (ParseException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The date as the OA date text of a cell, such as "/OADate(45322)/" for 2024-01-31 (local
     * midnight).
     */
    public static String convertToOADate(Date date) {
        if (date == null) {
            return null;
        }
        // The local offset is added so the day number counts local wall-clock time: in UTC+8,
        // local midnight of 2024-01-31 is 16:00 UTC the day before, and adding 8 hours makes it
        // exactly 45322 days.
        long local = date.getTime() + TimeZone.getDefault().getOffset(date.getTime());
        // Ten decimal places keep the time of day as a fraction (noon is .5); stripTrailingZeros
        // and toPlainString print whole days with no decimal point or exponent, so 45320 stays
        // "45320".
        BigDecimal days = BigDecimal.valueOf(local - OA_EPOCH).divide(BigDecimal.valueOf(MILLIS_PER_DAY), 10,
                BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
        return OA_PREFIX + days.toPlainString() + OA_SUFFIX;
    }

    /**
     * A filter value of a business rule on a date field as a date: dates stay, text is parsed.
     */
    public static Object trans2DateFilter4BizRule(Object value) {
        if (value == null || value instanceof Date) {
            return value;
        }
        try {
            return parseStrDateTryAll(value.toString());
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + value, e);
        }
    }

    /** The date at midnight; null for null. */
    public static Date truncateDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** The date moved by the days, time of day kept. */
    public static Date getDayAround(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar carries over months and years: January 31 plus one day is February 1.
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** The day before the date's day, at midnight. */
    public static Date getDayBefore(Date date) {
        // Truncating first makes the result midnight even when the date has a time.
        return getDayAround(truncateDate(date), -1);
    }

    /** Now less the minutes. */
    public static Date getBeforeMinutes(int minutes) {
        // The long factors keep the product from overflowing int for large minute counts.
        return new Date(System.currentTimeMillis() - minutes * 60L * 1000L);
    }

    /** Whether the day of a is after the day of b. */
    public static boolean dayAfter(Date a, Date b) {
        return truncateDate(a).after(truncateDate(b));
    }

    /** Whether the day of a is before the day of b. */
    public static boolean dayBefore(Date a, Date b) {
        return truncateDate(a).before(truncateDate(b));
    }

    public static boolean dayEquals(Date a, Date b) {
        return truncateDate(a).equals(truncateDate(b));
    }

    private static SimpleDateFormat strict(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        // Non-lenient parsing rejects values such as "2024-02-30" instead of rolling them into
        // March.
        f.setLenient(false);
        return f;
    }

    private static Date fromOADate(String value) {
        // The number lies between the prefix and ")/"; when that suffix is missing, only one
        // closing character is dropped, so "/OADate(45322)" also reads 45322.
        String n = value.substring(OA_PREFIX.length(), value.length() - (value.endsWith(OA_SUFFIX) ? OA_SUFFIX.length() : 1));
        return oaToDate(Double.parseDouble(n));
    }

    /** OA days, read as local time. */
    private static Date oaToDate(double days) {
        long utc = OA_EPOCH + Math.round(days * MILLIS_PER_DAY);
        // Subtracting the local offset undoes the addition in convertToOADate, so the day number
        // reads as local wall-clock time.
        return new Date(utc - TimeZone.getDefault().getOffset(utc));
    }
}
