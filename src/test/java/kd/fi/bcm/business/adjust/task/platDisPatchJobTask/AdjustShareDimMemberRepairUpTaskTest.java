/*
 * Runs the shared-dimension member repair task for model 20001 on its own seed. The test then
 * checks entry account and custom-dimension ids and the head data columns afterwards.
 */
package kd.fi.bcm.business.adjust.task.platDisPatchJobTask;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class AdjustShareDimMemberRepairUpTaskTest {

    /** Shared account and custom members of the model move to the own member of their number. */
    @Test
    public void remapsSharedMembersOfTheModelOnly() throws Exception {
        // The task takes its model as a key=value argument, so other models' rows stay out of the
        // repair.
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/adjust-sharedim-repair.sql",
                "task", AdjustShareDimMemberRepairUpTask.class.getName(), "modelId=20001");
        assertEquals(run.out, 0, run.rc);
        // Entries 20041 and 20042 end on custom member 20031, and 20043 on 20024 and 20032;
        // 20042's account reads as null.
        assertEquals(List.of("20041|20021|20031", "20042|null|20031", "20043|20024|20032"),
                HostRun.query("select fid, faccountid, fdim1 from t_bcm_rptadjustdata where fid between 20041 and 20049 order by fid"));
        // Head 20051 ends blank in both data columns, while 20052 holds "d" and "s".
        assertEquals(List.of("20051| | ", "20052|d|s"),
                HostRun.query("select fid, fdata, fspreadjson from t_bcm_rptadjust where fid between 20051 and 20059 order by fid"));
    }
}
