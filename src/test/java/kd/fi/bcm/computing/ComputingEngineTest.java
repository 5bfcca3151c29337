/*
 * Builds rule scripts with RunScriptBuilder and AggScriptBuilder and runs them against cube EG90,
 * read and written through EngineCube. The run test checks computation and clearing limited to a
 * scope. The agg test checks roll-up into parents, and the last test checks that failing scripts
 * write nothing.
 */
package kd.fi.bcm.computing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.script.AggScriptBuilder;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.PairList;

/** The rule functions run and agg, as the project's script builders emit them, on cube EG90. */
public class ComputingEngineTest {

    /**
     * Resets EG90 to its fixed starting cells before each test, so a write in one test never leaks
     * into another.
     */
    @Before
    public void cube() throws Exception {
        EngineCube.reset();
    }

    /** v(target) = expression is computed for the cells in scope only; null clears within the scope alone. */
    @Test
    public void runComputesAndClearsWithinItsScope() {
        // Builds v(Account R2) = v(Account R1)*3-1. endRunExpress closes the expression before the
        // scope is added.
        RunScriptBuilder run = new RunScriptBuilder("EG90");
        run.appendV(new PairList<String, String>().addPair("Account", "R2"));
        run.appendEqualSign();
        run.appendV(new PairList<String, String>().addPair("Account", "R1"));
        run.appendStr("*3-");
        run.appendStr("1");
        run.endRunExpress();
        // Only Entity B90 is in scope.
        run.addDimensionScope("Entity", "B90");
        run.runScript();
        // B90's R1 is 20 (see below), and 20*3-1 gives 59.
        assertEquals("59", EngineCube.get("B90", "R2"));
        // A90 is outside the scope, so its R2 stays empty.
        assertNull(EngineCube.get("A90", "R2"));

        RunScriptBuilder clear = new RunScriptBuilder("EG90");
        // The target fixes only Scenario S90, so every cell of that scenario in scope is cleared.
        clear.appendV(new PairList<String, String>().addPair("Scenario", "S90"));
        clear.appendEqualSign();
        clear.appendStr("null");
        clear.endRunExpress();
        clear.addDimensionScope("Entity", "A90");
        clear.runScript();
        assertNull(EngineCube.get("A90", "R1"));
        // A90's R1 is gone, while B90's R1 keeps 20 because B90 was out of this scope.
        assertEquals("20", EngineCube.get("B90", "R1"));
    }

    /** agg adds children into their parents, lowest level first and one dimension after the other. */
    @Test
    public void aggAddsChildrenIntoParents() {
        // Aggregates Entity along Entity and Account along Account, limited to scenario S90.
        AggScriptBuilder agg = new AggScriptBuilder("scope",
                new PairList<String, String>().addPair("Entity", "Entity").addPair("Account", "Account"));
        agg.addDimensionScope("Scenario", "S90");
        // Data status isn't updated, so only cell values change.
        agg.setNeedUpdateDataStatus(false);
        OlapServiceHelper.excuteAggScript("EG90", agg);
        // P90 collects its children's R1, such as B90's 20, into 30, and the Account total of P90
        // is 30 as well.
        assertEquals("30", EngineCube.get("P90", "R1"));
        assertEquals("30", EngineCube.get("P90", "Account"));
        assertEquals("10", EngineCube.get("A90", "Account"));
    }

    /** A script error or a target outside the cube fails the run and writes nothing. */
    @Test
    public void failingScriptsFail() {
        // The first script targets member NOPE, which the cube lacks, and the second ends on a
        // dangling "*".
        for (String expr : new String[]{"v('Account@NOPE')=v('Account@R1')", "v('Account@R2')=v('Account@R1')*"}) {
            RunScriptBuilder run = new RunScriptBuilder("EG90");
            run.appendStr(expr);
            run.endRunExpress();
            try {
                run.runScript(false);
                // Reaching this line means no exception was thrown, so the test fails with the
                // script's text.
                throw new AssertionError(expr);
            } catch (KDBizException e) {
                assertTrue(e.getMessage(), e.getMessage().length() > 0);
            }
        }
        // After both failures B90's R2 is still empty, just as the reset left it.
        assertNull(EngineCube.get("B90", "R2"));
    }
}
