/*
 * Commits seeded reports through updateReportStatus as user 7 and reads the resulting
 * bcm_reportentity rows from the run's dump.
 */
package kd.fi.bcm.business.serviceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.business.CalcCube;
import kd.fi.bcm.business.HostRun;

public class ReportServiceHelperTest {

    /**
     * Dumping bcm_reportentity is what lets run.row read the reports afterwards; the ids are
     * passed as a JSON array.
     */
    private static HostRun commit(String reportIds) throws Exception {
        return HostRun.of("--seed", "src/test/resources/seed/report-commit.sql", "--user", "7", "--dump", "bcm_reportentity",
                "call", ReportServiceHelper.class.getName() + "#updateReportStatus", "\"COMMIT\"", reportIds);
    }

    /**
     * Committing completed reports stores the committer, the commit time and first commit time and
     * counts the commit; a report nobody completed is refused and keeps its status.
     */
    @Test
    public void commitStoresTheCommitterAndRefusesAnUncompletedReport() throws Exception {
        CalcCube.build();
        HostRun run = commit("[70311,70312]");
        assertEquals(run.out, 0, run.rc);
        for (long id : new long[]{70311L, 70312L}) {
            JSONObject report = run.row("bcm_reportentity", id);
            // D, committer 7 (the --user) and a commit count of 1 are expected for both completed
            // reports.
            assertEquals("D:7:1", report.getString("reportstatus") + ":" + report.getLongValue("commitor") + ":" + report.getIntValue("committimes"));
            assertTrue(report.toJSONString(), report.containsKey("committime") && report.containsKey("firstcommittime"));
        }
        run = commit("[70313]");
        // Report 70313 has no completer, so the commit throws the business exception with this
        // message.
        assertTrue(run.out, run.out.contains("threw: kd.bos.exception.KDBizException: 存在编制完成人或编制完成时间为空的记录。"));
        // The refused report keeps status B.
        assertEquals("B", run.row("bcm_reportentity", 70313L).getString("reportstatus"));
    }
}
