/*
 * Runs TemplateNameUpgradeService on a seeded database and reads back the language rows of
 * templates 40401 to 40403. The check shows which Chinese names were filled, kept or added.
 */
package kd.fi.bcm.business.upgrade;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class TemplateNameUpgradeServiceTest {

    /** Blank Chinese names are filled, given ones kept, and missing Chinese rows added. */
    @Test
    public void fillsChineseTemplateNames() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/templatename-upgrade.sql",
                "upgrade", TemplateNameUpgradeService.class.getName());
        assertEquals(run.out, "{\"success\":true}", String.valueOf(run.value("result")));
        // Null and blank edit descriptions are stripped by the replace calls, so only 40403's new
        // zh_CN row shows its fourth field, e3. The en_US row of 40403 is left as "Cash EN".
        assertEquals("[40401|zh_CN|Balance, 40402|zh_CN|kept, 40403|en_US|Cash EN, 40403|zh_CN|Cash|e3]",
                HostRun.query("select fid, flocaleid, fname, feditdescription from t_bcm_template_l"
                        + " where fid between 40401 and 40403 order by fid, flocaleid").toString()
                        .replace("|null", "").replace("| ", ""));
    }
}
