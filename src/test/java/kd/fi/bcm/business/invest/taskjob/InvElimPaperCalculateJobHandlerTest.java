/*
 * Runs InvElimPaperCalculateJobHandler as a task on seeded cube and paper data and checks both its
 * summary map and the stored papers. The period selection and the paper ids are passed
 * byte-serialized through ObjectSerialUtil, because the handler takes them as task parameters. The
 * first test reads the formula cells of the recalculated paper back out of the sheet JSON saved in
 * its data field. The second test adds one more seed and checks that a paper of the elimination
 * process EJE is counted only once.
 */
package kd.fi.bcm.business.invest.taskjob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.Test;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class InvElimPaperCalculateJobHandlerTest {

    /**
     * The papers are recalculated on the calculation node: P1 (process RAdj), whose relation cells
     * hold member ids, gets its formulas computed (V and ROUND of the investee's figures, DESP of the
     * holder's latest share scale up to the period end) and is saved; P2, of a process that is no
     * elimination process, is left as it was.
     */
    @Test
    public void recalculatesPapersOnTheCalcNode() throws Exception {
        // The selection is model CK87, scenario S87, year, period M03 and org E87, each given by
        // id and number.
        FixedItem item = new FixedItem(new SimpleItem(87001L, "CK87"), new SimpleItem(87120L, "S87"),
                new SimpleItem(87130L, "FY2026"), new SimpleItem(87140L, "M03"), new SimpleItem(87102L, "E87"));
        // The ids go into a LinkedHashSet so that their order, P1 87611 then P2 87612, is kept
        // when the set is serialized.
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/inv-cube.sql",
                "--seed", "src/test/resources/seed/inv-paper-calculate.sql",
                "--dump", "bcm_invlimsheetentity", "task", InvElimPaperCalculateJobHandler.class.getName(),
                "paperGenerateParam=" + ObjectSerialUtil.toByteSerialized(item),
                "sheetList=" + ObjectSerialUtil.toByteSerialized(new LinkedHashSet<>(Arrays.asList(87611L, 87612L))),
                "excuteCalculate:=true");
        assertEquals(run.out, 0, run.rc);
        Map<?, ?> result = (Map<?, ?>) run.value("result");
        // Both papers are handled (dealCount 2), but only P1 is recalculated, so success is 1 and
        // the message counts that single paper.
        assertEquals(run.out, 2, result.get("dealCount"));
        assertEquals(run.out, 1, result.get("success"));
        assertEquals(run.out, "重新取数1个底稿。", result.get("message"));
        JSONObject p1 = run.row("bcm_invlimsheetentity", 87611);
        // A modifytime on P1 shows that the paper was saved again.
        assertNotNull(run.out, p1.get("modifytime"));
        Map<String, Object> values = new HashMap<>();
        // Only cells with an f key, which holds the formula, are kept. Each is labelled B plus its
        // one-based row whatever its column, so row r 4 becomes B5.
        for (Object c : JSON.parseObject(p1.getString("data")).getJSONArray("sheets").getJSONObject(0).getJSONArray("cells")) {
            JSONObject cell = (JSONObject) c;
            if (cell.containsKey("f")) {
                values.put("B" + (cell.getIntValue("r") + 1), cell.get("v"));
            }
        }
        // B5 and B6 come from the investee's figures, while B7 is the DESP share scale, written
        // with ten decimal places.
        assertEquals(run.out, "{B5=180.0, B6=33.3, B7=70.0000000000}", values.toString());
        // P2 is not saved again, so its modifytime stays null.
        assertEquals(run.out, null, run.row("bcm_invlimsheetentity", 87612).get("modifytime"));
    }

    /** A paper of the unit elimination process EJE is recalculated and counted once. */
    @Test
    public void countsAPaperOfAnEliminationProcessOnce() throws Exception {
        FixedItem item = new FixedItem(new SimpleItem(87001L, "CK87"), new SimpleItem(87120L, "S87"),
                new SimpleItem(87130L, "FY2026"), new SimpleItem(87140L, "M03"), new SimpleItem(87102L, "E87"));
        // The third seed sets up the EJE case. With only 87611 in the list, success 1 shows that
        // the paper is not counted twice.
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/inv-cube.sql",
                "--seed", "src/test/resources/seed/inv-paper-calculate.sql", "--seed", "src/test/resources/seed/inv-paper-calculate-eje.sql",
                "task", InvElimPaperCalculateJobHandler.class.getName(),
                "paperGenerateParam=" + ObjectSerialUtil.toByteSerialized(item),
                "sheetList=" + ObjectSerialUtil.toByteSerialized(new LinkedHashSet<>(Arrays.asList(87611L))),
                "excuteCalculate:=true");
        assertEquals(run.out, 0, run.rc);
        Map<?, ?> result = (Map<?, ?>) run.value("result");
        assertEquals(run.out, 1, result.get("success"));
        assertEquals(run.out, "重新取数1个底稿。", result.get("message"));
    }
}
