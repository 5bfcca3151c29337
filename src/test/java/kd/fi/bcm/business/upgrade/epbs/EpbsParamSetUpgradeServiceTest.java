/*
 * Runs EpbsParamSetUpgradeService on a seeded database and reads the platform settings of models
 * 40701 and 40702, plus the global item UPG40714.
 */
package kd.fi.bcm.business.upgrade.epbs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class EpbsParamSetUpgradeServiceTest {

    /** Items of consolidation models and global items move (a JSON item as its JSON); others don't. */
    @Test
    public void movesConsolidationItemsToThePlatformSettings() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/epbs-paramset-upgrade.sql",
                "upgrade", EpbsParamSetUpgradeService.class.getName());
        assertEquals(run.out, "{\"success\":true}", String.valueOf(run.value("result")));
        // The global item shows model id 0. CM002 keeps its JSON text as is, and 40702's CM001
        // keeps "old".
        assertEquals("[0|UPG40714|x, 40701|CM001|1, 40701|CM002|{\"a\":1}, 40702|CM001|old]", HostRun.query(
                "select fmodelid, fnumber, fparams from epbs_paramsetting where fmodelid between 40701 and 40702"
                        + " or fnumber = 'UPG40714' order by fmodelid, fnumber").toString());
    }
}
