/*
 * Reduces the templates to one per group, the version in force in the period. The period's start
 * and end dates come from PeriodUtils, and one query reads the candidate rows. Out-of-date rows
 * are skipped, and the best row per group is kept in a map whose values become the result.
 */
package kd.fi.bcm.business.papertemplate.filterchain.filter;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.papertemplate.filterchain.IPaperTmplFilter;
import kd.fi.bcm.business.papertemplate.filterchain.PaperTmplChainFilter;
import kd.fi.bcm.common.util.PeriodUtils;

/**
 * Keeps, of each template group, the highest version in force in the period: effective on or
 * before the period's end (or without a date) and not expired before its start.
 */
public class VersionFilter implements IPaperTmplFilter {

    private final long yearId;
    private final long periodId;

    public VersionFilter(long yearId, long periodId) {
        this.yearId = yearId;
        this.periodId = periodId;
    }

    @Override
    public Set<Long> filter(PaperTmplChainFilter chain, Set<Long> templateIds) {
        Date[] dates = PeriodUtils.calcStartAndEndDate(chain.getModelId(), yearId, periodId);
        Map<Long, DynamicObject> group2Version = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_papertemplate",
                "id,group,versionnumber,effectivedate,expiringdate", new QFilter("id", "in", templateIds).toArray())) {
            Date effective = row.getDate("effectivedate");
            Date expiring = row.getDate("expiringdate");
            // dates[0] is the period start and dates[1] its end; for a period Jan 1 to Jan 31, a
            // row effective Feb 1 or expiring on the previous Dec 31 is skipped, while one
            // expiring Jan 15 stays.
            if ((effective != null && effective.after(dates[1])) || (expiring != null && expiring.before(dates[0]))) {
                continue;
            }
            long group = row.getLong("group");
            // A template without a group is its own group.
            Long key = group == 0L ? -row.getLong("id") : group;
            DynamicObject best = group2Version.get(key);
            // A row with a version replaces one without; a row without a version never replaces a
            // kept row; on equal versions the first row read stays. Example: versions 1.0, null
            // and 2.0 in one group keep 2.0.
            if (best == null || (row.getBigDecimal("versionnumber") != null && (best.getBigDecimal("versionnumber") == null
                    || row.getBigDecimal("versionnumber").compareTo(best.getBigDecimal("versionnumber")) > 0))) {
                group2Version.put(key, row);
            }
        }
        Set<Long> result = new HashSet<>(group2Version.size());
        group2Version.values().forEach(r -> result.add(r.getLong("id")));
        return result;
    }
}
