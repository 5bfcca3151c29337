/*
 * Runs DimSchemeUpgradeService on a seeded database and dumps bcm_cslscheme and bcm_dimension so
 * single rows can be read back by id. It then checks which schemes end with a dimension and which
 * dimension gets opened.
 */
package kd.fi.bcm.business.upgrade;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class DimSchemeUpgradeServiceTest {

    /** Unbound schemes of models whose Entity dimension isn't opened yet get bound, and it is opened. */
    @Test
    public void bindsSchemesToTheUnopenedEntityDimension() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/dimscheme-upgrade.sql",
                "--dump", "bcm_cslscheme,bcm_dimension", "upgrade", DimSchemeUpgradeService.class.getName());
        // A zero exit code is checked here instead of the result text.
        assertEquals(run.out, 0, run.rc);
        assertEquals(3111L, run.row("bcm_cslscheme", 3121).getLongValue("dimension"));
        // Scheme 3122 ends at 999 and 3123 stays 0, so only scheme 3121 is bound, to dimension
        // 3111.
        assertEquals(999L, run.row("bcm_cslscheme", 3122).getLongValue("dimension"));
        assertEquals(0L, run.row("bcm_cslscheme", 3123).getLongValue("dimension"));
        // Only the dimension that received a scheme flips to "1"; 3113 stays "0".
        assertEquals("1", run.row("bcm_dimension", 3111).getString("opendimview"));
        assertEquals("0", run.row("bcm_dimension", 3113).getString("opendimview"));
    }
}
