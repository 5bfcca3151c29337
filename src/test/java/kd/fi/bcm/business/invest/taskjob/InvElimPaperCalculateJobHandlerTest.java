package kd.fi.bcm.business.invest.taskjob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import org.junit.Test;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class InvElimPaperCalculateJobHandlerTest {

    /**
     * The papers are recalculated on the calculation node: P1 (process RAdj) is recalculated and
     * saved; P2, of a process that is no elimination process, is left as it was.
     */
    @Test
    public void recalculatesPapersOnTheCalcNode() throws Exception {
        FixedItem item = new FixedItem(new SimpleItem(82101L, "TSK82101"), new SimpleItem(82131L, "S1"),
                new SimpleItem(82141L, "FY2026"), new SimpleItem(82151L, "M01"), new SimpleItem(82122L, "E1"));
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/inv-paper-calculate.sql",
                "--dump", "bcm_invlimsheetentity", "task", InvElimPaperCalculateJobHandler.class.getName(),
                "paperGenerateParam=" + ObjectSerialUtil.toByteSerialized(item),
                "sheetList=" + ObjectSerialUtil.toByteSerialized(new LinkedHashSet<>(Arrays.asList(82191L, 82192L))));
        assertEquals(run.out, 0, run.rc);
        Map<?, ?> result = (Map<?, ?>) run.value("result");
        assertEquals(run.out, 2, result.get("dealCount"));
        assertEquals(run.out, 1, result.get("success"));
        assertEquals(run.out, "重新取数1个底稿。", result.get("message"));
        JSONObject p1 = run.row("bcm_invlimsheetentity", 82191);
        assertNotNull(run.out, p1.get("modifytime"));
        assertEquals(run.out, null, run.row("bcm_invlimsheetentity", 82192).get("modifytime"));
    }
}
