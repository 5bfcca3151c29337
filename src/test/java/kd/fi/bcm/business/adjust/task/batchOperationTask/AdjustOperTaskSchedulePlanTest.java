/*
 * Exercises the save and continue task plans of the multi-currency model 52001 synchronously
 * through the host. The tests check head status, entry groups and sequence, rate-difference rows,
 * and continued copies. Failures are written to the adjustment progress records, and log() reads
 * the newest one. The run helper reseeds the store every time and asserts success, so each test
 * starts from the same data.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

/** Saving and continuing adjustments of the multi-currency model 52001 (seed adjust-currency.sql). */
public class AdjustOperTaskSchedulePlanTest {

    static final String SEED = "src/test/resources/seed/adjust-currency.sql";
    static final String PLAN = AdjustOperTaskSchedulePlan.class.getName() + "#";

    /**
     * args[0] must be present: it completes the context JSON, and the remaining args follow as
     * separate call arguments.
     */
    static HostRun run(String method, String period, String... args) throws Exception {
        // The context JSON is left open here, so the caller's first argument has to close it.
        String ctx = "{\"modelId\":52001,\"scenarioId\":52101,\"fyId\":52111,\"periodId\":" + period;
        String[] head = {"--seed", SEED, "call", PLAN + method, ctx + args[0]};
        // Arrays.copyOf leaves null slots after the head, and the arraycopy then fills them. For
        // example, args (",…}", "[52203,52204]", "{}") become the head followed by the two arrays.
        String[] all = Arrays.copyOf(head, head.length + args.length - 1);
        System.arraycopy(args, 1, all, head.length, args.length - 1);
        HostRun run = HostRun.of(all);
        // Any failed call stops the test at this point, with the host output as the message.
        assertEquals(run.out, 0, run.rc);
        return run;
    }

    /**
     * The newest record by end time is the run just made; get(0) throws if no record exists.
     */
    static String log() throws Exception {
        return HostRun.query("select ffailedlog from t_bcm_adjustprogressentity order by fendtime desc").get(0);
    }

    /** A balanced adjustment is saved with its groups; one unbalanced by group is left temp-saved, with the message. */
    @Test
    public void saveKeepsBalancedAdjustmentsAndTempSavesUnbalancedOnes() throws Exception {
        // With resetGmSeq each head's entries are renumbered from 1 in id order.
        run("dispatchSaveTaskSync", "52121", ",\"dataSaveParam\":{\"resetGmSeq\":true}}", "[52203,52204]", "{}");
        // 52203 is saved (1); 52204 fails the balance check and is turned to temp-saved (2).
        assertEquals(Arrays.asList("52203|1", "52204|2"),
                HostRun.query("select fid, fstatus from t_bcm_rptadjust where fid in (52203, 52204) order by fid"));
        // 52204's second entry is in group G2, while the other entries of both heads stay in G1.
        assertEquals(Arrays.asList("52231|G1|1", "52232|G1|2", "52241|G1|1", "52242|G2|2"),
                HostRun.query("select fid, fgroupnum, fdseq from t_bcm_rptadjustdata where fadjustid in (52203, 52204) order by fid"));
        // The log names the failing adjustment SV-2 and says it was temp-saved.
        assertTrue(log(), log().contains("分录“SV-2”分组失败或者借贷不平衡，已自动转为暂存"));
    }

    /** Of two adjustments saved together under one number, one is saved and the other refused as a repeat. */
    @Test
    public void saveRefusesOneOfTwoAdjustmentsWithTheSameNumber() throws Exception {
        HostRun run = HostRun.of("--seed", SEED, "--seed", "src/test/resources/seed/adjust-same-number.sql", "call", PLAN + "dispatchSaveTaskSync",
                "{\"modelId\":52001,\"scenarioId\":52101,\"fyId\":52111,\"periodId\":52121,\"dataSaveParam\":{}}", "[52203,52205]", "{}");
        assertEquals(run.out, 0, run.rc);
        // Ordering by status makes the check independent of which of the two ids kept its save.
        assertEquals(Arrays.asList("1", "2"), HostRun.query("select fstatus from t_bcm_rptadjust where fid in (52203, 52205) order by fstatus"));
        assertTrue(log(), log().contains("分录编码SV-1在待处理列表中存在重复的记录"));
    }

    /** With rate differences on, each row converted off its account's rate gets a difference row of (account rate - row rate) x amount. */
    @Test
    public void saveAddsRateDifferencesOfRowsConvertedOffTheAccountRate() throws Exception {
        // autoCreateRiff switches on the rate-difference rows for adjustment 52202 in period
        // 52122.
        run("dispatchSaveTaskSync", "52122", ",\"dataSaveParam\":{\"autoCreateRiff\":true}}", "[52202]", "{}");
        // AR at the closing rate 7.2, AP at the average rate 7.1; both rows were converted at 7.0
        assertEquals(Arrays.asList("0|52151|52171|700.00|0.00", "0|52152|52171|0.00|700.00",
                        "2|52151|52172|20.00|0.00", "2|52152|52172|0.00|10.00"),
                HostRun.query("select fentryrowtype, faccountid, fchangetypeid, cast(fdebit as decimal(10,2)), cast(fcredit as decimal(10,2))"
                        + " from t_bcm_rptadjustdata where fadjustid = 52202 order by fentryrowtype, faccountid"));
    }

    /** Audited period journals go on into the next period with their entries, converted at that period's rates. */
    @Test
    public void continueCopiesAuditedJournalsIntoTheNextPeriod() throws Exception {
        // The context needs only "}" to close it; the operation name, the org array [52132] and
        // empty options follow.
        run("dispatchContinueTaskSync", "52122", "}", "\"PERIODCONTINUEOPERATION\"", "[52132]", "{}");
        List<String> heads = HostRun.query("select fid, fstatus, fsourcetype, fextendfrom from t_bcm_rptadjust"
                + " where fextend = 52201 and fperiodid = 52122");
        assertEquals(1, heads.size());
        // The continued head is temp-saved (2) with source type 4, and it records the source
        // number CV-1.
        assertTrue(heads.get(0), heads.get(0).endsWith("|2|4|CV-1"));
        // The head row starts with its id, which is then used to read its entries.
        String id = heads.get(0).split("\\|")[0];
        // Each entry keeps 100 before conversion: AR becomes 100 × 7.2 = 720 and AP becomes 100 ×
        // 7.1 = 710.
        assertEquals(Arrays.asList("52151|100.00|7.20|720.00|0.00", "52152|100.00|7.10|0.00|710.00"), HostRun.query(
                "select faccountid, cast(fcvtbeforedebit + fcvtbeforecredit as decimal(10,2)), cast(frate as decimal(10,2)),"
                        + " cast(fdebit as decimal(10,2)), cast(fcredit as decimal(10,2)) from t_bcm_rptadjustdata where fadjustid = " + id
                        + " order by faccountid"));
    }
}
