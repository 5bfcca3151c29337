/*
 * Seeds run records 1101 to 1103, runs BizRuleExecuteLogCleanTask as the scheduler would, and
 * lists the ids in that range that remain.
 */
package kd.fi.bcm.business.computing.task;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class BizRuleExecuteLogCleanTaskTest {

    /** The scheduler runs the task: run records older than a month go, the younger stay. */
    @Test
    public void clearsRunRecordsOlderThanAMonth() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/brexecinfo-clean.sql",
                "--dump", "bcm_brexecuteinfoentity", "task", BizRuleExecuteLogCleanTask.class.getName());
        assertEquals(run.out, 0, run.rc);
        // Only 1101 is removed.
        assertEquals(run.out, "[1102,1103]", run.ids("bcm_brexecuteinfoentity", 1101, 1103));
    }
}
