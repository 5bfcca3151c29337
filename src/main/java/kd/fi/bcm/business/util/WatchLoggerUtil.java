/*
 * Debug and timing helpers around WatchLogger: a class-level debug check, guarded debug output to
 * the caller's logger, and timing of a Runnable logged at info level.
 */
package kd.fi.bcm.business.util;

import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 日志辅助：调试日志开关、按开关输出调试日志、记录一段执行的耗时
 */
public class WatchLoggerUtil {

    /**
     * Only isDebug uses this logger; the other methods write to the logger the caller passes.
     */
    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(WatchLoggerUtil.class);

    private WatchLoggerUtil() {
    }

    public static boolean isDebug() {
        return LOG.isDebugEnabled();
    }

    public static void debug(WatchLogger log, String msg) {
        if (log.isDebugEnabled()) {
            log.debug(msg);
        }
    }

    /**
     * 执行并记录耗时（毫秒），执行抛出的异常照常抛出
     */
    public static void logTime(WatchLogger log, Runnable runnable, String msg) {
        long start = System.currentTimeMillis();
        try {
            runnable.run();
        } finally {
            log.info(msg + " " + (System.currentTimeMillis() - start) + "ms");
        }
    }
}
