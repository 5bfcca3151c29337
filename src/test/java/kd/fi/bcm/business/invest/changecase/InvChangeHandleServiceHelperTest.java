/*
 * Tests InvChangeHandleServiceHelper.handleAfterMerge in host runs on the cube and change-case
 * seeds, plus any extra seeds, for G87 in M03 with a chosen process list. The CELLS query then
 * reads back cube CK87's cells outside IRpt.
 */
package kd.fi.bcm.business.invest.changecase;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class InvChangeHandleServiceHelperTest {

    /** The cells of CK87 outside IRpt, as entity/account/process value. */
    private static final String CELLS = "select regexp_replace(replace(replace(coord, char(30), '='), char(31), ','),"
            + " 'Account=(\\w+),.*Entity=(\\w+),.*Process=(\\w+),.*', '$2/$1/$3 ') || val from olap_cell"
            + " where cube = 'CK87' and coord not like '%IRpt%' order by 1";

    /**
     * Extra seeds are appended after the two base seeds, so they load last. The context JSON names
     * the model, org, year, period and scenario, and processes is a JSON array of process numbers.
     */
    private static HostRun handleAfterMerge(String processes, String... moreSeeds) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("--seed", "src/test/resources/seed/inv-cube.sql",
                "--seed", "src/test/resources/seed/inv-changecase.sql"));
        for (String seed : moreSeeds) {
            Collections.addAll(args, "--seed", seed);
        }
        Collections.addAll(args, "call", InvChangeHandleServiceHelper.class.getName() + "#handleAfterMerge",
                "{\"model\":{\"id\":87001,\"number\":\"CK87\"},\"org\":{\"id\":87101,\"number\":\"G87\"},"
                        + "\"fy\":{\"id\":87130,\"number\":\"FY2026\"},\"period\":{\"id\":87140,\"number\":\"M03\"},"
                        + "\"scenario\":{\"id\":87120,\"number\":\"S87\"}}", processes);
        return HostRun.of(args.toArray(new String[0]));
    }

    /**
     * After G87's merge, in the DADJ group (doDAdjAndDeje), the unhandled page carries E87's K1
     * (the case's scope) to H87, on K3 as the case line maps it; K2 stays behind, and the handled
     * page carries nothing.
     */
    @Test
    public void carriesTheCaseScopeThroughItsLineToTheTargetAfterMerge() throws Exception {
        HostRun run = handleAfterMerge("[\"DADJ\"]");
        assertEquals(run.out, 0, run.rc);
        // Source cells stay as they were. H87's K3 in DADJ receives E87's K1 value of 50, printed
        // with two decimals, and K2's 20 is not carried.
        assertEquals(run.out, "[E87/K1/DADJ 50, E87/K2/DADJ 20, G87_E87/K1/ADJ 70, H87/K3/DADJ 50.00]",
                HostRun.query(CELLS).toString());
    }

    /**
     * In an org-relation process group (ADJ, from doElim) the data stands under parent_org
     * members: G87_E87's K1 lands on G87_H87.
     */
    @Test
    public void carriesARelationProcessFromParentOrgToParentOrg() throws Exception {
        HostRun run = handleAfterMerge("[\"ADJ\"]");
        assertEquals(run.out, 0, run.rc);
        // With ADJ, G87_E87's K1 value of 70 lands on G87_H87's K3 under the same process.
        assertEquals(run.out, "[E87/K1/DADJ 50, E87/K2/DADJ 20, G87_E87/K1/ADJ 70, G87_H87/K3/ADJ 70.00]",
                HostRun.query(CELLS).toString());
    }

    /** Two source cells that the case's lines map onto one target cell (E87's K1 50 and K2 20 onto K3) carry their sum. */
    @Test
    public void sumsTheCellsThatLandOnOneTarget() throws Exception {
        HostRun run = handleAfterMerge("[\"DADJ\"]", "src/test/resources/seed/inv-changecase-merge.sql");
        assertEquals(run.out, 0, run.rc);
        // With the extra seed, K1's 50 and K2's 20 both map to K3, which gets 50 plus 20, or 70.
        assertEquals(run.out, "[E87/K1/DADJ 50, E87/K2/DADJ 20, G87_E87/K1/ADJ 70, H87/K3/DADJ 70.00]",
                HostRun.query(CELLS).toString());
    }
}
