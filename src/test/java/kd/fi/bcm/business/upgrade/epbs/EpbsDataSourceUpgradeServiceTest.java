/*
 * Runs EpbsDataSourceUpgradeService on a seeded database. It compares the platform's datasource
 * rows and their language rows for ids 40201 to 40203.
 */
package kd.fi.bcm.business.upgrade.epbs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class EpbsDataSourceUpgradeServiceTest {

    /** Sources are copied over their old copies with their names; a marked password loses its mark. */
    @Test
    public void copiesDataSourcesToThePlatform() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/epbs-datasource-upgrade.sql",
                "upgrade", EpbsDataSourceUpgradeService.class.getName());
        assertEquals(run.out, "{\"success\":true}", String.valueOf(run.value("result")));
        // Blank columns print as "| |", or as "| ]" at the end, and are rewritten to null so blank
        // and null compare alike. 40203 ends with no server, a password of y and no description.
        assertEquals("[40201|DS1|host1|secret|first, 40202|DS2|host2|ERu63vsNmF3qQaIbvqzInA==|second, 40203|DS3|null|y|null]",
                HostRun.query("select fid, fnumber, fserveraddress, fpassword, fdesc from t_epbs_datasource"
                        + " where fid between 40201 and 40203 order by fid").toString().replace("| |", "|null|").replace("| ]", "|null]"));
        // Only 40201 and 40202 have language rows, with their names and descriptions.
        assertEquals("[40201|zh_CN|Olap one|first, 40202|zh_CN|Olap two|second]",
                HostRun.query("select fid, flocaleid, fname, fdesc from t_epbs_datasource_l"
                        + " where fid between 40201 and 40203 order by fid").toString());
    }
}
