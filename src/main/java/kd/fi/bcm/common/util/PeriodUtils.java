/*
 * Resolves the year and period members of a model: their order, the one before, offsets across
 * years, and the dates they cover. Member lookups go through MemberReader. periodsOfKind orders
 * the period tree and filters it to one kind, and getLastPeriod, getLastPeriodIncludeYear,
 * isFirstPeriod and getPeriodByOffset all index into that list. The date methods read the model's
 * beginperiod and beginyearofmonth through getModelFilter, map each fiscal month to its calendar
 * year with getRealYear, and clamp days to the month with getRealDay or getDate.
 */
package kd.fi.bcm.common.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FyEnum;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;

/**
 * Years and periods of a model: the dates they cover, and the relative members (CurrentYear,
 * LastYear, CurrentPeriod, LastPeriod) turned into specific ones.
 * <p>
 * A year is numbered FY + its year (FY2023). A period is numbered by its kind and its place, such
 * as M_M01 (month), Q_Q1 (quarter); an adjustment period (isadjust) such as M_M5T or M_M13 is
 * counted only where asked. The periods of a kind follow one another in tree order. A period
 * runs from its effmonth/effday to its expmonth/expday. A model's fiscal year starts at month
 * beginperiod; with beginyearofmonth 1 (FyEnum.PRE) FY2023 starts in 2022, else in 2023.
 */
public class PeriodUtils {

    /**
     * Group 1 is the letters before the underscore and group 2 the trailing digits, so M_M01 gives
     * M and 01. A number ending in a letter, such as M_M5T, does not match.
     */
    private static final Pattern STANDARD_PERIOD = Pattern.compile("^([A-Za-z]+)_[A-Za-z]*(\\d+)$");
    /**
     * Takes everything before the first digit as the kind: M_M01, M_M12 and M_M5T all give M_M,
     * and Q_Q1 gives Q_Q.
     */
    private static final Pattern PERIOD_KIND = Pattern.compile("^(\\D+)\\d");
    private static final String YEAR_PREFIX = "FY";

    private PeriodUtils() {
    }

    // ------------------------------------------------------------------ period numbers

    /** Whether the period is numbered kind_place, such as M_M01 or Q_Q1. */
    public static boolean isStandardPeriod(String period) {
        return period != null && STANDARD_PERIOD.matcher(period).matches();
    }

    /** The place of a standard period: 1 for M_M01. */
    public static Integer trans2IntPeriod(String period) {
        Matcher m = STANDARD_PERIOD.matcher(period);
        if (!m.matches()) {
            throw new IllegalArgumentException("not a standard period: " + period);
        }
        // Integer.valueOf drops leading zeros, so M_M01 gives 1 and M_M12 gives 12.
        return Integer.valueOf(m.group(2));
    }

    /** The kind of a standard period: M for M_M01, Q for Q_Q1. */
    public static String getPeriodType(String period) {
        Matcher m = STANDARD_PERIOD.matcher(period);
        if (!m.matches()) {
            throw new IllegalArgumentException("not a standard period: " + period);
        }
        return m.group(1);
    }

    private static String kindOf(String period) {
        Matcher m = PERIOD_KIND.matcher(period);
        // A number with no digit is its own kind, so it only matches itself.
        return m.find() ? m.group(1) : period;
    }

    private static boolean isAdjust(IDNumberTreeNode node) {
        Object value = node.getProperty("isadjust");
        // The flag counts as set when its text is true (in any case) or 1; a missing property
        // counts as not adjusting.
        return value != null && (Boolean.parseBoolean(value.toString()) || "1".equals(value.toString()));
    }

    /** The periods of the kind of the given one in tree order; adjustment periods only with includeAdjust. */
    private static List<String> periodsOfKind(String modelNum, String period, boolean includeAdjust) {
        List<String> result = new ArrayList<>();
        String kind = kindOf(period);
        List<IDNumberTreeNode> ordered = new ArrayList<>();
        // Each root is followed by getAllChildren of it, which fixes the tree order that first and
        // last periods depend on.
        for (IDNumberTreeNode node : MemberReader.getAllNodeByDimNum(PresetConstant.PERIOD_DIM, modelNum)) {
            if (node.getParent() == null) {
                ordered.add(node);
                ordered.addAll(node.getAllChildren());
            }
        }
        for (IDNumberTreeNode node : ordered) {
            String number = node.getNumber();
            // The given period always stays in the list, even when it is itself an adjustment
            // period, so indexOf finds it whenever it is a node of the tree. Other numbers need a
            // digit, the same kind and, without includeAdjust, no isadjust flag. For M_M03, with
            // months M_M01 to M_M12 and an adjusting M_M13, the list is M_M01 to M_M12.
            if (number.equals(period) || (PERIOD_KIND.matcher(number).find() && kind.equals(kindOf(number))
                    && (includeAdjust || !isAdjust(node)))) {
                result.add(number);
            }
        }
        return result;
    }

    private static int yearOf(String yearNum) {
        // Cuts the FY prefix and parses the rest, so FY2023 gives 2023; a number without digits
        // after FY throws NumberFormatException.
        return Integer.parseInt(yearNum.substring(YEAR_PREFIX.length()));
    }

    /** Whether the period comes first among the periods of its kind. */
    public static boolean isFirstPeriod(String modelNum, String period) {
        List<String> periods = periodsOfKind(modelNum, period, false);
        // Adjustment periods other than the given one are left out of the count; an empty list
        // gives false.
        return !periods.isEmpty() && periods.get(0).equals(period);
    }

    /** The period before the given one in the same year, empty for the first. */
    public static Optional<String> getLastPeriod(String modelNum, String period, boolean includeAdjust) {
        List<String> periods = periodsOfKind(modelNum, period, includeAdjust);
        int index = periods.indexOf(period);
        // Index 0 (the first period) and -1 (a period not in the tree) both give empty, since this
        // overload does not cross into the year before: M_M03 gives M_M02, and M_M01 gives
        // nothing.
        return index > 0 ? Optional.of(periods.get(index - 1)) : Optional.empty();
    }

    /** The period before the given one; for the first, the last period of the year before. */
    public static Optional<String> getLastPeriod(String modelNum, String yearNum, String period, boolean includeAdjust) {
        return Optional.ofNullable(getLastPeriodIncludeYear(modelNum, yearNum, period, includeAdjust)[1]);
    }

    /**
     * The year and period before the given ones: the period before in the same year, or for the
     * first period the last period of the year before. The period is null when it is unknown, the
     * year when the model has no year before.
     */
    public static String[] getLastPeriodIncludeYear(String modelNum, String yearNum, String period, boolean includeAdjust) {
        List<String> periods = periodsOfKind(modelNum, period, includeAdjust);
        int index = periods.indexOf(period);
        // -1 means the period is not a node of the tree, so the year is kept and the period is
        // null.
        if (index < 0) {
            return new String[]{yearNum, null};
        }
        if (index > 0) {
            return new String[]{yearNum, periods.get(index - 1)};
        }
        // The first period wraps to the last of the list in the year before. FY2023 M_M01 gives
        // FY2022 and M_M12, or M_M13 when includeAdjust keeps an adjustment period at the end. The
        // year is null when FY2022 is not a member.
        return new String[]{getLastYear(modelNum, yearNum).orElse(null), periods.get(periods.size() - 1)};
    }

    /** The year before the given one, when the model has it. */
    public static Optional<String> getLastYear(String modelNum, String yearNum) {
        if (yearNum == null || !yearNum.startsWith(YEAR_PREFIX)) {
            return Optional.empty();
        }
        // FY2023 becomes FY2022, which is returned only when it exists in the FY dimension.
        String lastYear = YEAR_PREFIX + (yearOf(yearNum) - 1);
        return MemberReader.isExistMember(modelNum, PresetConstant.FY_DIM, lastYear) ? Optional.of(lastYear) : Optional.empty();
    }

    /** CurrentYear or LastYear as the specific year; empty for other members. */
    public static Optional<String> trans2SpecificFy(String modelNum, String currentYear, String member) {
        if ("CurrentYear".equals(member)) {
            return Optional.ofNullable(currentYear);
        }
        if ("LastYear".equals(member)) {
            return getLastYear(modelNum, currentYear);
        }
        return Optional.empty();
    }

    /** CurrentPeriod or LastPeriod (in the same year) as the specific period; other members as they are. */
    public static Optional<String> trans2SpecificPeriod(String modelNum, String currentPeriod, String member, boolean includeAdjust) {
        if ("CurrentPeriod".equals(member)) {
            return Optional.ofNullable(currentPeriod);
        }
        if ("LastPeriod".equals(member)) {
            return getLastPeriod(modelNum, currentPeriod, includeAdjust);
        }
        // Any other member, such as an already specific M_M05, passes through; only a null member
        // gives empty.
        return Optional.ofNullable(member);
    }

    /**
     * The year and period that a report cell names: CurrentPeriod is the current period, and
     * LastPeriod the one before it (the last of the year before for the first period), except in
     * a budget scenario, which counts by year and keeps LastPeriod as it is.
     */
    public static Pair<String, String> trans2SpecificPeriodForReport(String modelNum, String scenario, String currentPeriod,
                                                                     String yearNum, String period) {
        if ("CurrentPeriod".equals(period)) {
            return Pair.onePair(yearNum, currentPeriod);
        }
        // LastPeriod is resolved only outside the budget scenario and with a known current period;
        // otherwise it falls through, and the cell keeps LastPeriod as its period.
        if ("LastPeriod".equals(period) && ScenarioMemberEnum.getMemberByNumber(scenario) != ScenarioMemberEnum.Budget
                && currentPeriod != null) {
            String[] last = getLastPeriodIncludeYear(modelNum, yearNum, currentPeriod, false);
            // A null period means the current period is not in the tree, so the member stays as it
            // is. The year in last may still be null when the model has no year before.
            if (last[1] != null) {
                return Pair.onePair(last[0], last[1]);
            }
        }
        return Pair.onePair(yearNum, period);
    }

    /**
     * The year and period ids the offsets away from the given ones: a budget scenario moves by
     * years only; the others move by periods of the period's kind, across years. An id is 0 when
     * the model has no such member.
     */
    public static Tuple<Long, Long> getPeriodByOffset(long modelId, ScenarioMemberEnum scenario, long fyId, long periodId,
                                                      int yearOffset, int periodOffset) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode yearNode = MemberReader.findFyMemberById(modelNum, fyId);
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelNum, periodId);
        // NotFoundTreeNode is the result of a failed lookup and is compared by identity.
        if (yearNode == IDNumberTreeNode.NotFoundTreeNode || periodNode == IDNumberTreeNode.NotFoundTreeNode) {
            return new Tuple<>(0L, 0L);
        }
        int year = yearNode.getYear() + yearOffset;
        String period = periodNode.getNumber();
        // A budget scenario ignores periodOffset, and a zero offset needs no list.
        if (scenario != ScenarioMemberEnum.Budget && periodOffset != 0) {
            List<String> periods = periodsOfKind(modelNum, period, false);
            int index = periods.indexOf(period) + periodOffset;
            int size = periods.size();
            // floorDiv and floorMod wrap negative and overflowing indexes into whole years. With
            // twelve months, M_M11 (index 10) plus 3 gives index 13, which is one year on and
            // M_M02. M_M01 (index 0) minus 2 gives -2, which is one year back and M_M11.
            year += Math.floorDiv(index, size);
            period = periods.get(Math.floorMod(index, size));
        }
        // The target year is looked up by number, so an offset that lands outside the model's
        // years finds no member.
        IDNumberTreeNode targetYear = MemberReader.findFyMemberByNum(modelNum, YEAR_PREFIX + year);
        IDNumberTreeNode targetPeriod = MemberReader.findPeriodMemberByNum(modelNum, period);
        return new Tuple<>(targetYear.getId(), targetPeriod.getId());
    }

    // ------------------------------------------------------------------ dates

    /** The model's fiscal year settings (beginperiod, beginyearofmonth). */
    public static DynamicObject getModelFilter(Object modelId) {
        // Reads only the fields the date methods need, by the id converted with LongUtil.toLong.
        return QueryServiceHelper.queryOne("bcm_model", "id,number,beginperiod,beginyearofmonth",
                new QFilter("id", "=", LongUtil.toLong(modelId)).toArray());
    }

    /** The calendar year of a month of the fiscal year, by the model's settings. */
    public static int getRealYear(int year, int month, DynamicObject model) {
        if (model == null) {
            // Without a model, the fiscal year is the calendar year.
            return year;
        }
        return getRealYear(year, month, model.getString("beginyearofmonth"), model.getInt("beginperiod"));
    }

    /**
     * The calendar year of a month of the fiscal year that starts at month beginPeriod: with
     * beginYearOfMonth 1 the months from beginPeriod on lie in the year before; else the months
     * before beginPeriod lie in the year after.
     */
    public static int getRealYear(int year, int month, String beginYearOfMonth, int beginPeriod) {
        // A fiscal year starting in January, or with no begin month, matches the calendar year.
        if (beginPeriod <= 1) {
            return year;
        }
        // With beginperiod 4 and beginYearOfMonth 1, month 4 of FY2023 lies in 2022 and month 3 in
        // 2023; otherwise month 4 lies in 2023 and month 3 in 2024.
        if (FyEnum.PRE.index.equals(beginYearOfMonth)) {
            return month >= beginPeriod ? year - 1 : year;
        }
        return month < beginPeriod ? year + 1 : year;
    }

    /** The day, no later than the month's last day in that year (29 February gives 28 in 2023). */
    public static int getRealDay(int month, int day, int year) {
        // Calendar months count from 0, hence month - 1. clear drops the current time so only the
        // set date counts, and day 1 keeps set from rolling into the next month before the maximum
        // is read.
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, 1);
        return Math.min(day, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    /** The date, month counted from 0 (as Calendar does), the day no later than the month's last. */
    public static Date getDate(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        // Setting day 1 first makes getActualMaximum read the target month, so getDate(2024, 1,
        // 31) gives 29 February 2024.
        cal.set(year, month, 1);
        cal.set(Calendar.DAY_OF_MONTH, Math.min(day, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
        return cal.getTime();
    }

    public static String formatDate(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /** The first and last day of the model's fiscal year. */
    public static Date[] calcStartAndEndDate(long modelId, String yearNum) {
        DynamicObject model = getModelFilter(modelId);
        // A beginperiod of 0 or less is treated as January.
        int beginPeriod = model == null ? 1 : Math.max(model.getInt("beginperiod"), 1);
        // The start year is the calendar year of the fiscal year's first month: beginperiod 4 with
        // beginyearofmonth 1 turns FY2023 into 2022.
        int start = getRealYear(yearOf(yearNum), beginPeriod, model);
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(start, beginPeriod - 1, 1);
        Date first = cal.getTime();
        // One year on, less one day, is the last day, so 1 April 2022 gives 31 March 2023.
        cal.add(Calendar.YEAR, 1);
        cal.add(Calendar.DAY_OF_MONTH, -1);
        return new Date[]{first, cal.getTime()};
    }

    /** The first and last day of the period in the year; null dates when either is unknown. */
    public static Date[] calcStartAndEndDate(long modelId, long yearId, long periodId) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode yearNode = MemberReader.findFyMemberById(modelNum, yearId);
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelNum, periodId);
        if (yearNode == IDNumberTreeNode.NotFoundTreeNode) {
            // Only the year is checked here; a period that is not found is handled by periodDates.
            return new Date[2];
        }
        return periodDates(modelId, yearNode.getNumber(), periodNode, false);
    }

    /** The first and last day of the period (by number) in the year; null dates when either is unknown. */
    public static Date[] calcStartAndEndDate(long modelId, String yearNum, String periodNum) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        return periodDates(modelId, yearNum, MemberReader.findPeriodMemberByNum(modelNum, periodNum), false);
    }

    /** The first and last day of the period (by id) in the year (by number); null dates when either is unknown. */
    public static Date[] calcStartAndEndDate(long modelId, String yearNum, long periodId) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        return periodDates(modelId, yearNum, MemberReader.findPeriodMemberById(modelNum, periodId), false);
    }

    /** The start (00:00) and the end (23:59:59.999) of the period in the year. */
    public static Date[] calcStartAndEndDateTime(long modelId, String yearNum, long periodId) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        return periodDates(modelId, yearNum, MemberReader.findPeriodMemberById(modelNum, periodId), true);
    }

    private static Date[] periodDates(long modelId, String yearNum, IDNumberTreeNode period, boolean endOfDay) {
        if (yearNum == null || period == IDNumberTreeNode.NotFoundTreeNode) {
            return new Date[2];
        }
        DynamicObject model = getModelFilter(modelId);
        int year = yearOf(yearNum);
        // Each end takes its own calendar year from its month, so a period crossing the calendar
        // year, such as December to February with beginperiod 12, gets the right year at each end.
        Date first = dayOf(year, toInt(period.getProperty("effmonth")), toInt(period.getProperty("effday")), model);
        Date last = dayOf(year, toInt(period.getProperty("expmonth")), toInt(period.getProperty("expday")), model);
        if (endOfDay && last != null) {
            // Adding a day less one millisecond moves the last date from 00:00 to 23:59:59.999 of
            // the same day.
            last = new Date(last.getTime() + 24L * 3600 * 1000 - 1);
        }
        return new Date[]{first, last};
    }

    private static Date dayOf(int fiscalYear, int month, int day, DynamicObject model) {
        // A missing effmonth, effday, expmonth or expday reads as 0 through toInt and gives a null
        // date.
        if (month <= 0 || day <= 0) {
            return null;
        }
        int year = getRealYear(fiscalYear, month, model);
        // getDate counts months from 0 and getRealDay from 1. The day is clamped for the calendar
        // year found, so an expday of 31 in February gives 28 or 29.
        return getDate(year, month - 1, getRealDay(month, day, year));
    }

    private static int toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        // Numbers are truncated by intValue, and null or blank gives 0; any other text must be an
        // integer, or parseInt throws NumberFormatException.
        return value == null || value.toString().trim().isEmpty() ? 0 : Integer.parseInt(value.toString().trim());
    }

    /** The start and end of the period in the fiscal year (the digits of its number, e.g. 2023 for FY2023), in milliseconds. */
    public static org.apache.commons.lang3.tuple.Pair<Long, Long> getDateMilliScope(String year, long periodId) {
        DynamicObject period = QueryServiceHelper.queryOne("bcm_periodmembertree", "id,model,effmonth,effday,expmonth,expday",
                new QFilter("id", "=", periodId).toArray());
        if (period == null) {
            return null;
        }
        // year must be plain digits such as 2023, not FY2023, or parseInt throws; the model comes
        // from the period row's own model field.
        Date[] dates = new Date[]{
                dayOf(Integer.parseInt(year), toInt(period.get("effmonth")), toInt(period.get("effday")), getModelFilter(period.get("model"))),
                dayOf(Integer.parseInt(year), toInt(period.get("expmonth")), toInt(period.get("expday")), getModelFilter(period.get("model")))};
        // Either end missing gives null rather than a half-open scope.
        if (dates[0] == null || dates[1] == null) {
            return null;
        }
        // The end is stretched to the last millisecond of its day, as in calcStartAndEndDateTime.
        return org.apache.commons.lang3.tuple.Pair.of(dates[0].getTime(), dates[1].getTime() + 24L * 3600 * 1000 - 1);
    }
}
