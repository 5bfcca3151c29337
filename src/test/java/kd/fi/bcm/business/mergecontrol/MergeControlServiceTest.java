package kd.fi.bcm.business.mergecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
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
}
