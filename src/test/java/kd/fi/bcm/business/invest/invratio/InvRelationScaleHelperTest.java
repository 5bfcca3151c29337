package kd.fi.bcm.business.invest.invratio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import com.alibaba.fastjson.JSONObject;
import org.junit.Test;

import kd.fi.bcm.business.HostRun;

/** setOwnership: the ratio a rule sets for shareholder C71 in investee D71 (model 70002). */
public class InvRelationScaleHelperTest {

    static HostRun save(String type, String relations) throws Exception {
        return HostRun.of("--seed", "src/test/resources/seed/calc-model.sql", "--dump", "bcm_invrelation", "call",
                InvRelationScaleHelper.class.getName() + "#batchSaveScale", "70002", "0", "0", "0",
                "\"" + type + "\"", "\"D71\"", relations, "null");
    }

    /** A direct ratio is stored in percent with the minority share beside it. */
    @Test
    public void storesTheDirectRatio() throws Exception {
        HostRun run = save("1", "[{\"invest\":\"C71_D71\",\"scale\":0.6}]");
        assertEquals(run.out, 0, run.rc);
        List<JSONObject> rows = run.rowsOfModel("bcm_invrelation", 70002);
        assertEquals(run.out, 1, rows.size());
        JSONObject row = rows.get(0);
        assertEquals(70191, row.getIntValue("shareholder"));
        assertEquals(70108, row.getIntValue("investeecompany"));
        assertEquals(0, row.getBigDecimal("confirmscale").compareTo(new java.math.BigDecimal(60)));
        assertEquals(0, row.getBigDecimal("minconfirmscale").compareTo(new java.math.BigDecimal(40)));
    }

    /** Ratio bounds (a static ratio lies in 0..1), the investment pair's form and the ratio type are checked; nothing is saved. */
    @Test
    public void rejectsWhatIsOutOfBounds() throws Exception {
        assertRejected(save("1", "[{\"invest\":\"C71_D71\",\"scale\":1.2}]"), "静态股比应为0至1之间的小数");
        assertRejected(save("1", "[{\"invest\":\"C71_D71\",\"scale\":-0.1}]"), "静态股比应为0至1之间的小数");
        assertRejected(save("1", "[{\"invest\":\"C71-D71\",\"scale\":0.2}]"), "投资公司编码_被投资公司编码");
        assertRejected(save("X9", "[{\"invest\":\"C71_D71\",\"scale\":0.2,\"pown\":\"FinEndPOWN\"}]"), "X9不是正确的股比类型编码");
    }

    static void assertRejected(HostRun run, String message) {
        assertEquals(run.out, 1, run.rc);
        assertTrue(run.out, run.out.contains(message));
        assertEquals(run.out, 0, run.rowsOfModel("bcm_invrelation", 70002).size());
    }
}
