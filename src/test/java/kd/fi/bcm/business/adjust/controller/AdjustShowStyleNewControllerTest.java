/*
 * Checks which toolbar buttons the manual adjustment page leaves visible once its state rules have
 * run on a view passed in as JSON. The controller is called through the host with an empty view, a
 * form context for model 50001 that has data permission and the adjust list shown, a false flag,
 * and the adjustment's state. The resulting view is then read button by button.
 */
package kd.fi.bcm.business.adjust.controller;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.business.HostRun;

/** The buttons of the manual adjustment page, as the page's state rules leave them on the view the form hands in. */
public class AdjustShowStyleNewControllerTest {

    /** Once audited, the entry buttons go, while applying the elimination, continuing and sharing stay. */
    @Test
    public void auditedAdjustmentKeepsElimContinueAndShare() throws Exception {
        // The last argument gives the adjustment status "3", the audited state named in the test's
        // Javadoc, in process ADJ.
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/adjust-model.sql", "call", AdjustShowStyleNewController.class.getName()
                + "#refreshManualSpreadShowStyle", "{}", "{\"modelId\":50001,\"dataPerm\":true,\"addProperty\":[[\"showAdjustList\",true]]}",
                "false", "{\"status\":\"3\",\"process\":\"ADJ\"}");
        JSONObject view = (JSONObject) run.value("view");
        List<Object> visible = new ArrayList<>();
        for (String key : new String[]{"btn_addentry", "btn_audit", "btn_elim", "btn_continue", "btn_sharesetting", "btn_back"}) {
            // Each button key must exist in the returned view, since getJSONObject on a missing
            // key yields null and the get would fail.
            visible.add(view.getJSONObject(key).get("visible"));
        }
        // The booleans follow the key array's order: the add-entry and audit buttons are hidden,
        // and the other four are shown.
        assertEquals(run.out, "[false, false, true, true, true, true]", visible.toString());
    }
}
