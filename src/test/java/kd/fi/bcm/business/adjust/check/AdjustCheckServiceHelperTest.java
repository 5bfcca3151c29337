/*
 * Verifies that refreshing the OLAP org state of one period of model 50001 repairs entry rows. The
 * seed is loaded first, then one entry's stored org is blanked straight in the H2 store. The
 * refresh then runs for model, scenario, year and period, and the entry rows are read back. Each
 * row must hold its org number and a merge id equal to its head's org.
 */
package kd.fi.bcm.business.adjust.check;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.Test;

import kd.bos.db.impl.H2Store;
import kd.fi.bcm.business.HostRun;

public class AdjustCheckServiceHelperTest {

    static final String H = AdjustCheckServiceHelper.class.getName() + "#";

    /** Refreshing fills the stored org of entries that have none and gives every entry its head's org as merge node. */
    @Test
    public void refreshFillsMissingOlapOrgsAndMergeNodes() throws Exception {
        // The called method only gives the seeding run something to execute; its result is not
        // checked.
        HostRun.of("--seed", "src/test/resources/seed/adjust-model.sql", "call", H + "isFromAllInOnExecute");
        try (Connection con = H2Store.getConnection(); Statement st = con.createStatement()) {
            // Entry 50211 now has no org; the expected "ADJC" on that row proves the refresh
            // filled it rather than skipping it.
            st.executeUpdate("update t_bcm_rptadjustdata set folaporg = ' ' where fid = 50211");
        }
        HostRun run = HostRun.of("call", H + "updateOlapOrgNumUpStatus", "50001", "50101", "50111", "50121");
        assertEquals(run.out, 0, run.rc);
        assertEquals(Arrays.asList("50211|ADJC|50132", "50212|ADJC|50132", "50231|ADJG|50131"), HostRun.query(
                "select fid, folaporg, fmergeid from t_bcm_rptadjustdata where fid in (50211, 50212, 50231) order by fid"));
    }
}
