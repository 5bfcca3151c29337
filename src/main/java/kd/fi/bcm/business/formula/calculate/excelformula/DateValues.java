/*
 * Converts one value to a LocalDate, trying the types in order: a Date at the system's default
 * zone, a LocalDate as it is, a Number as a day count, and then text.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

import kd.fi.bcm.fel.exception.EvalException;

/**
 * Reads dates: Date values, text such as 2020-03-31, 2020/3/31 or 20200331, and spreadsheet day
 * numbers (1 is 1900-01-01).
 */
final class DateValues {

    private static final DateTimeFormatter[] FORMATS = {
            DateTimeFormatter.ofPattern("yyyy-M-d"), DateTimeFormatter.ofPattern("yyyy/M/d"),
            DateTimeFormatter.ofPattern("yyyyMMdd"), DateTimeFormatter.ofPattern("yyyy.M.d")};

    private DateValues() {
    }

    static LocalDate toDate(Object v) {
        if (v instanceof Date) {
            return ((Date) v).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        }
        if (v instanceof LocalDate) {
            return (LocalDate) v;
        }
        if (v instanceof Number) {
            // Fractional days are cut off by longValue, so 45000.75 counts as day 45000.
            return LocalDate.of(1899, 12, 30).plusDays(((Number) v).longValue());
        }
        String text = v == null ? "" : v.toString().trim();
        // Anything after the first space, such as a time, is dropped before parsing.
        int space = text.indexOf(' ');
        if (space > 0) {
            text = text.substring(0, space);
        }
        // Patterns are tried in order; "20200331" fails the first two and parses with yyyyMMdd as
        // 2020-03-31.
        for (DateTimeFormatter fmt : FORMATS) {
            try {
                return LocalDate.parse(text, fmt);
            } catch (DateTimeParseException e) {
                // the next pattern may fit
            }
        }
        // Digit text of at most six digits that matched no pattern is read as a day count; null
        // ends up here and fails with an EvalException.
        if (text.matches("\\d{1,6}")) {
            return LocalDate.of(1899, 12, 30).plusDays(Long.parseLong(text));
        }
        throw new EvalException(String.format("\"%s\" is not a date.", text));
    }
}
