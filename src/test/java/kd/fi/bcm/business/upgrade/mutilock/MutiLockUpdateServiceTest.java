/*
 * Runs MutiLockUpdateService on a seeded model 41101 and reads back the plans made per stage,
 * where its lock scopes went and the submit and edit settings of each new plan. A second run
 * checks that the split isn't repeated.
 */
package kd.fi.bcm.business.upgrade.mutilock;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class MutiLockUpdateServiceTest {

    /**
     * Returns the first column of the first row; it fails if the query finds nothing.
     */
    private static String one(String sql) throws Exception {
        return HostRun.query(sql).get(0);
    }

    /**
     * An unsplit plan is split into one plan a submit stage, with a submit and an edit member scope
     * of the known members; its scopes move to the stage's plan and take the locked member. A
     * second run finds nothing left to split.
     */
    @Test
    public void splitsOldPlansPerStage() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/mutilock-upgrade.sql",
                "upgrade", MutiLockUpdateService.class.getName());
        assertEquals(run.out, "{\"success\":true}", String.valueOf(run.value("result")));
        // The generated ids of the plans for stages 41131 and 41132 are read so the later checks
        // can name them.
        String a = one("select fid from t_bcm_datalockplan where fmodelid = 41101 and fstageid = 41131");
        String b = one("select fid from t_bcm_datalockplan where fmodelid = 41101 and fstageid = 41132");
        // The old plan 41141 is flagged as updated, which is what lets a later run skip it.
        assertEquals("1", one("select fisupdated from t_bcm_datalockplan where fid = 41141"));
        // Scope 41161 moves to plan a with member L1 and 41162 to plan b with LX. 41163 stays on
        // plan 41142 with a blank member.
        assertEquals("[41161|" + a + "|L1, 41162|" + b + "|LX, 41163|41142| ]", HostRun.query(
                "select fid, fschemeid, fdim1 from t_bcm_lockscope where fid between 41161 and 41163 order by fid").toString());
        // Each new plan has an edit row (0) and a submit row (1). The left join gives plan a's
        // rows member 41121 and leaves plan b's rows with null, having no member scope.
        assertEquals("[" + a + "|0|41121, " + a + "|1|41121, " + b + "|0|null, " + b + "|1|null]", HostRun.query(
                "select s.fplanid, s.fissubmit, m.fmember from t_bcm_datalocksetting_new s"
                        + " left join t_bcm_datalocksetting_new_memscope m on m.fid = s.fid where s.fmodelid = 41101"
                        + " order by s.fplanid, s.fissubmit").toString());

        // A second run exits cleanly and the model still has four plans, so nothing was split
        // again.
        assertEquals(0, HostRun.of("upgrade", MutiLockUpdateService.class.getName()).rc);
        assertEquals("4", one("select count(*) from t_bcm_datalockplan where fmodelid = 41101"));
    }
}
