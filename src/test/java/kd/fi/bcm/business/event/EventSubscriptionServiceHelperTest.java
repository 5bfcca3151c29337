/*
 * Calls setEventEnableAndDisEnableStatus with true as user 76901 against a seed, then reads the
 * status and modifier of the three seeded subscriptions, 76731 to 76733.
 */
package kd.fi.bcm.business.event;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class EventSubscriptionServiceHelperTest {

    /**
     * The import plug-in's subscriptions follow the enabled mapping rules, stamped with the user: material's on,
     * customer's off; another class's subscription stays on, unstamped.
     */
    @Test
    public void subscriptionsFollowTheEnabledMappingRules() throws Exception {
        // The --user argument sets the calling user, whose id 76901 is expected as the modifier
        // stamp on the subscriptions that change.
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/misc-event.sql", "--user", "76901",
                "call", EventSubscriptionServiceHelper.class.getName() + "#setEventEnableAndDisEnableStatus", "true");
        assertEquals(run.out, 0, run.rc);
        // Rows print as number, status and modifier. E3's modifier of 0 shows it was left
        // untouched.
        assertEquals(List.of("E1|1|76901", "E2|0|76901", "E3|1|0"),
                HostRun.query("select fnumber, fstatus, fmodifierid from t_evt_subscription where fid between 76731 and 76733 order by fnumber"));
    }
}
