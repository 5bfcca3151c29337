/*
 * Checks the rows SaveDimMemberHelper writes to t_bcm_dimensionmodifylog: saveDeleteLog for
 * members of the org tree, and saveLog for edited account, period and org members. The second
 * test's later runs carry no --seed, so they build on what its first run seeded. That includes the
 * org that batchCreateEntity creates for the third edit.
 */
package kd.fi.bcm.business.dimension.helper;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class SaveDimMemberHelperTest {

    /** Deleting members logs one row per member, with its number and the delete operation. */
    @Test
    public void logsTheDeletedMembers() throws Exception {
        // Arguments are the tree entity, the member ids as strings, and 7, which appears as the
        // creating user id.
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/merge-model.sql",
                "call", SaveDimMemberHelper.class.getName() + "#saveDeleteLog", "\"bcm_entitymembertree\"", "[\"60102\",\"60103\"]", "7");
        assertEquals(run.out, 0, run.rc);
        // Both rows carry dimension 60010.
        assertEquals(List.of("A60|delete|60010|7", "B60|delete|60010|7"), HostRun.query("select fmembernumber, foperatenumber, fdimensionid, fcreateuserid"
                + " from t_bcm_dimensionmodifylog where fmodelid = 60001 order by fmembernumber"));
    }

    /**
     * As a member form logs its save: an account's new simple name and merge flag, a period's new
     * simple name and last period, and the new name of an org that the API created (its name record
     * unchanged), each give one edit row with the old and the new value.
     */
    @Test
    public void logsTheEditedPropertiesOfAnAccountAPeriodAndAnOrg() throws Exception {
        String saveLog = SaveDimMemberHelper.class.getName() + "#saveLog";
        // Each edit passes the entity, the id and only the changed fields. The log rows hold the
        // stored value as the before value and the passed one as the after value.
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/dim-members.sql", "call", saveLog,
                "{\"@entity\":\"bcm_accountmembertree\",\"id\":22131,\"simplename\":\"a\",\"isparticipmerge\":true}");
        assertEquals(run.out, 0, run.rc);
        run = HostRun.of("call", saveLog, "{\"@entity\":\"bcm_periodmembertree\",\"id\":22161,\"simplename\":\"m\",\"lastperiod\":\"M12\"}");
        assertEquals(run.out, 0, run.rc);
        run = HostRun.of("call", MemberServiceHelper.class.getName() + "#batchCreateEntity", "\"SD22\"", "[{\"schemeNum\":\"S22\",\"number\":\"E22\","
                + "\"name\":\"e 22\",\"parentNum\":\"P22\",\"changeType\":\"initNewlyAdded\",\"effectDate\":\"2026-03-01\",\"currency\":\"CNY\",\"aggoprt\":\"1\"}]");
        assertEquals(run.out, 0, run.rc);
        String org = HostRun.query("select fid from t_bcm_structofent where fmodelid = 22001 and fnumber = 'E22'").get(0);
        run = HostRun.of("call", saveLog, "{\"@entity\":\"bcm_entitymembertree\",\"id\":" + org + ",\"name\":\"e 23\"}");
        assertEquals(run.out, 0, run.rc);
        // The before value is trimmed so a blank old value compares as empty. The merge flag is
        // logged as display text, not as a boolean.
        assertEquals(List.of("A22|edit_alias||a", "A22|edit_if_merge_account|否|是", "E22|edit_name|e 22|e 23", "M01|edit_alias||m",
                "M01|edit_period_lastperiod||M12"),
                HostRun.query("select fmembernumber, foperatenumber, trim(fmodifybefore), fmodifyafter from t_bcm_dimensionmodifylog"
                        + " where fmodelid = 22001 and foperatenumber <> 'batch_create' order by fmembernumber, foperatenumber"));
    }
}
