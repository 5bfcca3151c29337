/*
 * Tests InvestServiceHelper.periodCopy, called directly in this JVM after a @Before host run loads
 * the calc-model and period-copy seeds. copyAs sets the request user, builds the form's map and
 * copies node P70 into period 70141. The tests compare the returned Tuple and the target period's
 * rows read by the RELATIONS and RATIOS queries. Which user calls decides whether the copy is
 * allowed.
 */
package kd.fi.bcm.business.invest;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.common.Tuple;

/** Period copy of merge node P70's investment settings from M70 to M71 of model 70001 (seeds calc-model.sql, inv-periodcopy.sql). */
public class InvestServiceHelperPeriodCopyTest {

    /**
     * The left join keeps relations without an effect template, which show null. The cast makes
     * scales print as 0.20 or 0.60.
     */
    static final String RELATIONS = "select r.fperiodid, r.forgunitid, r.fsharecaseid, cast(r.fequvscale as decimal(4,2)), e.ftempid"
            + " from t_bcm_invrelation r left join t_bcm_invrlteffecttemp e on e.fid = r.fid where r.fmodelid = 70001 and r.fperiodid = 70141 order by r.forgunitid";
    /**
     * Same form as RELATIONS for the dynamic ratios, with one row per level.
     */
    static final String RATIOS = "select r.fperiodid, r.flevel, r.fsharecase, cast(r.fsharescale as decimal(4,2)), e.ftempid"
            + " from t_bcm_dynamicstockratio r left join t_bcm_dynamicstockratio_effecttemp e on e.fid = r.fid where r.fperiodid = 70141 order by r.flevel";

    @Before
    public void seed() throws Exception {
        // Runs before every test; the model lookup is only there to load the two seeds, in this
        // order.
        HostRun.of("--seed", "src/test/resources/seed/calc-model.sql", "--seed", "src/test/resources/seed/inv-periodcopy.sql",
                "call", "kd.fi.bcm.common.cache.MemberReader#findModelNumberById", "70001");
    }

    /** The form's choice: P70 alone, the modules named from M70. */
    static Tuple<String, String, String> copyAs(String user, String... modules) {
        // The request context must be set before periodCopy, because the permission outcome
        // follows this user: "1" copies and "2" is refused.
        RequestContext.set(RequestContext.create(user, "user" + user, "tenant", "account"));
        Map<String, Object> returnData = new HashMap<>();
        // Copy way "1", and the scene, year and period ids are the source's, as the form sends
        // them.
        returnData.put("copyway", "1");
        returnData.put("sceneId", 70120L);
        returnData.put("yearId", 70130L);
        returnData.put("periodId", 70140L);
        // Every module key is written, set true only for the modules named. Unnamed modules are
        // false, never absent.
        for (String module : Arrays.asList("mergenode", "mergestruct", "copyallstruct", "investref", "dynamictyperef")) {
            returnData.put(module, Arrays.asList(modules).contains(module));
        }
        // Tree node 70101 is loaded as the node to copy, and 70141 is the target period.
        return InvestServiceHelper.periodCopy(returnData, BusinessDataServiceHelper.loadSingle(70101L, "bcm_entitymembertree"),
                70001L, 70120L, 70130L, 70141L);
    }

    /**
     * P70's old rows in M71 are replaced by its M70 rows with share case 0, less the template rows without a template;
     * the group ratio is copied and both ratio levels cleared; the root's relation stays.
     */
    @Test
    public void copiesTheNodesRelationsAndRatiosIntoTheTargetPeriod() throws Exception {
        // Three empty strings mean nothing failed.
        assertEquals(new Tuple<>("", "", ""), copyAs("1", "investref", "dynamictyperef"));
        // The 70101 row now has share case 0, scale 0.60 and template 70691, taken from M70. The
        // root 70100 keeps 70699 and 0.20.
        assertEquals(Arrays.asList("70141|70100|70699|0.20|null", "70141|70101|0|0.60|70691"), HostRun.query(RELATIONS));
        // Only level 2 remains, copied from the group ratio; the level 0 row is gone.
        assertEquals(Arrays.asList("70141|2|0|0.60|70691"), HostRun.query(RATIOS));
    }

    /** A user who may not write P70 gets it reported, and M71 keeps its rows. */
    @Test
    public void reportsANodeWithoutWritePermissionAndCopiesNothing() throws Exception {
        Tuple<String, String, String> result = copyAs("2", "investref", "dynamictyperef");
        // p2 counts the orgs that failed, and p3 names P70 with each module refused for lack of
        // write permission.
        assertEquals("1 个组织复制失败。", result.p2);
        assertEquals("P70:投资关系复制失败（无写入权限）;动态股比关系复制失败（无写入权限）", result.p3);
        // These rows equal the target's seeded state, which shows the refused copy wrote nothing.
        assertEquals(Arrays.asList("70141|70100|70699|0.20|null", "70141|70101|70699|0.30|null"), HostRun.query(RELATIONS));
        assertEquals(Arrays.asList("70141|0|5|0.30|null", "70141|2|5|0.30|null"), HostRun.query(RATIOS));
    }

    /** P70's merge data source in M71 becomes its M70 one. */
    @Test
    public void copiesTheNodesMergeDataSource() throws Exception {
        assertEquals(new Tuple<>("", "", ""), copyAs("1", "mergenode"));
        // Only mergenode was selected, so only P70's merge data source row changes.
        assertEquals(Arrays.asList("70141|70101|CSTE"), HostRun.query("select fperiodid, forgid, fmergedatasource from t_bcm_mergesetentity"
                + " where fmodelid = 70001 and fperiodid = 70141 order by forgid"));
    }

    /** P70's children are merged in M71 as in M70; the root's structure stays. */
    @Test
    public void copiesTheNodesMergeStructure() throws Exception {
        assertEquals(new Tuple<>("", "", ""), copyAs("1", "mergestruct"));
        // Rows are ordered by parent and then child. The root's Entity to P70 link stays with
        // method 70671.
        assertEquals(Arrays.asList("Entity|P70|1|70671", "P70|A70|1|70671", "P70|B70|0|70672"), HostRun.query("select forgpnumber, forgnumber, fismerge, fmergemethodid"
                + " from t_bcm_mergestructinfo where fmodelid = 70001 and fperiodid = 70141 order by forgpnumber, forgnumber"));
    }
}
