/*
 * Replaces the per-model loop of the base class with a single upgradeStart call, and turns any
 * exception it throws into a fail result carrying the message instead of letting it propagate.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

/**
 * Upgrade of the function permission items of an application: the run goes through upgradeStart,
 * which the concrete service implements.
 */
public abstract class CommonPermItemsUpgradeService extends BcmUpgradeService {

    @Override
    public Map<String, Object> upgrade() {
        try {
            return upgradeStart();
        } catch (Exception e) {
            return fail(e);
        }
    }

    protected abstract Map<String, Object> upgradeStart();
}
