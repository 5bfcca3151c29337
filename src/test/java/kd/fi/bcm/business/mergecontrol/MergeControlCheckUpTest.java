/*
 * Calls MergeControlService#checkUpChk through HostRun on the merge-check seed for org P24. It
 * then reads back the check status stored on the org's control row and the check report rows the
 * call wrote.
 */
package kd.fi.bcm.business.mergecontrol;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class MergeControlCheckUpTest {

    /**
     * The merge-level check of P24 in its own currency checks R1 >= R2 in each process on that process's figures:
     * EIRpt 5 >= 3 passes, ERAdj 1 < 4 and ERpt 6 < 7 do not, so its check status is unpassed (U).
     */
    @Test
    public void checksEachProcessOnItsOwnFigures() throws Exception {
        // The L suffixes make the parser read the ids as Long.
        String fixed = "{\"model\":{\"id\":24001L,\"number\":\"MK24\"},\"scenario\":{\"id\":24120L,\"number\":\"S24\"},"
                + "\"fy\":{\"id\":24130L,\"number\":\"FY24\"},\"period\":{\"id\":24140L,\"number\":\"M24\"},\"org\":{\"id\":24101L,\"number\":\"P24\"}}";
        // The method is named with its parameter types, which picks that one overload. The
        // arguments are the selection, the org, false, the string 0 and false.
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/merge-check.sql", "call",
                "kd.fi.bcm.business.mergecontrol.MergeControlService#checkUpChk(FixedItem,SimpleItem,boolean,String,boolean)",
                fixed, "{\"id\":24101L,\"number\":\"P24\"}", "false", "\"0\"", "false");
        assertEquals(run.out, 0, run.rc);
        assertEquals(Arrays.asList("U"), HostRun.query("select fchkstatus from t_bcm_mergecontrol where fid = 24201"));
        // Rows are ordered by process id and hold the result type, R1 and R2. 24164 (6 < 7) and
        // 24166 (1 < 4) fail with type 2, and 24165 (5 >= 3) passes with type 1.
        assertEquals(Arrays.asList("24164|2|6|7", "24165|1|5|3", "24166|2|1|4"), HostRun.query("select fprocessld, fchkresulttype,"
                + " fleftresult, frightresult from t_bcm_chkreport where fmodel = 24001 order by fprocessld"));
    }
}
