/*
 * Writes troubleshooting entries at error level through a watch logger, each prefixed with the
 * model id and business type; nothing is stored elsewhere.
 */
package kd.fi.bcm.business.log;

import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 排查用的业务日志：按体系与业务类型记录内容
 */
public class ErrorLogServiceHelper {

    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ErrorLogServiceHelper.class);

    private ErrorLogServiceHelper() {
    }

    public static void saveErrorLog(Long modelId, String bizType, String content) {
        // For example, model 12, type "X" and content "c" give "model[12] X: c"; a null model id
        // prints as "model[null]".
        LOG.error(String.format("model[%s] %s: %s", modelId, bizType, content));
    }

    public static void saveErrorLog(Long modelId, String bizType, String content, String errorInfo) {
        // The error details follow on a new line, written with %n as the platform line separator.
        LOG.error(String.format("model[%s] %s: %s%n%s", modelId, bizType, content, errorInfo));
    }
}
