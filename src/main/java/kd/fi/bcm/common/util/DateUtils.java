package kd.fi.bcm.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Dates.
 */
public class DateUtils {

    private DateUtils() {
    }

    /** Now, as a calendar. */
    public static Calendar getCurrentData() {
        return Calendar.getInstance();
    }

    /** The date the months later (earlier when negative). */
    public static Date getNextMonth(Date date, int months) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MONTH, months);
        return cal.getTime();
    }

    /** Whether both dates fall on the same day. */
    public static boolean isSameDay(Date a, Date b) {
        if (a == null || b == null) {
            return false;
        }
        return org.apache.commons.lang3.time.DateUtils.isSameDay(a, b);
    }
}
