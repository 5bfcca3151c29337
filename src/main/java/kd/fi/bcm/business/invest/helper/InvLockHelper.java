/*
 * Runs an action while holding a distributed lock named per year; when the lock is busy, the
 * action does not run and a message is returned instead.
 */
package kd.fi.bcm.business.invest.helper;

import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;

/**
 * Locks of investment operations.
 */
public class InvLockHelper {

    private InvLockHelper() {
    }

    /**
     * Runs the action while holding the lock on adding or removing change case page dimensions of
     * the year. When the lock is not got within the wait, the action does not run and the message
     * is returned.
     */
    public static Optional<String> newAddOrRemoveCasePageDimTryLock(long yearId, long waitMillis, Runnable action) {
        // The name carries the year id, so work on different years never waits on the same lock.
        try (DLock lock = DLock.create("bcm_invcasepagedim_" + yearId)) {
            if (!lock.tryLock(waitMillis)) {
                return Optional.of(ResManager.loadKDString("其他用户正在加载变动方案页面维，请稍后再试。",
                        "InvLockHelper_0", "fi-bcm-business"));
            }
            try {
                action.run();
            } finally {
                lock.unlock();
            }
            return Optional.empty();
        }
    }
}
