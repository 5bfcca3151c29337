/*
 * Runs an adjustment copy as a given user on seeded model and permission data, then checks which
 * adjustments were copied and what rows reached t_bcm_rptadjust. copyAs seeds the database, sets
 * the request context to the user and executes the copy. Each test then reads the operation result
 * and queries the table, so the query must come after copyAs.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.adjust.operation.AdjustCopyOperation;

public class AdjustCheckPermValidatorTest {

    private static AdjustCopyOperation copyAs(String userId) throws Exception {
        // The call's own output is unused; it runs for the two seed files, which must be loaded
        // before the context is set and the copy runs.
        HostRun.of("--seed", "src/test/resources/seed/adjust-model.sql", "--seed", "src/test/resources/seed/perm-adjust.sql",
                "call", "kd.fi.bcm.business.adjust.AdjustmentServiceHelper#getDefaultCvtRate", "50001");
        // Sets the current user before the copy so that its permission check sees that user; the
        // user name is "user" followed by the id.
        RequestContext.set(RequestContext.create(userId, "user" + userId, "tenant", "account"));
        AdjustCopyOperation copy = new AdjustCopyOperation(50001L, 50101L, 50111L, 50122L, Collections.singletonList(50201L), false);
        copy.excute();
        return copy;
    }

    /**
     * A user who is no model administrator copies an adjustment of an org that the member
     * permission of his user group lets him write (granted on the parent with its descendants).
     */
    @Test
    public void copyByAUserWithWritePermissionOnTheOrgSucceeds() throws Exception {
        AdjustCopyOperation copy = copyAs("93001");
        // The message is the error info, so a refused copy shows why it failed.
        assertEquals(copy.getOperationResult().getAllErrorInfo().toString(), "[50201]", copy.getOperationResult().getSuccessPkIds().toString());
        assertEquals("[1]", HostRun.query("select count(*) from t_bcm_rptadjust where fperiodid = 50122 and fentity = 50132").toString());
    }

    /** A user who may only read the org is refused, and nothing is copied. */
    @Test
    public void copyByAReadOnlyUserIsRefused() throws Exception {
        AdjustCopyOperation copy = copyAs("93002");
        assertEquals("[]", copy.getOperationResult().getSuccessPkIds().toString());
        String errors = copy.getOperationResult().getAllErrorInfo().toString();
        assertTrue(errors, errors.contains("ADJC") && errors.contains("无权或者只读"));
        // Counts every row of the target period, not just one entity, so any copy at all fails
        // this.
        assertEquals("[0]", HostRun.query("select count(*) from t_bcm_rptadjust where fperiodid = 50122").toString());
    }
}
