/*
 * Exercises the removal of adjustments through three paths: an automatic clear by head id, a clear
 * by entry group, and a manual delete through AdjustClearOperation. It also covers the submitter
 * and reviewer stamps. Each test reseeds adjust-model.sql and then compares the surviving head and
 * entry ids of model 50001. The comparison shows exactly what each path removed. Host calls pass
 * their arguments as JSON text, so strings are quoted and id lists are written as arrays.
 */
package kd.fi.bcm.business.adjust.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashMultimap;

import kd.bos.context.RequestContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.adjust.operation.AdjustClearOperation;

public class AdjustClearServiceHelperTest {

    static final String SEED = "src/test/resources/seed/adjust-model.sql";
    static final String H = AdjustClearServiceHelper.class.getName() + "#";
    /**
     * Only heads 50201 to 50204 are compared, so rows other seeds may add stay out of the result.
     */
    static final String HEADS = "select fid from t_bcm_rptadjust where fid between 50201 and 50204 order by fid";
    /**
     * Every entry of model 50001 is listed, so an entry deleted under the wrong head would show up
     * here.
     */
    static final String ENTRIES = "select fid from t_bcm_rptadjustdata where fmodelid = 50001 order by fid";

    /** Clearing an automatic offset deletes its head and all its entries, nothing else. */
    @Test
    public void clearingAnAutoOffsetDeletesItWithItsEntries() throws Exception {
        // The arguments are a quoted source tag, then model, scenario, year, period and the head
        // ids to clear.
        HostRun run = HostRun.of("--seed", SEED, "call", H + "batchDeleteAutoAdjust", "\"test\"", "50001", "50101", "50111", "50121", "[50203]");
        // The successPkIds array must hold exactly the cleared head, and the host output serves as
        // the failure message.
        assertEquals(run.out, "[50203]", ((JSONObject) run.value("result")).getJSONArray("successPkIds").toString());
        assertEquals("[50201, 50202, 50204]", HostRun.query(HEADS).toString());
        // Both entries of 50203 are gone while those of the other heads remain, which shows that
        // clearing removes a whole head together with its entries.
        assertEquals("[50211, 50212, 50241]", HostRun.query(ENTRIES).toString());
    }

    /** Clearing by group deletes only the entries of the groups asked for; a head left with no entry goes too. */
    @Test
    public void clearingGroupsKeepsOtherGroupsAndTheirHead() throws Exception {
        // The empty id list makes the call update nothing; it only seeds the store under user
        // 50931 before the direct in-process call.
        HostRun.of("--seed", SEED, "--user", "50931", "call", H + "updateAdjustTimeMsg", "[]");
        HashMultimap<Long, String> groups = HashMultimap.create();
        groups.put(50203L, "G1");
        groups.put(50204L, "G1");
        // Worked case: G1 holds 50231 of head 50203 and 50241 of head 50204. Deleting both leaves
        // 50203 with its G2 entry 50232, so that head stays. Head 50204 has no entry left, so it
        // is dropped.
        AdjustClearServiceHelper.batchDeleteAutoAdjustGroup("test", 50001L, 50101L, 50111L, 50121L, groups);
        assertEquals("[50201, 50202, 50203]", HostRun.query(HEADS).toString());
        assertEquals("[50211, 50212, 50232]", HostRun.query(ENTRIES).toString());
        // The head that lost a group but survived records 50931 as its modifier.
        assertEquals("[50931]", HostRun.query("select fmodifierid from t_bcm_rptadjust where fid = 50203").toString());
    }

    /** The time stamps name the current user as submitter of submitted or audited heads, as reviewer of audited ones. */
    @Test
    public void timeStampsFollowTheHeadStatus() throws Exception {
        HostRun run = HostRun.of("--seed", SEED, "--user", "50932", "call", H + "updateAdjustTimeMsg", "[50201,50202]");
        assertEquals(run.out, 0, run.rc);
        // Head 50201 keeps 0 for submitter and reviewer, while the audited 50202 gets user 50932
        // in all three columns.
        assertEquals(Arrays.asList("50201|50932|0|0", "50202|50932|50932|50932"), HostRun.query(
                "select fid, fmodifierid, fsubmitterid, freviewerid from t_bcm_rptadjust where fid in (50201, 50202) order by fid"));
    }

    /** A manual delete is refused for an audited adjustment, with the status named. */
    @Test
    public void manualDeleteRefusesAuditedAdjustments() throws Exception {
        // Seeding under user 50902 matches the request context set next, which the in-process
        // operation runs under.
        HostRun.of("--seed", SEED, "--user", "50902", "call", H + "updateAdjustTimeMsg", "[]");
        // AdjustClearOperation reads the current user from the RequestContext, so the context must
        // be set before the operation is built.
        RequestContext.set(RequestContext.create("50902", "user50902", "tenant", "account"));
        AdjustClearOperation op = new AdjustClearOperation(50001L, 50101L, 50111L, 50121L, Arrays.asList(50201L, 50202L));
        op.excute();
        OperationResult result = op.getOperationResult();
        // Only 50201 succeeds; the audited 50202 is refused per head instead of failing the whole
        // batch.
        assertEquals("[50201]", result.getSuccessPkIds().toString());
        // The first error's message must contain the status fragment, and the full error list is
        // printed if it does not.
        assertTrue(result.getAllErrorInfo().toString(), result.getAllErrorInfo().get(0).getMessage().contains("审核"));
        // 50202 survives the refusal, and 50203 and 50204 were never named, so they stay as well.
        assertEquals("[50202, 50203, 50204]", HostRun.query(HEADS).toString());
    }
}
