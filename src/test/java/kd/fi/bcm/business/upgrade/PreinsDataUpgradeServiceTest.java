/*
 * Runs the preinstalled-data upgrade steps through HostRun and compares the result each one
 * reports. The prompt step is run twice, first without its table and then with a seed that creates
 * it, to show it refuses and then succeeds.
 */
package kd.fi.bcm.business.upgrade;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

/** The upgrade steps that run the preinstalled data scripts shipped under bcm/preinsdata. */
public class PreinsDataUpgradeServiceTest {

    /**
     * Runs the host with the given arguments and returns the result value as text; the exit code
     * isn't checked here.
     */
    private static String result(String... args) throws Exception {
        HostRun run = HostRun.of(args);
        return String.valueOf(run.value("result"));
    }

    /** Without the AI application's prompt table the step refuses; on it, the script runs and leaves its rows. */
    @Test
    public void promptScriptRunsOnlyOnThePromptTable() throws Exception {
        // Without the seed, the step reports failure with a message naming t_gai_prompt and does
        // not throw.
        assertEquals("{\"msg\":\"table 't_gai_prompt' not exists!\",\"success\":false}",
                result("upgrade", AIPromptUpgradeService.class.getName()));
        // The seed creates the table, so the same step now succeeds.
        assertEquals("{\"success\":true}", result("--seed", "src/test/resources/seed/gai-prompt-table.sql",
                "upgrade", AIPromptUpgradeService.class.getName()));
        // One row, id 1 and number P1, is left by the script.
        assertEquals("[1|P1]", HostRun.query("select fid, fnumber from t_gai_prompt").toString());
    }

    /** The large-text steps read their file lists and run what they name. */
    @Test
    public void largeTextListsAreRead() throws Exception {
        // Both large-text steps only need to report success; their effect on tables isn't checked.
        assertEquals("{\"success\":true}", result("upgrade", BcmNavigationLargeTextUpgradeService.class.getName()));
        assertEquals("{\"success\":true}",
                result("upgrade", BcmTemplateTransPromptLargeTextUpgradeService.class.getName()));
    }
}
