/*
 * Tests InvShareRelaHelper.save and its service route through host runs on the inv-sharerela seed,
 * with bcm_invsharerela dumped after the call. relations() turns the dumped rows of model 88001
 * into sorted strings. save() sends two relations and varies only the outside holder's scale.
 */
package kd.fi.bcm.business.invest.api.helper;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import org.junit.Test;

import kd.fi.bcm.business.HostRun;

/** Shareholder relations of investee J88 (model 88001), which H88 holds 60% of since 2025-12-31. */
public class InvShareRelaHelperTest {

    /**
     * H88's relation is always 80 percent with amount 160. The outside holder OUT88 takes
     * outsideScale percent in USD, so 20 totals 100 and 30 totals 110.
     */
    static HostRun save(int outsideScale) throws Exception {
        String relations = "[{\"saveFlag\":true,\"modelId\":88001,\"shareHolderNum\":\"H88\",\"investeeCompanyNum\":\"J88\","
                + "\"invChangeTypeNum\":\"ADD88\",\"iscontrol\":true,\"shareScale\":80,\"investDate\":\"2026-06-30\",\"investAmount\":160},"
                + "{\"saveFlag\":true,\"modelId\":88001,\"shareHolderNum\":\"OUT88\",\"investeeCompanyNum\":\"J88\","
                + "\"invChangeTypeNum\":\"initNewlyAdded\",\"iscontrol\":false,\"shareScale\":" + outsideScale + ","
                + "\"investDate\":\"2026-06-30\",\"investAmount\":40,\"holderCurrencyNum\":\"USD\"}]";
        // The dump lets rowsOfModel read the entity's rows after the call.
        return HostRun.of("--seed", "src/test/resources/seed/inv-sharerela.sql", "--dump", "bcm_invsharerela",
                "call", InvShareRelaHelper.class.getName() + "#save", relations);
    }

    /** Holder, date: scale, change against the holder's last relation, control, internal, holder currency. */
    static List<String> relations(HostRun run) {
        List<String> rows = new ArrayList<>();
        for (JSONObject r : run.rowsOfModel("bcm_invsharerela", 88001)) {
            // The date is cut to its first ten characters. Scales are stripped and printed plain,
            // so 60.00 shows as 60, and 20 (stripped to 2E+1) still prints as 20.
            rows.add(r.get("shareholder") + " " + r.getString("investdate").substring(0, 10) + ": "
                    + r.getBigDecimal("sharescale").stripTrailingZeros().toPlainString() + " "
                    + r.getBigDecimal("changescale").stripTrailingZeros().toPlainString() + " "
                    + r.get("iscontrol") + " " + r.get("isout") + " " + r.get("holderec"));
        }
        // A natural sort by holder and then date makes the list independent of dump order.
        rows.sort(null);
        return rows;
    }

    /** H88 raises its share to 80 (a change of 20) and the outside holder takes 20 in USD. */
    @Test
    public void savesTheRelationsWithTheirChange() throws Exception {
        HostRun run = save(20);
        Map<?, ?> result = (Map<?, ?>) run.value("result");
        assertEquals(run.out, true, result.get("success"));
        // The seeded 60 at 2025-12-31 stays. H88's new 80 is a change of 20 (80 minus 60), and
        // holder 88124 has no earlier relation, so its change is its whole 20.
        assertEquals(run.out, "[88121 2025-12-31: 60 60 1 true 88111, 88121 2026-06-30: 80 20 1 true 88111, "
                + "88124 2026-06-30: 20 20 0 false 88112]", relations(run).toString());
    }

    /** 80 and 30 make 110 percent of the investee: the save is refused and nothing is added. */
    @Test
    public void refusesMoreThanAHundredPercent() throws Exception {
        HostRun run = save(30);
        Map<?, ?> result = (Map<?, ?>) run.value("result");
        // 80 plus 30 is 110 percent, above the 100 limit, so success is false.
        assertEquals(run.out, false, result.get("success"));
        assertEquals(run.out, "被投资单位【J88】第【2026-06-30】期的投资比例总额超过100%，请修改，关注是否受已有的股权关系影响。",
                result.get("message"));
        // Only the seeded 2025-12-31 row remains.
        assertEquals(run.out, 1, relations(run).size());
    }

    /** The helper's route through the application's service fi/bcm InvestMsService saves H88's 70 and answers in JSON. */
    @Test
    public void savesThroughTheInvestService() throws Exception {
        // The arguments follow testInvRelaMsService's order: model, holder, investee, change type,
        // control, scale 70, date, amount 100, then five nulls.
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/inv-sharerela.sql", "--dump", "bcm_invsharerela",
                "call", InvShareRelaHelper.class.getName() + "#testInvRelaMsService", "88001", "\"H88\"", "\"J88\"",
                "\"ADD88\"", "true", "70", "\"2026-06-30\"", "100", "null", "null", "null", "null", "null");
        assertEquals(run.out, true, ((Map<?, ?>) run.value("result")).get("success"));
        // The change is 70 minus the earlier 60, which gives 10.
        assertEquals(run.out, "[88121 2025-12-31: 60 60 1 true 88111, 88121 2026-06-30: 70 10 1 true 88111]",
                relations(run).toString());
    }
}
