/*
 * Stores the current time in milliseconds in the application cache, keyed by the prefix plus the
 * progress id.
 */
package kd.fi.bcm.business.allinone.service.thread;

import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;

/**
 * 合并进程心跳：每个组织执行结束时刷新进程的最近活动时间（毫秒）
 */
public class ProcessStatusHeartBeatChecker {

    private static final String KEY = "MergeProcessHeartBeat_";
    /**
     * The cache timeout given on each put: 24 * 3600 = 86400 seconds.
     */
    private static final int TIMEOUT_SECONDS = 24 * 3600;

    private ProcessStatusHeartBeatChecker() {
    }

    public static void updateHeartBeat(long progressId) {
        AppCacheServiceHelper.put(KEY + progressId, System.currentTimeMillis(), TIMEOUT_SECONDS);
    }
}
