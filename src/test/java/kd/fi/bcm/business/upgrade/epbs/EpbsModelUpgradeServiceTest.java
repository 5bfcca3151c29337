/*
 * Runs EpbsModelUpgradeService on a seeded database. It reads the platform's model rows and their
 * language rows for ids 40301 and 40302.
 */
package kd.fi.bcm.business.upgrade.epbs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class EpbsModelUpgradeServiceTest {

    /** Consolidation models replace their platform copies with their app number; other types and their language rows aren't copied. */
    @Test
    public void copiesConsolidationModelsToThePlatform() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/epbs-model-upgrade.sql",
                "upgrade", EpbsModelUpgradeService.class.getName());
        assertEquals(run.out, "{\"success\":true}", String.valueOf(run.value("result")));
        // 40301 is overwritten with datasource 40201 and app number cm. 40302 keeps its name
        // "kept" and no datasource or app number.
        assertEquals("[40301|M1|Group|40201|cm, 40302|M2|kept|null|null]", HostRun.query(
                "select fid, fnumber, fname, fdatasource, fappnum from t_epbs_model where fid between 40301 and 40302 order by fid").toString());
        // Only 40301 gets a zh_CN language row.
        assertEquals("[40301|zh_CN|Group]", HostRun.query(
                "select fid, flocaleid, fname from t_epbs_model_l where fid between 40301 and 40302").toString());
    }
}
