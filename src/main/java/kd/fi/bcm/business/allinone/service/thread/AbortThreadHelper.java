/*
 * Marks runs as aborted by storing TRUE in the application cache under "MergeProcessAbort_" plus
 * each progress id, kept for one day. isAbortMergerProcess reads the mark back, and a missing or
 * expired mark reads as not aborted.
 */
package kd.fi.bcm.business.allinone.service.thread;

import java.util.Collection;

import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;

/**
 * 合并进程的终止标记，放在应用缓存中，执行中的各组织据此停止
 */
public class AbortThreadHelper {

    private static final String KEY = "MergeProcessAbort_";
    /** 标记保留一天 */
    private static final int TIMEOUT_SECONDS = 24 * 3600;

    private AbortThreadHelper() {
    }

    public static void setMergerProcessAbortFlag(Collection<Long> progressIds) {
        for (Long id : progressIds) {
            AppCacheServiceHelper.put(KEY + id, Boolean.TRUE, TIMEOUT_SECONDS);
        }
    }

    public static boolean isAbortMergerProcess(long progressId) {
        return Boolean.TRUE.equals(AppCacheServiceHelper.get(KEY + progressId));
    }
}
