/*
 * Shared helper for the investment formulas. query builds ORM filters on bcm_invsharerela for the
 * context model, holder and investee plus the optional conditions, and sum adds one decimal field
 * across rows. periodEnd and date produce the Date bounds that query takes. Callers either sum the
 * query result or take its first row.
 */
package kd.fi.bcm.business.formula.calculate.inv;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * Reads investment relations (bcm_invsharerela) of the context's model between a holder and an
 * investee.
 */
final class InvShareRelations {

    static final String ENTITY = "bcm_invsharerela";

    /**
     * A change type that selects every change.
     */
    static final String NO_CHANGE_TYPE = "None";

    private InvShareRelations() {
    }

    /**
     * The relations of the holder in the investee, filtered by the non-blank conditions, newest
     * first. Dates compare as yyyy-MM-dd text and are inclusive.
     */
    static List<DynamicObject> query(ICalContext ctx, String holder, String invest, String changeType,
                                     String shareCase, String invChangeType, Date start, Date end) {
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("model", "=", ctx.getModelId()));
        filters.add(new QFilter("shareholder.number", "=", holder));
        filters.add(new QFilter("investeecompany.number", "=", invest));
        // A blank change type, or "None" in any case such as "none", adds no change-type filter.
        if (StringUtils.isNotEmpty(changeType) && !NO_CHANGE_TYPE.equalsIgnoreCase(changeType)) {
            filters.add(new QFilter("changetype", "=", changeType));
        }
        if (StringUtils.isNotEmpty(shareCase)) {
            filters.add(new QFilter("sharecase.number", "=", shareCase));
        }
        if (StringUtils.isNotEmpty(invChangeType)) {
            filters.add(new QFilter("invchangetype.number", "=", invChangeType));
        }
        // Each bound is added only when present, so a null start and end select every date.
        if (start != null) {
            filters.add(new QFilter("investdate", ">=", start));
        }
        if (end != null) {
            filters.add(new QFilter("investdate", "<=", end));
        }
        // The rows are copied into a new ArrayList that the caller owns. Ordering by investdate
        // descending puts the newest relation first, which DESP relies on.
        return new ArrayList<>(QueryServiceHelper.query(ENTITY,
                "shareholder.number,investeecompany.number,changescale,sharescale,investamount,investdate,holderec.number",
                filters.toArray(new QFilter[0]), "investdate desc"));
    }

    /**
     * Starts from zero and skips nulls, so an empty list gives BigDecimal.ZERO, never null. For
     * example, 100, null and 50 give 150.
     */
    static BigDecimal sum(List<DynamicObject> rows, String field) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            BigDecimal v = row.getBigDecimal(field);
            if (v != null) {
                sum = sum.add(v);
            }
        }
        return sum;
    }

    /**
     * The last day of the period of the given year and period members.
     */
    static Date periodEnd(ICalContext ctx, String year, String period) {
        Long yearId = MemberReader.findFyMemberByNum(ctx.getCubeNumber(), year).getId();
        Long periodId = MemberReader.findPeriodMemberByNum(ctx.getCubeNumber(), period).getId();
        Date[] dates = PeriodUtils.calcStartAndEndDate(ctx.getModelId(), yearId, periodId);
        // A null result from the period calculation yields a null end, which query treats as no
        // upper bound.
        return dates == null ? null : dates[1];
    }

    /**
     * yyyy-MM-dd text, or null when blank.
     */
    static Date date(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        // Only the first ten characters are parsed, so text with a time part after the date reads
        // as the date alone. Text not in yyyy-MM-dd form makes java.sql.Date.valueOf throw
        // IllegalArgumentException.
        return java.sql.Date.valueOf(text.trim().length() > 10 ? text.trim().substring(0, 10) : text.trim());
    }
}
