/*
 * Runs InvestRuleKeepManualConfigUpgradeService on a seeded database. It compares the
 * isSupportRuleKeepManual setting of models 40731 and 40732.
 */
package kd.fi.bcm.business.upgrade.invest;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class InvestRuleKeepManualConfigUpgradeServiceTest {

    /** Only models with an invest-only rule get keep-manual turned off. */
    @Test
    public void turnsOffKeepManualForInvestRuleModels() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/invest-keepmanual-upgrade.sql",
                "upgrade", InvestRuleKeepManualConfigUpgradeService.class.getName());
        assertEquals(run.out, "{\"success\":true}", String.valueOf(run.value("result")));
        // 40731 turns to false, while 40732 stays true.
        assertEquals("[40731|false, 40732|true]", HostRun.query("select fmodelid, fparams from epbs_paramsetting"
                + " where fmodelid between 40731 and 40732 and fnumber = 'isSupportRuleKeepManual' order by fmodelid").toString());
    }
}
