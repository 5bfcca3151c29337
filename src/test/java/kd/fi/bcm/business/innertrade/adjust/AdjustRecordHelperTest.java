/*
 * Seeds the merge sheet and its adjustment settings, runs generateAdj4SmartMerge in the host for
 * model 93001, and reads the three tables the call writes. Each assertion passes the host's output
 * as its message, so a failure shows what the call logged.
 */
package kd.fi.bcm.business.innertrade.adjust;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class AdjustRecordHelperTest {

    /**
     * G93's saved sheet (intr-adjust.sql) has one GOODS row of 60, which the setting AS93 turns into
     * one audited EIT adjustment of the seller A93 against B93: sales debited 60, the balance credited
     * to cost of sales, linked to the setting and to the sheet row; SERV and DIFF have no setting.
     */
    @Test
    public void makesTheAdjustmentsOfTheSheetRows() throws Exception {
        // Ids 93120, 93130, 93140, 93111 and 93101 are the scenario, year, period, currency and
        // G93 entity that IntrMergeHelperTest names in its parameter.
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/intr-merge.sql", "--seed", "src/test/resources/seed/intr-adjust.sql",
                "call", AdjustRecordHelper.class.getName() + "#generateAdj4SmartMerge", "93001", "93120", "93130", "93140", "93111", "93101", "93171");
        assertEquals(run.out, 0, run.rc);
        // Only one header row appears, because the SERV and DIFF rows of the sheet produce no
        // adjustment.
        assertEquals(run.out, Arrays.asList("93101|3|OFFSETEIT|2"),
                HostRun.query("select fentity, fstatus, fbussnesstype, fsourcetype from t_bcm_rptadjust where fmodelid = 93001"));
        assertEquals(run.out, Arrays.asList("G1|1|93102|G93_A93|93192|93151|60|0", "G1|2|93102|G93_A93|93192|93152|0|60"),
                HostRun.query("select fgroupnum, fdseq, forgid, folaporg, finternalcompanyid, faccountid, cast(fdebit as int),"
                        + " cast(fcredit as int) from t_bcm_rptadjustdata where fmodelid = 93001 order by fdseq"));
        // Two link rows, one for each biztype, tie the adjustment to the setting and to the sheet
        // row.
        assertEquals(run.out, Arrays.asList("93611|4", "93701|3"),
                HostRun.query("select flinkid, fbiztype from t_bcm_linkadjust_mapping where fmodelid = 93001 order by flinkid"));
    }
}
