/*
 * Runs MergeStatusHelper methods through HostRun on one model slice and checks the model's
 * control-status rows, rendered as a single sorted string. Every run seeds the model. Only the
 * first call of each test also seeds the status rows, so later calls start from whatever rows the
 * earlier runs left. One test also runs MergeControlHelper#saveMergeDataSet between calls, so that
 * a parent's data source changes the outcome of a reset. Another test reads t_bcm_mergecontrol
 * directly, because confirmation is stored there rather than in the dumped table.
 */
package kd.fi.bcm.business.mergecontrol;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.business.HostRun;

public class MergeStatusHelperTest {

    private static final String MODEL = "src/test/resources/seed/merge-model.sql";
    private static final String STATUS = "src/test/resources/seed/merge-status.sql";
    private static final String HELPER = MergeStatusHelper.class.getName();
    /** model, scenario, year, period */
    private static final String[] SLICE = {"60001", "60120", "60130", "60140"};

    /**
     * Builds the argument list in a fixed order: the model seed, the optional extra seed, a dump
     * of bcm_mergecontrolstatus, "call", the method, the four slice ids, then the method's own
     * arguments. For example, call(STATUS, "H#m", "60103") gives --seed MODEL --seed STATUS --dump
     * bcm_mergecontrolstatus call H#m 60001 60120 60130 60140 60103.
     */
    private static HostRun call(String seed, String method, String... args) throws Exception {
        List<String> all = new ArrayList<>(List.of("--seed", MODEL));
        if (seed != null) {
            all.addAll(List.of("--seed", seed));
        }
        all.addAll(List.of("--dump", "bcm_mergecontrolstatus", "call", method));
        all.addAll(List.of(SLICE));
        all.addAll(List.of(args));
        HostRun run = HostRun.of(all.toArray(new String[0]));
        // The run's output is the assertion message, so a non-zero exit code shows what the run
        // printed.
        assertEquals(run.out, 0, run.rc);
        return run;
    }

    /** "org/currency:merge,calc,chk" of the model's status rows, sorted. */
    private static String states(HostRun run) {
        List<String> rows = new ArrayList<>();
        for (JSONObject r : run.rowsOfModel("bcm_mergecontrolstatus", 60001L)) {
            // Each row becomes org/currency followed by its merge, calculate and check statuses,
            // so one string compares all three status columns of every row at once.
            rows.add(r.getString("orgnumber") + "/" + r.getString("currencynumber") + ":" + r.getString("mergestatus")
                    + "," + r.getString("calculatestatus") + "," + r.getString("chkstatus"));
        }
        // Natural ordering makes the result independent of the dump's row order; for example,
        // B60/CNY sorts before B60/USD.
        rows.sort(null);
        return String.join(" ", rows);
    }

    /** Starting a check on B60 (USD) for its parent's CNY creates both of its currency rows; only the CNY row is "in progress". */
    @Test
    public void checkProcessingInitsTheControlRows() throws Exception {
        // Text arguments carry their own JSON quotes while ids stay bare, so the callee receives
        // "CNY" as a string and 60103 as a number.
        HostRun run = call(STATUS, HELPER + "#updateChkStatusProcessing", "60103", "\"CNY\"");
        assertEquals("A60/CNY:C,C,C B60/CNY:B,B,Z B60/USD:C,C,C P60/CNY:C,C,C", states(run));
    }

    /**
     * Resetting a calculated org resets its rows and its parent's merge status; a flow-locked org
     * refuses the reset and leaves its parents alone; a parent taken from the consolidated data
     * (CSTE) is not reset.
     */
    @Test
    public void calcResetReachesParentsUnlessLocked() throws Exception {
        HostRun run = call(STATUS, HELPER + "#updateCalcStatusByCurrencyNum", "\"B60\"", "\"USD\"");
        assertEquals("A60/CNY:C,C,C B60/USD:C,C,C P60/CNY:C,C,C", states(run));
        run = call(null, HELPER + "#updateCalcStatusByCurrencyNum", "\"A60\"", "\"CNY\"");
        assertEquals("A60/CNY:B,B,B B60/USD:C,C,C P60/CNY:B,C,C", states(run));

        // This run's exit code is not asserted; only the next reset's result shows that org 60101
        // now takes CSTE.
        HostRun.of("--seed", STATUS, "call", MergeControlHelper.class.getName() + "#saveMergeDataSet",
                SLICE[0], SLICE[1], SLICE[2], SLICE[3], "{\"60101\":\"CSTE\"}");
        run = call(null, HELPER + "#updateCalcStatusByCurrencyNum", "\"A60\"", "\"CNY\"");
        assertEquals("A60/CNY:B,B,B B60/USD:C,C,C P60/CNY:C,C,C", states(run));
    }

    /** Only merge orgs take a confirmation status: confirming a leaf changes nothing. */
    @Test
    public void confirmationIsKeptForParentsOnly() throws Exception {
        call(STATUS, HELPER + "#updateCheckStatusConfirm", "60102");
        // Leaf 60102 has no control row marked C, so the query returns an empty list.
        assertEquals(List.of(), HostRun.query("select forgnumber from t_bcm_mergecontrol where fmodelid = 60001 and fcheckstatus = 'C'"));
        call(null, HELPER + "#updateCheckStatusConfirm", "60101");
        assertEquals(List.of("P60"), HostRun.query("select forgnumber from t_bcm_mergecontrol where fmodelid = 60001 and fcheckstatus = 'C'"));
    }
}
