/*
 * Converts raw result-set values to String, Date, BigDecimal or int. Null maps to null, or to 0
 * for int, and blank text does the same for the date, number and int conversions.
 */
package kd.fi.bcm.business.sql.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;

import kd.fi.bcm.spread.common.util.DateTimeUtils;

/**
 * 结果集取值的类型转换
 */
public class TypeConversionUtils {

    private TypeConversionUtils() {
    }

    public static String objToString(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof BigDecimal) {
            // toPlainString avoids exponent notation, e.g. 1E+3 gives 1000.
            return ((BigDecimal) obj).toPlainString();
        }
        if (obj instanceof Date) {
            return DateTimeUtils.format((Date) obj);
        }
        return obj.toString();
    }

    public static Date objToDate(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Date) {
            return (Date) obj;
        }
        // Any value that is not a Date is parsed from its trimmed text; blank text yields null.
        String s = obj.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        // "/OADate(n)/" and UTC timestamps become local date-time text first
        s = DateTimeUtils.parseUTC(DateTimeUtils.formatDateToUTC(s));
        try {
            return DateTimeUtils.parseStrDateTryAll(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + obj, e);
        }
    }

    public static BigDecimal objToBigDecimal(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof BigDecimal) {
            return (BigDecimal) obj;
        }
        if (obj instanceof Number) {
            // Built from the text form, so a double keeps its short decimal text, e.g. 0.1 gives
            // 0.1 rather than its binary expansion.
            return new BigDecimal(obj.toString());
        }
        String s = obj.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static int objToInt(Object obj) {
        if (obj == null) {
            return 0;
        }
        if (obj instanceof Number) {
            // intValue drops any fraction.
            return ((Number) obj).intValue();
        }
        String s = obj.toString().trim();
        // Text goes through BigDecimal, so "12.9" gives 12 and blank text gives 0; non-numeric
        // text throws NumberFormatException.
        return s.isEmpty() ? 0 : new BigDecimal(s).intValue();
    }
}
