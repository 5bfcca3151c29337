/*
 * Runs batchSynchroMemberSlowEvolving for 29101 on the slow-evolving seed and checks the profiles
 * column of two members of cube ICS1 in olap_member.
 */
package kd.fi.bcm.business.serviceHelper;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class ICVersionServiceHelperTest {

    /** A version member with a forbidden record of type 0 turns external from its month on; one without records is left alone. */
    @Test
    public void memberWithForbiddenRecordsGetsItsPeriodScope() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/icversion-slowevolving.sql",
                "call", ICVersionServiceHelper.class.getName() + "#batchSynchroMemberSlowEvolving", "29101");
        assertEquals(run.out, 0, run.rc);
        // IC_A's profile starts as internal and turns external at 20230300; IC_B, which has no
        // records, keeps a null profile.
        assertEquals(List.of("IC_A|{\"parent\":{\"dateModel\":\"bcmGetDate\",\"initValue\":\"internal\",\"items\":{\"20230300\":\"external\"}}}",
                "IC_B|null"), HostRun.query("select member, profiles from olap_member where cube = 'ICS1' and member in ('IC_A', 'IC_B') order by member"));
    }
}
