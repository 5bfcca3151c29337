package kd.fi.bcm.business.invest.taskjob;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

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
        item.setOrgList(new ArrayList<>(List.of(new SimpleItem(20522L, "E1"), new SimpleItem(20523L, "E2"),
                new SimpleItem(20524L, "E1"))));
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/inv-paper-generate.sql",
                "task", InvPaperGenerateJobHandler.class.getName(),
                "paperGenerateParam=" + ObjectSerialUtil.toByteSerialized(item),
                "isGenerateEmptySheet=" + ObjectSerialUtil.toByteSerialized(Boolean.FALSE),
                "templates=" + ObjectSerialUtil.toByteSerialized(new HashSet<String>()));
        assertEquals(run.out, 0, run.rc);
        Map<?, ?> result = (Map<?, ?>) run.value("result");
        Map<?, ?> messages = (Map<?, ?>) result.get("message");
        assertEquals(run.out, false, result.get("success"));
        assertEquals(run.out, "生成0个抵销底稿。  ", messages.get("20522"));
        assertEquals(run.out, "生成0个抵销底稿。  ", messages.get("20524"));
        assertEquals(run.out, "当前组织默认币报表状态为“已提交”或者“已归档”，无法进行操作。", messages.get("20523"));
    }
}
