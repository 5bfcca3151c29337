/*
 * Each constant carries the dotted name that appears after metric= in the metrics log line.
 * BcmBizMetricsServiceHelper reads it through getMetricName, and there is no lookup from a name
 * back to a constant.
 */
package kd.fi.bcm.common.metrics;

/**
 * The business operations whose runs are measured.
 */
public enum BcmMetricsEnum {
    ADJUST_AUDIT("bcm.adjust.audit"),
    CHK_CHECK("bcm.chk.check"),
    DATA_COLLECT("bcm.data.collect"),
    IC_TO_ADJUST("bcm.ic.toadjust"),
    INV_TO_ADJUST("bcm.inv.toadjust"),
    LINKAGE_ADJUST("bcm.linkage.adjust"),
    MEMBER_PERMISSION("bcm.member.permission"),
    SHAREHOLDING("bcm.shareholding");

    private final String metricName;

    BcmMetricsEnum(String metricName) {
        this.metricName = metricName;
    }

    public String getMetricName() {
        return metricName;
    }
}
