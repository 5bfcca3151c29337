/*
 * Builds the distributed lock key of a report record and holds how long to wait for it.
 */
package kd.fi.bcm.business.util;

/**
 * 分布式锁的键与等待时间
 */
public class BcmDLockUtil {

    /** How long (ms) to wait for the lock of a report record. */
    public static final long reportEntityWaitTime = 30_000L;

    private BcmDLockUtil() {
    }

    /**
     * The lock key of the report record of an organisation in a currency, scenario, year and
     * period of the model.
     */
    public static String getReportLockKey(long modelId, long scenarioId, long yearId, long periodId, long currencyId,
            long orgId) {
        // Parts are joined with "_" in a fixed order; model 1, scenario 2, year 3, period 4,
        // currency 5, organisation 6 give "bcm_report_1_2_3_4_5_6", so callers contend for the
        // same lock only when all six ids match.
        return String.join("_", "bcm_report", String.valueOf(modelId), String.valueOf(scenarioId), String.valueOf(yearId),
                String.valueOf(periodId), String.valueOf(currencyId), String.valueOf(orgId));
    }
}
