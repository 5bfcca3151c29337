package kd.fi.bcm.business.mergecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.model.ResultBox;

public class MergeControlServiceTest {

    private static FixedItem selection(long... orgIds) {
        FixedItem item = FixedItem.newOne(SimpleItem.newOne(60001L, "MC60"), SimpleItem.newOne(60120L, "S60"),
                SimpleItem.newOne(60130L, "FY60"), SimpleItem.newOne(60140L, "M60"));
        List<SimpleItem> orgs = new java.util.ArrayList<>();
        for (long id : orgIds) {
            orgs.add(SimpleItem.newOne(id, id == 60101L ? "P60" : "A60"));
        }
        item.setOrgList(orgs);
        return item;
    }

    private static List<String> archiveStates() throws Exception {
        return HostRun.query("select forgnumber || ':' || farchivestatus from t_bcm_mergecontrol where fmodelid = 60001 order by forgnumber");
    }

    /**
     * Archiving takes only orgs whose flow is submitted and not yet archived; cancelling takes
     * only archived ones.
     */
    @Test
    public void archivesOnlySubmittedFlows() throws Exception {
        HostRun seed = HostRun.of("--seed", "src/test/resources/seed/merge-model.sql", "--seed", "src/test/resources/seed/merge-archive.sql",
                "call", "kd.fi.bcm.common.cache.MemberReader#findModelIdByNum", "\"MC60\"");
        assertEquals(seed.out, 0, seed.rc);
        MergeControlService service = MergeControlService.getInstance();

        ResultBox result = service.archive(selection(60101L, 60102L));
        assertEquals(List.of("A60:C", "P60:B"), archiveStates());
        assertTrue(result.getMessageText(), result.getMessageText().contains("P60"));
        assertTrue(service.archive(selection(60102L)).getMessageText().contains("A60"));

        assertTrue(service.cancelArchive(selection(60101L)).getMessageText().contains("P60"));
        service.cancelArchive(selection(60102L));
        assertEquals(List.of("A60:B", "P60:B"), archiveStates());
    }

    private static ResultBox flowOp(StageOpTypeEnum op) {
        Map<String, Object> data = new HashMap<>();
        data.put("stageoptype", op.getCode());
        data.put("isEc", "EC");
        data.put("opinion", "flow test");
        data.put("includeson", "1");
        return MergeControlService.getInstance().stageOp(selection(60102L), data);
    }

    private static List<String> flow() throws Exception {
        return HostRun.query("select m.fflowstatus || ':' || coalesce(t.faction, '-') || ':' || coalesce(t.fflowstepid, 0)"
                + " from t_bcm_mergecontrol m left join t_bcm_flowtask t on t.fid = m.fflowtaskid where m.fid = 60221");
    }

    /**
     * A flow commit submits the org at the commit step; a second commit is refused with the
     * executor's message; a send-back returns the org to its start with a return task.
     */
    @Test
    public void commitsRefusesASecondCommitAndSendsBack() throws Exception {
        HostRun seed = HostRun.of("--seed", "src/test/resources/seed/merge-model.sql", "--seed", "src/test/resources/seed/merge-flow.sql",
                "call", "kd.fi.bcm.common.cache.MemberReader#findModelIdByNum", "\"MC60\"");
        assertEquals(seed.out, 0, seed.rc);

        assertTrue(flowOp(StageOpTypeEnum.COMMIT).isSuccess());
        assertEquals(List.of("C:C:60251"), flow());

        ResultBox again = flowOp(StageOpTypeEnum.COMMIT);
        assertFalse(again.isSuccess());
        assertEquals("A60被跳过处理：默认币流程已提交", again.getMessageText());

        assertTrue(flowOp(StageOpTypeEnum.BACK).isSuccess());
        assertEquals(List.of("B:-:0"), flow());
        assertEquals(List.of("H:60253:60251"), HostRun.query("select faction || ':' || fflowstepid || ':' || flaststep"
                + " from t_bcm_flowtask where fbizid = 60221 and flasttask <> 0"));
    }
}
