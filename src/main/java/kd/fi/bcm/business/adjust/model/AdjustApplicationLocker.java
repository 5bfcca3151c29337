/*
 * Collects named lock keys, then tries a distributed DLock for each in one pass and keeps the
 * obtained ones until batchRelease unlocks them all. Both batch methods are synchronized on the
 * locker, so a request and a release on the same instance never interleave.
 */
package kd.fi.bcm.business.adjust.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dlock.DLock;
import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;

/**
 * Application locks taken together: keys are prepared first, then requested in one go; each key
 * answers whether its lock was obtained, and the obtained ones are released together. Lock names
 * are made of the lock kind, the group and the key, so different kinds never block each other.
 */
public class AdjustApplicationLocker {

    private final AdjustLockOperTypeEnum lockType;
    /**
     * Keyed by lock key: adding the same key again, even under another group, replaces its lock
     * name and description.
     */
    private final Map<String, String> preparedKeys = new LinkedHashMap<>(16);
    private final Map<String, String> descriptions = new LinkedHashMap<>(16);
    private final List<DLock> heldLocks = new ArrayList<>(16);

    public AdjustApplicationLocker(AdjustLockOperTypeEnum lockType) {
        this.lockType = lockType;
    }

    public void addPreparedLockKey(String lockKey, String description) {
        addPreparedLockKey("", lockKey, description);
    }

    public void addPreparedLockKey(String group, String lockKey, String description) {
        // Example: a kind whose name is K, group g1 and key k1 give "K|g1|k1"; without a group the
        // name is "K||k1".
        preparedKeys.put(lockKey, lockType.name() + "|" + group + "|" + lockKey);
        descriptions.put(lockKey, description);
    }

    /** Tries every prepared lock without waiting: key -> obtained. */
    public synchronized Map<String, Boolean> batchRequest() {
        Map<String, Boolean> result = new LinkedHashMap<>(preparedKeys.size());
        preparedKeys.forEach((key, lockName) -> {
            DLock lock = DLock.create(lockName, descriptions.get(key));
            // tryLock does not wait; a key whose lock is held elsewhere maps to false and is not
            // retried.
            boolean obtained = lock.tryLock();
            if (obtained) {
                heldLocks.add(lock);
            }
            result.put(key, obtained);
        });
        return result;
    }

    /** Releases every lock obtained so far. */
    public synchronized void batchRelease() {
        for (DLock lock : heldLocks) {
            lock.unlock();
        }
        // Cleared after unlocking, so a second release does nothing; prepared keys remain, so
        // batchRequest can be called again.
        heldLocks.clear();
    }
}
