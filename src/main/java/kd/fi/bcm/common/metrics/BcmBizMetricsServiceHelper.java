/*
 * Formats one info line per measured run and writes it through a logger with its stopwatch off, so
 * only the cost passed in appears.
 */
package kd.fi.bcm.common.metrics;

import java.util.Map;
import java.util.TreeMap;

import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * Records a run of a measured business operation: its tags and how long it took, as a line of the
 * metrics log.
 */
public class BcmBizMetricsServiceHelper {

    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(false, BcmBizMetricsServiceHelper.class);

    private BcmBizMetricsServiceHelper() {
    }

    public static void bizMetrics(BcmMetricsEnum metric, Map<String, String> tags, long costMillis) {
        // Tags are copied into a TreeMap so they print sorted by key, such as {org=1, year=2}
        // whatever the input order. Null tags print as {}, while a null metric or a null tag key
        // throws.
        LOG.info(String.format("metric=%s cost=%dms tags=%s", metric.getMetricName(), costMillis,
                tags == null ? "{}" : new TreeMap<>(tags)));
    }
}
