/*
 * Computes the Elasticsearch index names for audit log searches. decideSearchIndexName checks its
 * arguments, turns both times into UTC months and orders them. It then walks month by month from
 * the earlier to the later, building one lower-case name per month with indexName.
 */
package kd.fi.bcm.common.auditlog;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Where the audit logs of a model are kept in Elasticsearch: one index per model, kind of log and
 * month (UTC) of the log's start time, named {@code bcm_<kind>_<model number>_<yyyyMM>} in lower
 * case (index names must be). A search over a time range goes to the indices of every month the
 * range touches, as one comma-separated index expression; months that have no index yet are
 * skipped by a lenient search.
 */
public class AuditLogESIndexStrategy {

    /** The kinds of audit log, each in indices of its own. */
    public enum AuditLogIndexType {
        /** The operation (transaction) log. */
        oplog
    }

    private static final String INDEX_PREFIX = "bcm_";
    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("yyyyMM", Locale.ENGLISH);

    private AuditLogESIndexStrategy() {
    }

    /**
     * The indices to search for logs of this model and kind between the two times (either order),
     * comma-separated.
     */
    public static String decideSearchIndexName(String modelNumber, AuditLogIndexType type, Date startTime, Date endTime) {
        if (modelNumber == null || modelNumber.isEmpty()) {
            throw new IllegalArgumentException("param modelNumber is empty");
        }
        if (type == null) {
            throw new IllegalArgumentException("param type is null");
        }
        if (startTime == null || endTime == null) {
            throw new IllegalArgumentException("param startTime or endTime is null");
        }
        // Only the UTC calendar month counts: a range from the middle of one month to the first
        // day of the next covers two months and gives two index names.
        YearMonth from = YearMonth.from(toUtcDate(startTime));
        YearMonth to = YearMonth.from(toUtcDate(endTime));
        if (from.isAfter(to)) {
            YearMonth swap = from;
            from = to;
            to = swap;
        }
        Set<String> names = new LinkedHashSet<>();
        // Both ends are inclusive, so two times in the same month give exactly one name, and the
        // result is never empty.
        for (YearMonth month = from; !month.isAfter(to); month = month.plusMonths(1)) {
            names.add(indexName(modelNumber, type, month));
        }
        return String.join(",", names);
    }

    private static String indexName(String modelNumber, AuditLogIndexType type, YearMonth month) {
        // The whole name is lower-cased, model number included: model AB01 and kind oplog give
        // bcm_oplog_ab01_ followed by the six-digit month.
        return (INDEX_PREFIX + type.name() + "_" + modelNumber + "_" + month.format(MONTH)).toLowerCase(Locale.ENGLISH);
    }

    private static LocalDate toUtcDate(Date time) {
        // The conversion uses UTC, not the server's default zone, so the month of a time does not
        // depend on where the code runs.
        return time.toInstant().atZone(ZoneOffset.UTC).toLocalDate();
    }
}
