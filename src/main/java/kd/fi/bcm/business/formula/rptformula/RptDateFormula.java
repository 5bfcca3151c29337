/*
 * A static helper that cannot be instantiated. getLastDay turns the 0-based month into YearMonth's
 * 1-based month, so month 1 of a leap year gives 29, and month 12 returns the passed day
 * unchanged.
 */
package kd.fi.bcm.business.formula.rptformula;

import java.time.YearMonth;

/**
 * Date helpers of the report information formulas.
 */
public class RptDateFormula {

    private RptDateFormula() {
    }

    /**
     * The last day of a month, the month counted from 0 (January). A month outside 0..11 leaves
     * the given day.
     */
    public static Integer getLastDay(int year, int month, int day) {
        if (month < 0 || month > 11) {
            return day;
        }
        return YearMonth.of(year, month + 1).lengthOfMonth();
    }
}
