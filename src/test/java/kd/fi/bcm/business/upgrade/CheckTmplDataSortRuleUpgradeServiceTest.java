/*
 * Runs the data-sort rule upgrade and checks the details added to both template detail tables and
 * the columns added to layout 5131.
 */
package kd.fi.bcm.business.upgrade;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class CheckTmplDataSortRuleUpgradeServiceTest {

    /**
     * Reads entries 5122 to 5142 of either detail table, ordered by entry and sign, so both tables
     * are compared in the same way.
     */
    private static String details(String table) throws Exception {
        return HostRun.query("select fentryid, fdimension, fscope, fmemberid, fsign from " + table
                + " where fentryid between 5122 and 5142 order by fentryid, fsign").toString();
    }

    /** Template rows get a detail per member they hold, in both tables; layouts get the missing columns. */
    @Test
    public void addsDetailsAndColumnsForTheModelsDimensions() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/checktmpl-datasort.sql",
                "upgrade", CheckTmplDataSortRuleUpgradeService.class.getName());
        assertEquals(run.out, 0, run.rc);
        // Entry 5122 gets one detail per member, 901 and 902; entry 5124 appears only here, not in
        // the elimination table.
        assertEquals("[5122|5111|10|901|datasorttree, 5122|5112|10|902|multigaaptree,"
                + " 5123|5112|10|903|multigaaptree, 5124|5111|10|904|datasorttree]", details("t_bcm_checktmpl_detail"));
        // The elimination table has the same rows except 5124, with each sign carrying the elim
        // prefix.
        assertEquals("[5122|5111|10|901|elimdatasorttree, 5122|5112|10|902|elimmultigaaptree,"
                + " 5123|5112|10|903|elimmultigaaptree]", details("t_bcm_checktmpl_eldetail"));
        // Layout 5131 ends with both columns, entrydatasort and entrymultigaap.
        assertEquals("[entrydatasort, entrymultigaap]", HostRun.query("select fcolumnnumber from t_bcm_checkrptlotentry"
                + " where fid = 5131 order by fcolumnnumber").toString());
    }
}
