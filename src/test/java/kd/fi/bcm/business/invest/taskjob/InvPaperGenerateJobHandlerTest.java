/*
 * Tests of InvPaperGenerateJobHandler run as a task through HostRun. Each test builds a FixedItem
 * of model, scenario, year, period and org, gives it an org list, and passes it serialized
 * together with the empty-sheet flag and an empty template set as name=value task parameters. The
 * result map holds a success flag and a message map keyed by org id. The later two tests also dump
 * bcm_invlimsheetentity and walk the generated paper's sheet JSON, whose cells carry a zero-based
 * row r, a column c, a value v and a formula f.
 */
package kd.fi.bcm.business.invest.taskjob;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.Test;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class InvPaperGenerateJobHandlerTest {

    /**
     * Each org of the list is generated for, once per number: the shared node of E1 takes E1's
     * outcome, and E2, whose report is submitted, is refused, so the run is no full success.
     */
    @Test
    public void generatesPerOrgAndRefusesASubmittedOne() throws Exception {
        FixedItem item = new FixedItem(new SimpleItem(20501L, "TSK20501"), new SimpleItem(20531L, "S1"),
                new SimpleItem(20541L, "FY2026"), new SimpleItem(20551L, "M01"), new SimpleItem(20521L, "Entity"));
        // E1 is listed twice under ids 20522 and 20524, and the assertions expect the same message
        // under both ids.
        item.setOrgList(new ArrayList<>(List.of(new SimpleItem(20522L, "E1"), new SimpleItem(20523L, "E2"),
                new SimpleItem(20524L, "E1"))));
        // isGenerateEmptySheet is false and the template set is empty; each value is serialized
        // with ObjectSerialUtil the same way as the item.
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/inv-paper-generate.sql",
                "task", InvPaperGenerateJobHandler.class.getName(),
                "paperGenerateParam=" + ObjectSerialUtil.toByteSerialized(item),
                "isGenerateEmptySheet=" + ObjectSerialUtil.toByteSerialized(Boolean.FALSE),
                "templates=" + ObjectSerialUtil.toByteSerialized(new HashSet<String>()));
        assertEquals(run.out, 0, run.rc);
        Map<?, ?> result = (Map<?, ?>) run.value("result");
        Map<?, ?> messages = (Map<?, ?>) result.get("message");
        // The one refused org is enough to make success false, even though the other entries still
        // get their own messages.
        assertEquals(run.out, false, result.get("success"));
        // The trailing spaces are part of the message and must match exactly.
        assertEquals(run.out, "生成0个抵销底稿。  ", messages.get("20522"));
        assertEquals(run.out, "生成0个抵销底稿。  ", messages.get("20524"));
        // E2 (20523) is refused with the submitted-or-archived report message instead of a paper
        // count.
        assertEquals(run.out, "当前组织默认币报表状态为“已提交”或者“已归档”，无法进行操作。", messages.get("20523"));
    }

    /**
     * G87's template is generated into a paper: the relation of H87 in E87 takes column B, and the
     * paper's formulas are computed on the investee's figures.
     */
    @Test
    public void generatesAPaperFromTheOrgsTemplateAndRelations() throws Exception {
        // The item's org and the only org in the list are both G87 (87101), so one paper is
        // expected.
        FixedItem item = new FixedItem(new SimpleItem(87001L, "CK87"), new SimpleItem(87120L, "S87"),
                new SimpleItem(87130L, "FY2026"), new SimpleItem(87140L, "M03"), new SimpleItem(87101L, "G87"));
        item.setOrgList(new ArrayList<>(List.of(new SimpleItem(87101L, "G87"))));
        // --dump makes the host return the rows of bcm_invlimsheetentity, which run.rows reads
        // below.
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/inv-cube.sql",
                "--seed", "src/test/resources/seed/inv-paper-template.sql", "--dump", "bcm_invlimsheetentity",
                "task", InvPaperGenerateJobHandler.class.getName(),
                "paperGenerateParam=" + ObjectSerialUtil.toByteSerialized(item),
                "isGenerateEmptySheet=" + ObjectSerialUtil.toByteSerialized(Boolean.TRUE),
                "templates=" + ObjectSerialUtil.toByteSerialized(new HashSet<String>()));
        assertEquals(run.out, 0, run.rc);
        Map<?, ?> result = (Map<?, ?>) run.value("result");
        assertEquals(run.out, true, result.get("success"));
        assertEquals(run.out, "生成1个抵销底稿。  ", ((Map<?, ?>) result.get("message")).get("87101"));
        JSONArray papers = run.rows("bcm_invlimsheetentity");
        assertEquals(run.out, 1, papers.size());
        JSONObject paper = papers.getJSONObject(0);
        // The paper number is PTG_V1.0 and its entity field holds the org id 87101, not the
        // number.
        assertEquals(run.out, "PTG_V1.0 87101", paper.getString("number") + " " + paper.get("entity"));
        Map<String, Object> column = new LinkedHashMap<>();
        for (Object c : JSON.parseObject(paper.getString("data")).getJSONArray("sheets").getJSONObject(0).getJSONArray("cells")) {
            JSONObject cell = (JSONObject) c;
            // Column index 1 is B, and r is zero-based, so a cell with r 4 becomes B5; cells
            // without a v are skipped.
            if (cell.getIntValue("c") == 1 && cell.containsKey("v")) {
                column.put("B" + (cell.getIntValue("r") + 1), cell.get("v"));
            }
        }
        // B5 180.0 and B6 33.3 are the investee figures, and B7 is their total, 180.0 + 33.3 =
        // 213.3.
        assertEquals(run.out, "{B1=direct, B2=G87, B3=H87, B4=E87, B5=180.0, B6=33.3, B7=213.3}", column.toString());
    }

    /**
     * With two relations, a formula after the relation columns over an area before them, C7 = SUM(A7:A7), moves to
     * D7 and still adds up A7 alone.
     */
    @Test
    public void anAreaBeforeTheRelationsStaysWhenTheyFloat() throws Exception {
        FixedItem item = new FixedItem(new SimpleItem(87001L, "CK87"), new SimpleItem(87120L, "S87"),
                new SimpleItem(87130L, "FY2026"), new SimpleItem(87140L, "M03"), new SimpleItem(87101L, "G87"));
        item.setOrgList(new ArrayList<>(List.of(new SimpleItem(87101L, "G87"))));
        // The third seed adds the area formula to the template loaded by the second seed.
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/inv-cube.sql",
                "--seed", "src/test/resources/seed/inv-paper-template.sql", "--seed", "src/test/resources/seed/inv-paper-area.sql",
                "--dump", "bcm_invlimsheetentity", "task", InvPaperGenerateJobHandler.class.getName(),
                "paperGenerateParam=" + ObjectSerialUtil.toByteSerialized(item),
                "isGenerateEmptySheet=" + ObjectSerialUtil.toByteSerialized(Boolean.TRUE),
                "templates=" + ObjectSerialUtil.toByteSerialized(new HashSet<String>()));
        assertEquals(run.out, 0, run.rc);
        String d7 = null;
        for (Object c : JSON.parseObject(run.rows("bcm_invlimsheetentity").getJSONObject(0).getString("data"))
                .getJSONArray("sheets").getJSONObject(0).getJSONArray("cells")) {
            JSONObject cell = (JSONObject) c;
            // Row index 6 and column index 3 are D7; the formula written in C7 of the template has
            // moved one column right.
            if (cell.getIntValue("r") == 6 && cell.getIntValue("c") == 3) {
                d7 = cell.getString("f") + "=" + cell.get("v");
            }
        }
        // The formula text is unchanged because A7 lies before the relation columns, and 10 is the
        // value it sums there.
        assertEquals(run.out, "SUM(A7:A7)=10", d7);
    }
}
