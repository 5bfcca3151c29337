/*
 * Runs ChkStageUpgradeService through HostRun on a seeded database. It checks that the call
 * reports success and that the stage table ends with exactly one row, pairing 40011 with 40041.
 */
package kd.fi.bcm.business.upgrade;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class ChkStageUpgradeServiceTest {

    /** The stage table is rebuilt: formulas of lock-stage models get the stages of their templates. */
    @Test
    public void rebuildsFormulaStagesFromTemplateStages() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/chkstage-upgrade.sql",
                "upgrade", ChkStageUpgradeService.class.getName());
        // run.out is the failure message, so a failing assertion shows the host's output.
        assertEquals(run.out, "{\"success\":true}", String.valueOf(run.value("result")));
        assertEquals("[40011|40041]", HostRun.query("select fid, fbasedataid from t_bcm_chkstage").toString());
    }
}
