/*
 * Runs EpbsOlapTraceLogUpdateUpgradeService on a seeded trace log table and checks the rewritten
 * unique ids of rows 2101 to 2103.
 */
package kd.fi.bcm.business.upgrade.epbs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class EpbsOlapTraceLogUpdateUpgradeServiceTest {

    /** Only unique ids that end with eight zeros are cut, by exactly eight digits. */
    @Test
    public void stripsEightTrailingZerosOnly() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/traceoplog-upgrade.sql",
                "upgrade", EpbsOlapTraceLogUpdateUpgradeService.class.getName());
        assertEquals(run.out, 0, run.rc);
        // Only the zero exit code is checked, not a result. 1230000000 keeps its trailing zeros,
        // which shows the cut isn't applied to every zero-ending id.
        assertEquals("[2101|123, 2102|1230000000, 2103|77]", HostRun.query(
                "select fid, funiqueid from t_epbs_traceoplog where fid between 2101 and 2103 order by fid").toString());
    }
}
