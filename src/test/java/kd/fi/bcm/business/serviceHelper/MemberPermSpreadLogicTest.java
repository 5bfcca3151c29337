/*
 * Calls getDistributeMemberPerm through the host as user 7 on the extension-member seed and checks
 * the first output line, which prints the result map.
 */
package kd.fi.bcm.business.serviceHelper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class MemberPermSpreadLogicTest {

    /**
     * A permission on an extension group over all its details reaches its fields, not the group:
     * the extension structure keeps no leaf flag.
     */
    @Test
    public void extensionPermissionOverAllDetailsReachesTheFields() throws Exception {
        // The arguments are, in order, the entity "bcm_structofextend", 77, 9 and 7; --user 7 sets
        // the acting user.
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/memberperm-extend.sql", "--user", "7",
                "call", MemberPermSpreadLogic.class.getName() + "#getDistributeMemberPerm", "\"bcm_structofextend\"", "77", "9", "7");
        // Members 502 and 503, the fields, each get 2; the group itself has no entry.
        assertEquals(run.out, "result: {502:2,503:2}", run.out.trim().split("\n")[0]);
    }
}
