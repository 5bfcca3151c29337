/*
 * Runs the layout balance upgrade and reads the layout columns of 4111 to 4141 to see which
 * layouts gained the balance column.
 */
package kd.fi.bcm.business.upgrade;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class CheckLayoutBalanceUpgradeServiceTest {

    /** Each layout of a consolidation model that lacks the balance column gets it, hidden, once. */
    @Test
    public void addsTheBalanceColumnWhereMissing() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/checklayout-balance.sql",
                "upgrade", CheckLayoutBalanceUpgradeService.class.getName());
        assertEquals(run.out, 0, run.rc);
        // Layout 4111 gains entrybalancemoney with fisshow 0, 4121 and 4141 keep a single
        // entrybalancemoney row, and 4131 gets none.
        assertEquals("[4111|entryaccount|0, 4111|entrybalancemoney|0, 4121|entrybalancemoney|0,"
                + " 4131|entryaccount|0, 4141|entrybalancemoney|0]", HostRun.query("select fid, fcolumnnumber, fisshow"
                + " from t_bcm_checkrptlotentry where fid between 4111 and 4141 order by fid, fcolumnnumber").toString());
    }
}
