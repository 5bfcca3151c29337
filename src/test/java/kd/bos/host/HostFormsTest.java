/*
 * Drives Host.start through HostRun with the argument strings that forms hand in, then checks the
 * printed lines or the rows in the H2 store. A target is written as class#method, optionally with
 * constructor arguments in parentheses and chained setters, followed by JSON arguments. An object
 * with "@entity" names a row of that entity by id. The --seed option loads fixture SQL before the
 * call.
 */
package kd.bos.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.Test;

import kd.fi.bcm.business.HostRun;

/** What the host start hands in and prints as the platform's forms do, on models HF21 (seed host-forms.sql) and HC35 (host-calls.sql). */
public class HostFormsTest {

    /**
     * The seed paths are relative, so the tests expect the project root as the working directory.
     */
    private static final String SEED = "src/test/resources/seed/host-forms.sql";
    private static final String CALLS = "src/test/resources/seed/host-calls.sql";

    /** The period-copy form hands in its selected tree node: P21's relation of M1 replaces its old one in M2. */
    @Test
    public void periodCopyTakesTheSelectedNodeAsItsStoredRow() throws Exception {
        // After the option JSON come the selected node of bcm_entitymembertree as id 21101 and
        // four ids, the last being period 21141. The row query below reads only that period.
        HostRun run = HostRun.of("--seed", SEED, "call", "kd.fi.bcm.business.invest.InvestServiceHelper#periodCopy",
                "{\"copyway\":\"1\",\"sceneId\":21120L,\"yearId\":21130L,\"periodId\":21140L,\"mergenode\":false,\"mergestruct\":false,"
                        + "\"copyallstruct\":false,\"investref\":true,\"dynamictyperef\":false}",
                "{\"@entity\":\"bcm_entitymembertree\",\"id\":21101}", "21001", "21120", "21130", "21141");
        // The run's output is the assertion message, so a failure shows everything the host
        // printed.
        assertEquals(run.out, "{\"p1\":\"\",\"p2\":\"\",\"p3\":\"\"}", run.value("result").toString());
        // The columns are org, shareholder, investee, scale and case. A single row for period
        // 21141 shows that the old relation was replaced, not added to.
        assertEquals(Arrays.asList("21101|21102|21103|0.60|0"), HostRun.query("select forgunitid, fshareholderid, finvesteecompanyid,"
                + " cast(fequvscale as decimal(4,2)), fsharecaseid from t_bcm_invrelation where fperiodid = 21141"));
    }

    /** A tree node prints as itself and its children's numbers, not round its parent and children. */
    @Test
    public void treeNodePrintsWithItsChildrensNumbers() throws Exception {
        HostRun run = HostRun.of("--seed", SEED, "call", "kd.fi.bcm.common.cache.MemberReader#findEntityMemberByNum", "\"HF21\"", "\"P21\"");
        // contains is used because the result line sits among other printed lines. The children
        // print as number strings, not as nested nodes.
        assertTrue(run.out, run.out.contains("result: {\"id\":21101,\"number\":\"P21\",\"name\":\"P21 group\",\"children\":[\"A21\",\"B21\"]}"));
    }

    /** A target that can't be built is reported as the call's exception, and the dump still follows. */
    @Test
    public void targetThatCannotBeBuiltIsReported() throws Exception {
        // No seed is given; the call's failure must still give exit code 1 and the printed
        // exception.
        HostRun run = HostRun.of("--dump", "bcm_model", "call", "kd.fi.bcm.business.adjust.operation.AdjustCopyOperation#excute");
        assertEquals(1, run.rc);
        assertTrue(run.out, run.out.contains("threw: java.lang.NoSuchMethodException"));
        // rows throws AssertionError when no bcm_model line was printed, so this line checks that
        // the dump followed the failed call.
        run.rows("bcm_model");
    }

    /** The share-holding form's setters pick case 35050 (H35 in A35 80%, A35 in B35 50%), not 35051's 90%. */
    @Test
    public void targetTakesTheSettersAFormChains() throws Exception {
        // Each .name(arg) after the constructor arguments is applied in order before
        // #calcShareHolding runs; "null" is its one argument.
        HostRun run = HostRun.of("--seed", CALLS, "call", "kd.fi.bcm.business.invest.shareholder.ShareHoldingCalcService(35001,35120,35130,35141)"
                + ".setCaseId(35050).setOrgToCaseMap({\"35101\":35050}).setAccuracy(2)#calcShareHolding", "null");
        assertTrue(run.out, run.out.contains("result: null"));
        // The rows are sorted by relation type, shareholder and investee. Type 3 gives 35191 in
        // 35104 at 40.00, which equals 80% of 50% through the middle company.
        assertEquals(Arrays.asList("1|35191|35103|80.00", "1|35192|35104|50.00", "2|35191|35103|80.00", "2|35191|35104|50.00",
                "3|35191|35103|80.00", "3|35191|35104|40.00", "5|35192|35104|50.00"), HostRun.query("select finvrelatype, fshareholderid,"
                + " finvesteecompanyid, cast(fequvscale as decimal(5,2)) from t_bcm_invrelation where fmodelid = 35001 and fsharecaseid = 35050"
                + " order by 1, 2, 3"));
    }

    /** A class that isn't public: G35's smallest-common-parent ratio of H35 in A35, 60 + 20 on 06-10, as its detail and group rows. */
    @Test
    public void publicMembersOfAClassThatIsNotPublic() throws Exception {
        HostRun run = HostRun.of("--seed", CALLS, "call", "kd.fi.bcm.business.invest.invstructuretable.MinParentDynamicStockCalculate("
                + "{\"modelId\":35001,\"scenarioId\":35120,\"yearId\":35130,\"periodId\":35141,\"shareCaseId\":35050,\"mergeOrgId\":35101},"
                + "{\"shareCaseId\":35050,\"calType\":1,\"orgUnitNumLists\":[\"G35\"],\"orgToCaseMap\":{\"35101\":35050}})#calculateResult");
        List<String> rows = new ArrayList<>();
        // result is a JSON array of row objects. Each row is flattened to "merge
        // shareholder->investee Llevel open+change=share" so both rows compare as one list.
        for (Object o : (List<?>) run.value("result")) {
            JSONObject r = (JSONObject) o;
            rows.add(r.get("merge") + " " + r.get("shareholder") + "->" + r.get("investeecompany") + " L" + r.get("level") + " "
                    + r.getIntValue("openscale") + "+" + r.getIntValue("changescale") + "=" + r.getIntValue("sharescale"));
        }
        // The same relation appears at level 0 and level 2, and each time 60 opening plus 20
        // change gives 80.
        assertEquals(run.out, Arrays.asList("35101 35191->35103 L0 60+20=80", "35101 35191->35103 L2 60+20=80"), rows);
    }

    /** The report list that openReportList shows from the view: G35's scheme V35 found from its member, the rest as given. */
    @Test
    public void viewPrintsTheFormShownFromIt() throws Exception {
        HostRun run = HostRun.of("--seed", CALLS, "call", "kd.fi.bcm.business.reportlist.OpenReportListHelper#openReportList",
                "{\"model\":\"35001\",\"scenario\":35120,\"year\":35130,\"period\":35141,\"currency\":35111,\"entity\":\"35101\"}",
                "{\"pageId\":\"p35\",\"formShowParameter\":{\"appId\":\"bcm\",\"customParams\":{\"common_guide_page\":\"g35\"}}}");
        // The view line records what the call asked the page to do; the first showForm entry is
        // the form it opened.
        JSONObject shown = ((JSONObject) run.value("view")).getJSONArray("showForm").getJSONObject(0);
        assertEquals(run.out, "bcm_report_list Modal", shown.get("formId") + " " + shown.get("showType"));
        // The model handed in as the text "35001" comes back as the number 35001. cslscheme 35060
        // is found from the entity, and the caller's common_guide_page is kept.
        assertEquals(JSON.parseObject("{\"KEY_MODEL_ID\":35001,\"common_guide_page\":\"g35\",\"cslscheme\":35060,\"currency\":35111,\"entity\":35101,"
                + "\"lefttreetype\":\"entity\",\"model\":35001,\"period\":35141,\"scenario\":35120,\"used\":\"weavereport\",\"year\":35130}"),
                shown.getJSONObject("customParams"));
    }

    /** A page cache from JSON answers the selected node, unless the show parameter names another. */
    @Test
    public void pageCacheAnswersFromItsKeys() throws Exception {
        String method = "kd.fi.bcm.business.reportlist.OpenReportListHelper#getTemplateselectedNodeId";
        // Only the page cache holds the key here, so its text "35401" is answered.
        HostRun cached = HostRun.of("call", method, "{\"pageCache\":{\"templateselectedNodeId\":\"35401\"},\"formShowParameter\":{}}");
        // The number 35402 in customParams wins over the cache and comes back as the text "35402".
        HostRun given = HostRun.of("call", method,
                "{\"pageCache\":{\"templateselectedNodeId\":\"35401\"},\"formShowParameter\":{\"customParams\":{\"templateselectedNodeId\":35402}}}");
        assertEquals(cached.out, "35401", cached.value("result"));
        assertEquals(given.out, "35402", given.value("result"));
    }
}
