/*
 * Exercises AdjustmentServiceHelper on model 50001 in two ways. One is host calls that pass
 * adjust-model.sql and run one static method as a given user. The other is direct in-process calls
 * after a seeding run has filled the store. Outcomes are read from printed results, exit codes, or
 * queries on the t_bcm tables and olap_cell. Runs without --seed work on whatever the previous run
 * left, so the later steps of a test depend on the state of the earlier ones.
 */
package kd.fi.bcm.business.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.impl.H2Store;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;

public class AdjustmentServiceHelperTest {

    static final String SEED = "src/test/resources/seed/adjust-model.sql";
    /**
     * A holds the helper's class name, so targets are written as A#method.
     */
    static final String A = AdjustmentServiceHelper.class.getName();

    /**
     * Places --seed, --user, call and the target ahead of the method's own arguments, so every
     * call passes the seed again.
     */
    static HostRun call(String user, String method, String... args) throws Exception {
        String[] head = {"--seed", SEED, "--user", user, "call", A + "#" + method};
        // copyOf pads the array with nulls, which arraycopy then overwrites with args.
        String[] all = Arrays.copyOf(head, head.length + args.length);
        System.arraycopy(args, 0, all, head.length, args.length);
        return HostRun.of(all);
    }

    /** A number is taken within model, scene, year and period; the re-check skips the adjustment itself. */
    @Test
    public void numberCheckFindsTakenNumbersButNotTheAdjustmentItself() throws Exception {
        // The model comes first, then three context ids and the quoted number. ADJ-2 is already
        // taken in that context and ADJ-9 is not.
        assertEquals(true, call("1", "newAdjustNumberIsExist", "50001", "50111", "50101", "50121", "\"ADJ-2\"").value("result"));
        assertEquals(false, call("1", "newAdjustNumberIsExist", "50001", "50111", "50101", "50121", "\"ADJ-9\"").value("result"));
        // This variant takes the adjustment id first. 50202, which owns ADJ-2, is skipped in its
        // own check, while 50201 does find ADJ-2.
        assertEquals(false, call("1", "adjustNumberIsExist", "50202", "50001", "50111", "50101", "50121", "\"ADJ-2\"").value("result"));
        assertEquals(true, call("1", "adjustNumberIsExist", "50201", "50001", "50111", "50101", "50121", "\"ADJ-2\"").value("result"));
    }

    /** Audit writes the adjustment's balances (by account direction) to the model's cube; send-back clears them. */
    @Test
    public void auditWritesTheEntriesToTheCubeAndSendBackClearsThem() throws Exception {
        // This run only leaves the store seeded for the in-process calls below; its own result is
        // not checked.
        HostRun.of("--seed", SEED, "call", A + "#getDefaultCvtRate", "50001");
        // Dropping a cube that does not exist may throw. Catching it lets the test start from a
        // new ADJ50 cube either way.
        try {
            OlapServiceHelper.dropCubeSchemes("ADJ50");
        } catch (RuntimeException e) {
            // no cube yet
        }
        OlapServiceHelper.createCubeSchemes(BusinessDataServiceHelper.loadSingle(50001L, "bcm_model"));
        // Each inner array is a dimension followed by its members. The dimension name is also
        // passed as its short number.
        String[][] dims = {{"Entity", "ADJG", "ADJC"}, {"Scenario", "ADJS"}, {"Year", "FY2026"}, {"Period", "M01"},
                {"Currency", "CNY"}, {"Account", "A1", "A2"}, {"AuditTrail", "EJE"}, {"Process", "EIRpt", "IRpt"}};
        for (String[] d : dims) {
            OlapServiceHelper.batchCreateDimensionSchemes("ADJ50", d[0], d[0], Arrays.copyOfRange(d, 1, d.length));
        }
        String cells = "select val from olap_cell where cube = 'ADJ50' and val is not null order by coord";
        // Arguments after the empty options are the ids [50201], true for audit, the type and a
        // last flag.
        HostRun run = call("1", "sycToMDD", "{}", "[50201]", "true", "\"ADJUST\"", "false");
        assertEquals(run.out, 0, run.rc);
        // The status is 3 after the audit call and 5 after the send-back call below.
        assertEquals("[3]", HostRun.query("select fstatus from t_bcm_rptadjust where fid = 50201").toString());
        // A1 (debit 100) and A2 (credit 100), each as credit less debit
        assertEquals("[-100.00000000000000, 100.00000000000000]", HostRun.query(cells).toString());
        // Without --seed, the send-back works on the status and cells the audit left behind.
        run = HostRun.of("call", A + "#sycToMDD", "{}", "[50201]", "false", "\"ADJUST\"", "false");
        assertEquals(run.out, 0, run.rc);
        assertEquals("[5]", HostRun.query("select fstatus from t_bcm_rptadjust where fid = 50201").toString());
        // Cleared cells are gone or null, so the filter on non-null values returns nothing.
        assertEquals("[]", HostRun.query(cells).toString());
    }

    /** Audit confirms the check record an adjustment was made from; unaudit drops the link and reopens it. */
    @Test
    public void auditConfirmsTheMappedCheckRecordAndUnauditReopensIt() throws Exception {
        // Audit of adjustment 50202 as user 1, in the context given by the four ids.
        HostRun run = call("1", "updateCheckTmplState", "50001", "50101", "50111", "50121", "[50202]", "true");
        assertEquals(run.out, 0, run.rc);
        // Status 2, the adjustment's number, fisautoelim 0, and modifier 1 taken from --user 1.
        assertEquals(Arrays.asList("2|ADJ-2|0|1"),
                HostRun.query("select fstatus, fadjustnumber, fisautoelim, fmodifierid from t_bcm_checkrecord where fid = 50301"));
        assertEquals("[1]", HostRun.query("select count(*) from t_bcm_linkadjust_mapping where fid = 50311").toString());

        // The unaudit runs as user 7 on the audited state, without reseeding.
        run = HostRun.of("--user", "7", "call", A + "#updateCheckTmplState", "50001", "50101", "50111", "50121", "[50202]", "false");
        assertEquals(run.out, 0, run.rc);
        // Status 1, the number reset to a single space, fisautoelim 1 and modifier 7; the mapping
        // row 50311 is then deleted.
        assertEquals(Arrays.asList("1| |1|7"),
                HostRun.query("select fstatus, fadjustnumber, fisautoelim, fmodifierid from t_bcm_checkrecord where fid = 50301"));
        assertEquals("[0]", HostRun.query("select count(*) from t_bcm_linkadjust_mapping where fid = 50311").toString());
    }

    /** A dimension added to the model gets its default member on every entry that has none. */
    @Test
    public void addedDimensionGetsItsDefaultMemberOnEntries() throws Exception {
        HostRun.of("--seed", SEED, "call", A + "#getDefaultCvtRate", "50001");
        try (Connection con = H2Store.getConnection(); Statement st = con.createStatement()) {
            // Gives entry 50241 a dim1 member beforehand, so the test can show that existing
            // members are left alone.
            st.executeUpdate("update t_bcm_rptadjustdata set fdim1 = 50182 where fid = 50241");
        }
        // The arguments are the model, 50019, the field dim1, the default member 50181 and the
        // member entity. No reseed, so the update above stays.
        HostRun run = HostRun.of("call", A + "#updateAdjust2AddDim", "50001", "50019", "\"dim1\"", "50181", "\"bcm_userdefinedmembertree\"");
        assertEquals(run.out, true, run.value("result"));
        // Entries 50211 and 50232 had no dim1 member and now take 50181, while 50241 keeps 50182.
        assertEquals(Arrays.asList("50211|50181", "50232|50181", "50241|50182"), HostRun.query(
                "select fid, fdim1 from t_bcm_rptadjustdata where fid in (50211, 50232, 50241) order by fid"));
    }

    /** A new entry takes the user's own default members; dimensions without one get "0". */
    @Test
    public void entryDefaultsAreTheUsersOwn() throws Exception {
        // The result maps each dimension to an object whose p2 is the default member id as text.
        JSONObject own = (JSONObject) call("50902", "getUserDefineDimSet", "50001", "null").value("result");
        assertEquals("50152", own.getJSONObject("Account").getString("p2"));
        assertEquals("0", own.getJSONObject("Entity").getString("p2"));
        JSONObject other = (JSONObject) call("50903", "getUserDefineDimSet", "50001", "null").value("result");
        // Another user's Account default is "0", so the defaults found depend on the user.
        assertEquals("0", other.getJSONObject("Account").getString("p2"));
    }

    /** A linkage adjustment may go on only while its source is in the asked status; others judge themselves. */
    @Test
    public void linkageAdjustmentsFollowTheirSourceStatus() throws Exception {
        HostRun.of("--seed", SEED, "call", A + "#getDefaultCvtRate", "50001");
        // The heads are loaded in-process with only the fields the status check reads.
        List<DynamicObject> heads = Arrays.asList(BusinessDataServiceHelper.load("bcm_rptadjust",
                "id,number,status,entrysource,linkagelinksource", new QFilter("id", "in", Arrays.asList(50201L, 50205L, 50206L)).toArray()));
        OperationResult result = new OperationResult();
        // All three ids start as successes. The check removes the refused ones and records an
        // error for each.
        result.getSuccessPkIds().addAll(Arrays.asList(50201L, 50205L, 50206L));
        Map<Long, Boolean> passed = AdjustmentServiceHelper.batchCheckSourceAdjust(heads, RptAdjustStatusEnum.AUDIT, result);
        // The TreeMap sorts the keys so the string is stable. Only 50206 fails, because its source
        // is not in AUDIT status.
        assertEquals("{50201=true, 50205=true, 50206=false}", new TreeMap<>(passed).toString());
        assertEquals("[50201, 50205]", result.getSuccessPkIds().toString());
        assertTrue(result.getAllErrorInfo().get(0).getMessage().contains("未审核"));
        DynamicObject saved = heads.stream().filter(h -> h.getLong("id") == 50201L).findFirst().get();
        // With the flag true, 50201 passes for SAVE and fails for AUDIT, so its own status is what
        // is judged.
        assertTrue(AdjustmentServiceHelper.checkAdjustStatus(saved, RptAdjustStatusEnum.SAVE, true));
        assertFalse(AdjustmentServiceHelper.checkAdjustStatus(saved, RptAdjustStatusEnum.AUDIT, true));
    }

    /** Only a user with the item through a role, or a model administrator, passes; anyone else is refused. */
    @Test
    public void permissionCheckRefusesUsersWithoutTheItem() throws Exception {
        // The arguments are the model, the form entity and the permission item number.
        String[] args = {"50001", "\"bcm_rptadjust\"", "\"ADJ-AUDIT\""};
        // Exit code 0 means the check passed. A refusal ends the call with exit code 1 and prints
        // the message.
        assertEquals(0, call("50901", "checkPermission", args).rc);
        assertEquals(0, call("50902", "checkPermission", args).rc);
        HostRun refused = call("50903", "checkPermission", args);
        assertEquals(1, refused.rc);
        assertTrue(refused.out, refused.out.contains("无执行操作权限"));
        // The same user who passed above is refused for another item, so the grant is per item.
        assertEquals(1, call("50901", "checkPermission", "50001", "\"bcm_rptadjust\"", "\"OTHER\"").rc);
    }

    /** The lock on an adjustment is granted to its holder again, refused to another user until released. */
    @Test
    public void mutexIsRefusedToOtherUsersUntilReleased() throws Exception {
        // Releases any lock user 50911 holds before the test starts.
        HostRun.of("--user", "50911", "call", A + "#batchRelease", "[\"50201\"]");
        assertEquals("{\"p1\":\"50201\"}", call("50911", "requestMutex", "50201").value("result").toString());
        // A repeated request by the holder is granted again with the same answer.
        assertEquals("{\"p1\":\"50201\"}", call("50911", "requestMutex", "50201").value("result").toString());
        JSONObject other = (JSONObject) call("50912", "requestMutex", "50201").value("result");
        // For another user, p2 carries a message that names the holder 50911.
        assertTrue(other.toString(), other.getString("p2").contains("50911"));
        HostRun.of("--user", "50911", "call", A + "#batchRelease", "[\"50201\"]");
        assertEquals("{\"p1\":\"50201\"}", call("50912", "requestMutex", "50201").value("result").toString());
        // Released at the end, so later runs start unlocked.
        HostRun.of("--user", "50912", "call", A + "#batchRelease", "[\"50201\"]");
    }

    /** Balance: each group (by group number, else by entity) must have debit = credit within the tolerance. */
    @Test
    public void balanceCheckComparesDebitAndCreditPerGroup() throws Exception {
        HostRun.of("--seed", SEED, "call", A + "#getDefaultCvtRate", "50001");
        List<DynamicObject> balanced = entries(50211L, 50212L);
        List<DynamicObject> oneSided = entries(50211L);
        // 50231 (G1, debit 50) and 50232 (G2, credit 50): balanced per entity, not per group
        List<DynamicObject> split = entries(50231L, 50232L);
        // The arguments are the model, the check type, the entries, a conversion id (0 for none)
        // and a flag.
        assertTrue(AdjustmentServiceHelper.checkAdjustDataBalance(50001L, "1", balanced, 0L, false));
        assertFalse(AdjustmentServiceHelper.checkAdjustDataBalance(50001L, "1", oneSided, 0L, false));
        // Under type 1, group G1 has only the debit and G2 only the credit, so neither group
        // balances.
        assertFalse(AdjustmentServiceHelper.checkAdjustDataBalance(50001L, "1", split, 0L, false));
        assertTrue(AdjustmentServiceHelper.checkAdjustDataBalance(50001L, "0", split, 0L, false));
        // type "2" checks nothing
        assertTrue(AdjustmentServiceHelper.checkAdjustDataBalance(50001L, "2", oneSided, 0L, false));
        // converted adjustments compare the amounts before conversion (none seeded: balanced)
        assertTrue(AdjustmentServiceHelper.checkAdjustDataBalance(50001L, "1", oneSided, 50141L, false));
    }

    /**
     * Loads adjustment entries by id with every field the balance check reads.
     */
    static List<DynamicObject> entries(Long... ids) {
        return Arrays.asList(BusinessDataServiceHelper.load("bcm_rptadjustdata",
                "id,entity,groupnum,debit,credit,cvtbeforedebit,cvtbeforecredit,isdefaultcurrency,entryrowtype,entrysource",
                new QFilter("id", "in", Arrays.asList(ids)).toArray()));
    }
}
