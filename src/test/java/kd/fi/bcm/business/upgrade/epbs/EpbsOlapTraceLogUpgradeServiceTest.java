/*
 * Covers two steps of the trace log migration. The upgrade schedules a job, and the task run as
 * that job copies the logs of one time window into the platform table. Finally the job's saved
 * parameters are read to show where the next run will start.
 */
package kd.fi.bcm.business.upgrade.epbs;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.db.impl.H2Store;
import kd.fi.bcm.business.HostRun;

public class EpbsOlapTraceLogUpgradeServiceTest {

    /**
     * Loaded only by the task run, after the upgrade has scheduled the job.
     */
    private static final String SEED = "src/test/resources/seed/olap-tracelog-upgrade.sql";

    /** Gives the platform log table back the two columns the other trace log seed fills. */
    @After
    public void dropAddedColumns() throws Exception {
        try (Connection con = H2Store.getConnection(); Statement st = con.createStatement()) {
            // "if exists" lets the teardown run even when the task failed before the columns were
            // added.
            st.execute("alter table t_epbs_traceoplog drop column if exists fusername, fopname, fopdesc, fopdate, ftraceid, fdetail");
        }
    }

    /**
     * The upgrade plans the migration job once, however often it runs; the job copies the logs of
     * its window (start open, end closed) over their old copies and saves where it got to.
     */
    @Test
    public void plansTheJobOnceAndTheJobCopiesItsWindow() throws Exception {
        assertEquals(0, HostRun.of("upgrade", EpbsOlapTraceLogUpgradeService.class.getName()).rc);
        // Running the upgrade a second time must not plan a second job.
        assertEquals(0, HostRun.of("upgrade", EpbsOlapTraceLogUpgradeService.class.getName()).rc);
        List<String> jobs = HostRun.query("select j.fid from epbs_sch_schedule s join epbs_sch_job j on s.fjobid = j.fid"
                + " where s.fnumber = 'cm_EpbsOlapTraceLogUpgrade_S'");
        // Exactly one job joined to the named schedule proves the job was planned once.
        assertEquals(1, jobs.size());
        String job = jobs.get(0);

        // The window and the job id go to the task as key=value arguments.
        HostRun run = HostRun.of("--seed", SEED, "task", BcmOlapTraceLogUpgradeTask.class.getName(),
                "starttime=2026-01-01 00:00:00", "endtime=2026-03-01 00:00:00", "job=" + job);
        assertEquals(run.out, 0, run.rc);
        // Of ids 40801 to 40804, only two end in the platform table, with their operation names
        // and unique ids.
        assertEquals("[40801|save|11, 40802|calc|12]", HostRun.query(
                "select fid, fopname, funiqueid from t_epbs_traceoplog where fid between 40801 and 40804 order by fid").toString());
        // The job's saved start time is set to the end of the window just copied, so the next run
        // resumes from there.
        assertEquals("2026-03-01 00:00:00", JSON.parseObject(HostRun.query(
                "select fparams from epbs_sch_job where fid = '" + job + "'").get(0)).getString("starttime"));
    }
}
