/*
 * Runs AdjustBelongOrgUpgradeService on a seeded database. It reads both the belonging-org list
 * and the adjustment headers for ids 40511 to 40514.
 */
package kd.fi.bcm.business.upgrade.adjust;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class AdjustBelongOrgUpgradeServiceTest {

    /** Relation-process headers keep their org; the others take the org of their own kind of entries. */
    @Test
    public void rebuildsBelongingOrgs() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/adjust-belongorg-upgrade.sql",
                "upgrade", AdjustBelongOrgUpgradeService.class.getName());
        assertEquals(run.out, "{\"success\":true}", String.valueOf(run.value("result")));
        // The list holds rows only for 40511 to 40513. 40514 has none, though its header still
        // changes below.
        assertEquals("[40511|40591, 40512|40592, 40513|40593]", HostRun.query(
                "select fid, fbelongorgid from t_bcm_adbelongorglist where fid between 40511 and 40514 order by fid").toString());
        // In every header the belonging org ends equal to the entity, for example 40514 with 40595
        // in both columns.
        assertEquals("[40511|40591|40591, 40512|40592|40592, 40513|40593|40593, 40514|40595|40595]", HostRun.query(
                "select fid, fbelongorg, fentity from t_bcm_rptadjust where fid between 40511 and 40514 order by fid").toString());
    }
}
