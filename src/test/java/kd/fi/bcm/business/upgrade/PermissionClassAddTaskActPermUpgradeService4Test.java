/*
 * Runs PermissionClassAddTaskActPermUpgradeService4 on a seeded database. It checks that exactly
 * one grant appears on bcm_taskactperm among the up4 roles, for role up4a in app bcm.
 */
package kd.fi.bcm.business.upgrade;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class PermissionClassAddTaskActPermUpgradeService4Test {

    /** Only the activity of group 4 (trade offset paper) is granted to the roles of its menu form. */
    @Test
    public void grantsOnlyTheGroupFourActivity() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/taskactperm4-upgrade.sql",
                "upgrade", PermissionClassAddTaskActPermUpgradeService4.class.getName());
        assertEquals(run.out, "{\"success\":true}", String.valueOf(run.value("result")));
        // A single row proves the other seeded roles and activities got nothing.
        assertEquals("[up4a|bcm|4INJWQLV+GB2]", HostRun.query("select froleid, fbizappid, fpermitemid from t_perm_rolepermdetial"
                + " where froleid like 'up4%' and fentitytypeid = 'bcm_taskactperm'").toString());
    }
}
