/*
 * Calls MemberServiceHelper methods for model 22001 (cube SD22) in host runs and checks the rows
 * they write with SQL. call() builds the arguments as --seed, the dim-members seed, call and the
 * method, followed by the method's own arguments, and asserts rc 0. The later run made without
 * --seed, for getOrg, reads the org the previous call wrote. Accounts land in
 * t_bcm_structofaccount with t_bcm_accountmember, currencies in t_bcm_currencymembertree with
 * t_bcm_currencymember, user-defined members in t_bcm_structofdefined, and orgs in
 * t_bcm_structofent with their record tables.
 */
package kd.fi.bcm.business.dimension.helper;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.business.HostRun;

public class MemberServiceHelperTest {

    private static final String SEED = "src/test/resources/seed/dim-members.sql";

    private static HostRun call(String method, String... args) throws Exception {
        // Four fixed slots come before the method arguments, hence args.length + 4.
        String[] all = new String[args.length + 4];
        all[0] = "--seed";
        all[1] = SEED;
        all[2] = "call";
        all[3] = MemberServiceHelper.class.getName() + "#" + method;
        System.arraycopy(args, 0, all, 4, args.length);
        HostRun run = HostRun.of(all);
        assertEquals(run.out, 0, run.rc);
        return run;
    }

    /**
     * A member added to the account, currency or a user-defined dimension gets its row in the
     * dimension's member table, a tree node under the parent after its last child that refers to
     * that row, and a member of the cube.
     */
    @Test
    public void createsTheMemberAndItsTreeNodeInEachDimension() throws Exception {
        call("createMember", "22001", "\"Account\"", "{\"A23\":\"a 23\"}", "22130", "\"UNSYSMEM\"");
        // Level 2 and sequence 2 select the new node, and the name comes through the join on
        // fmemberid. A match therefore shows the node refers to the new member row.
        assertEquals(List.of("A23|Account!A23|2|0|a 23"), HostRun.query("select t.fnumber, t.flongnumber, t.fdseq, t.fdatatype, m.fname"
                + " from t_bcm_structofaccount t join t_bcm_accountmember m on m.fid = t.fmemberid where t.fmodelid = 22001 and t.flevel = 2 and t.fdseq = 2"));
        call("createMember", "22001", "\"Currency\"", "{\"USD\":\"usd\"}", "22110", "\"UNSYSMEM\"");
        // The root Currency has no member row, so the left join gives null, and it is not a leaf;
        // USD is the new leaf.
        assertEquals(List.of("Currency|0|null", "USD|1|usd"), HostRun.query("select t.fnumber, t.fisleaf, m.fname from t_bcm_currencymembertree t"
                + " left join t_bcm_currencymember m on m.fid = t.fmemberid where t.fmodelid = 22001 order by t.fnumber"));
        call("createMember", "22001", "\"Product\"", "{\"G23\":\"g 23\"}", "22120", "\"UNSYSMEM\"");
        assertEquals(List.of("G23|Product!G23|2"), HostRun.query("select t.fnumber, t.flongnumber, t.fdseq"
                + " from t_bcm_structofdefined t join t_bcm_userdefinedmember m on m.fid = t.fmemberid where t.fmodelid = 22001"));
        // SD22's olap_member holds exactly one row, Product G23.
        assertEquals(List.of("Product|G23"), HostRun.query("select dim, member from olap_member where cube = 'SD22'"));
    }

    /**
     * An org created through the API is stored under its parent with its simple name, currency
     * and inner-org flag, its first name, business and currency records, its org part, an
     * intercompany member under ICEntity, a MyCompany member and a log row; read back, its
     * currency is the platform currency's number.
     */
    @Test
    public void batchCreatesAnOrgWithItsRecordsAndIntercompanyAndMyCompanyMembers() throws Exception {
        call("batchCreateEntity", "\"SD22\"", "[{\"schemeNum\":\"S22\",\"number\":\"E22\",\"name\":\"e 22\",\"simpleName\":\"e\",\"parentNum\":\"P22\","
                + "\"changeType\":\"initNewlyAdded\",\"effectDate\":\"2026-03-01\",\"currency\":\"CNY\",\"aggoprt\":\"1\",\"innerOrg\":true}]");
        // Currency id 22032 is the row that getOrg later reports as CNY; the inner-org flag is 1
        // and the outer flag 0.
        assertEquals(List.of("Entity!P22!E22|e|22032|1|0"), HostRun.query("select flongnumber, fsimplename, fcurrencyid, fisinnerorg, fisouterorg"
                + " from t_bcm_structofent where fmodelid = 22001 and fnumber = 'E22'"));
        // Shared tail for the record tables: %s picks the table suffix, and the query joins that
        // table on the org's fid.
        String records = " from t_bcm_structofent t join t_bcm_structofent_%s r on r.fid = t.fid where t.fnumber = 'E22' and t.fmodelid = 22001";
        // The name record keeps the name, the simple name and sequence 1, and the joined _l row
        // has the same name.
        assertEquals(List.of("e 22|e|1|e 22"), HostRun.query("select r.fname, r.fsimplename, r.fseq, l.fname from t_bcm_structofent t join t_bcm_entitynamerecord r"
                + " on r.fid = t.fid join t_bcm_entitynamerecord_l l on l.fentityid = r.fentityid where t.fnumber = 'E22' and t.fmodelid = 22001"));
        assertEquals(List.of("initNewlyAdded|2026-03-01 00:00:00"), HostRun.query(String.format("select r.fchangetype, r.fbizeffdate" + records, "bizchangerds")));
        // The currency record points at the same currency 22032.
        assertEquals(List.of("22032|1"), HostRun.query(String.format("select r.fcurrencyrdsid, r.fcurrencymodifierid" + records, "currencychangerds")));
        assertEquals(List.of("1"), HostRun.query("select count(*) from t_bcm_structofent t join t_bcm_entitymemberpart p on p.fid = t.fentitypartid where t.fnumber = 'E22'"));
        assertEquals(List.of("ICEntity!E22"), HostRun.query("select flongnumber from t_bcm_structofICEntity where fmodelid = 22001 and fnumber = 'E22'"));
        assertEquals(List.of("MyCompany!E22|e"), HostRun.query("select flongnumber, fsimplename from t_bcm_mycompanymembertree where fmodelid = 22001 and fnumber = 'E22'"));
        assertEquals(List.of("E22|batch_create"), HostRun.query("select fmembernumber, foperatenumber from t_bcm_dimensionmodifylog where fmodelid = 22001"));
        // The org's generated id is read back; the signature (Long,long) picks the getOrg
        // overload.
        String id = HostRun.query("select fid from t_bcm_structofent where fmodelid = 22001 and fnumber = 'E22'").get(0);
        HostRun org = HostRun.of("call", OrgServiceHelper.class.getName() + "#getOrg(Long,long)", "22001", id);
        // getOrg reports the currency as its number, CNY, not as the stored id.
        assertEquals(org.out, "CNY", ((JSONObject) org.value("result")).getString("currencynumber"));
    }

    /**
     * The API's account create stores the simple name and the defaults (counted in the merge,
     * not carried at year end, exchange 1 for an asset type); its member create under a
     * user-defined parent records where the members came from.
     */
    @Test
    public void batchCreatesAccountsAndMembersThroughTheApi() throws Exception {
        call("batchCreateAccount", "\"SD22\"", "[{\"number\":\"A24\",\"name\":\"a 24\",\"simpleName\":\"a\",\"parentNum\":\"Account\",\"accounttype\":\"2\"}]");
        // Merge flag 1, year-end carried 0 and exchange 1 are stored although the request for type
        // 2 sets none of them.
        assertEquals(List.of("Account!A24|a|1|0|1"), HostRun.query("select flongnumber, fsimplename, fisparticipmerge, fisyearendcarried, fexchange"
                + " from t_bcm_structofaccount where fmodelid = 22001 and fnumber = 'A24'"));
        // This API names the model by show number SD22S and the parent by number, where
        // createMember takes ids.
        HostRun api = call("batchCreateMembersForApi", "{\"modelShowNumber\":\"SD22S\",\"dimNumber\":\"Product\",\"parentMemberNumber\":\"Product\",\"members\":{\"G23\":\"g 23\"}}");
        assertEquals(api.out, true, ((JSONObject) api.value("result")).getBooleanValue("success"));
        // The new node gets sequence 2 and source 0.
        assertEquals(List.of("Product!G23|2|0"), HostRun.query("select flongnumber, fdseq, fsource from t_bcm_structofdefined where fmodelid = 22001 and fnumber = 'G23'"));
    }
}
