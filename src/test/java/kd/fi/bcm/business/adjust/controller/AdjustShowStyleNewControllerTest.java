package kd.fi.bcm.business.adjust.controller;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import kd.bos.form.IFormView;
import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;

/** The buttons of the manual adjustment page, as the page's state rules leave them. */
public class AdjustShowStyleNewControllerTest {

    /** Once audited, the entry buttons go, while applying the elimination, continuing and sharing stay. */
    @Test
    public void auditedAdjustmentKeepsElimContinueAndShare() throws Exception {
        HostRun.of("--seed", "src/test/resources/seed/adjust-model.sql", "call", "kd.fi.bcm.common.cache.MemberReader#findModelIdByNum", "\"ADJ50\"");
        Map<String, Boolean> visible = new TreeMap<>();
        IFormView view = (IFormView) Proxy.newProxyInstance(IFormView.class.getClassLoader(), new Class<?>[]{IFormView.class}, (p, m, a) -> {
            if ("setVisible".equals(m.getName())) {
                Arrays.stream((String[]) a[1]).forEach(k -> visible.put(k, (Boolean) a[0]));
            }
            return null;
        });
        AdjustModel model = new AdjustModel();
        model.setStatus(RptAdjustStatusEnum.AUDIT.status());
        model.setProcess("ADJ");
        AdjustStyleNewContext ctx = new AdjustStyleNewContext(50001L);
        ctx.setDataPerm(true);
        ctx.addProperty("showAdjustList", true);
        AdjustShowStyleNewController.refreshManualSpreadShowStyle(view, ctx, false, model);
        assertEquals(Arrays.asList(false, false, true, true, true, true), Arrays.asList(visible.get("btn_addentry"),
                visible.get("btn_audit"), visible.get("btn_elim"), visible.get("btn_continue"), visible.get("btn_sharesetting"), visible.get("btn_back")));
    }
}
