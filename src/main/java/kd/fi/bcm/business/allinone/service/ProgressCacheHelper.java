/*
 * Keeps a pair of finished-organisation counters per run in the application cache, under
 * "MergeProgressCount_" plus the progress id, for one day. initProcess stores (0, 0), setProcess
 * bumps one side each time an organisation finishes, getProcess reads the pair, and removeProcess
 * drops the entry.
 */
package kd.fi.bcm.business.allinone.service;

import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.Pair;

/**
 * 合并进度计数：已完成的明细组织数（p1）与合并组织数（p2）
 */
public class ProgressCacheHelper {

    private static final String KEY = "MergeProgressCount_";
    private static final int TIMEOUT_SECONDS = 24 * 3600;

    private ProgressCacheHelper() {
    }

    public static void initProcess(long progressId) {
        AppCacheServiceHelper.put(KEY + progressId, Pair.onePair(0, 0), TIMEOUT_SECONDS);
    }

    /**
     * 一个组织执行完成
     */
    public static synchronized void setProcess(long progressId, boolean isLeaf) {
        // The read-then-write is synchronized on the class, which serialises updates made within
        // this JVM. A missing entry reads as (0, 0), so a finished leaf after (3, 1) is written as
        // (4, 1), and a finished leaf on a missing entry is written as (1, 0).
        Pair<Integer, Integer> count = getProcess(progressId);
        AppCacheServiceHelper.put(KEY + progressId,
                isLeaf ? Pair.onePair(count.p1 + 1, count.p2) : Pair.onePair(count.p1, count.p2 + 1), TIMEOUT_SECONDS);
    }

    @SuppressWarnings("unchecked")
    public static Pair<Integer, Integer> getProcess(long progressId) {
        Pair<Integer, Integer> count = (Pair<Integer, Integer>) AppCacheServiceHelper.get(KEY + progressId);
        return count == null ? Pair.onePair(0, 0) : count;
    }

    public static void removeProcess(long progressId) {
        AppCacheServiceHelper.remove(KEY + progressId);
    }
}
