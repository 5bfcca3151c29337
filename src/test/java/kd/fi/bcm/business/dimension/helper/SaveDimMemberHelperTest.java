package kd.fi.bcm.business.dimension.helper;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class SaveDimMemberHelperTest {

    /** Deleting members logs one row per member, with its number and the delete operation. */
    @Test
    public void logsTheDeletedMembers() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/merge-model.sql",
                "call", SaveDimMemberHelper.class.getName() + "#saveDeleteLog", "\"bcm_entitymembertree\"", "[\"60102\",\"60103\"]", "7");
        assertEquals(run.out, 0, run.rc);
        assertEquals(List.of("A60|delete|60010|7", "B60|delete|60010|7"), HostRun.query("select fmembernumber, foperatenumber, fdimensionid, fcreateuserid"
                + " from t_bcm_dimensionmodifylog where fmodelid = 60001 order by fmembernumber"));
    }
}
