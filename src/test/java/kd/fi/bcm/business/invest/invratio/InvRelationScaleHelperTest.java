/*
 * Drives InvRelationScaleHelper through HostRun on the calc-model seed, once inside a business
 * rule run by BizRuleExecuteHelper and four times straight through batchSaveScale with input that
 * must be refused. Every run dumps bcm_invrelation, so each test can read back which ratio rows
 * model 70002 ended with, if any.
 */
package kd.fi.bcm.business.invest.invratio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import com.alibaba.fastjson.JSONObject;
import org.junit.Test;

import kd.fi.bcm.business.HostRun;

/** setOwnership and delOwnership: the ratios a rule sets for shareholders C71, C72 in investee D71 (model 70002). */
public class InvRelationScaleHelperTest {

    /**
     * Calls batchSaveScale for model 70002 and investee D71 with a ratio type code and a JSON list
     * of investment pairs. The type is wrapped in quotes so it reaches the call as a JSON string,
     * not as a bare token.
     */
    static HostRun save(String type, String relations) throws Exception {
        return HostRun.of("--seed", "src/test/resources/seed/calc-model.sql", "--dump", "bcm_invrelation", "call",
                InvRelationScaleHelper.class.getName() + "#batchSaveScale", "70002", "0", "0", "0",
                "\"" + type + "\"", "\"D71\"", relations, "null");
    }

    /**
     * A rule script (bizrule-ownership.sql) sets direct ratios by their script code "D" and deletes one
     * with delOwnership: each is stored as a static ratio of type "1", in percent with the minority
     * share beside it, and the deleted one is flagged.
     */
    @Test
    public void ruleScriptSetsAndDeletesDirectRatios() throws Exception {
        // Both seeds are loaded, then executeBizRule runs the rule set 70108 and 70725 with the
        // remaining ids as given; two tables are dumped so both the execution record and the
        // ratios can be read.
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/calc-model.sql", "--seed",
                "src/test/resources/seed/bizrule-ownership.sql", "--dump", "bcm_invrelation,bcm_brexecuteinfoentity", "call",
                "kd.fi.bcm.business.computing.BizRuleExecuteHelper#executeBizRule", "70002", "[70108]", "70721", "70722",
                "70723", "[70725]", "70720");
        // The single execution record must end with execstatus 2 before the ratio rows are looked
        // at.
        assertEquals(run.out, "2", run.rows("bcm_brexecuteinfoentity").getJSONObject(0).getString("execstatus"));
        List<JSONObject> rows = run.rowsOfModel("bcm_invrelation", 70002);
        assertEquals(run.out, 2, rows.size());
        for (JSONObject row : rows) {
            assertEquals("1", row.getString("invrelatype"));
            // The row whose shareholder is 70191 must hold 30 with minority 70 and stay undeleted;
            // the other must hold 60 with minority 40 and carry the delete flag. Each pair sums to
            // 100.
            boolean c71 = row.getIntValue("shareholder") == 70191;
            assertEquals(70108, row.getIntValue("investeecompany"));
            assertEquals(!c71, row.getBooleanValue("isdelete"));
            // compareTo is used so that a stored value such as 30.00 still matches 30, which
            // BigDecimal.equals would reject because the scales differ.
            assertEquals(0, row.getBigDecimal("confirmscale").compareTo(new java.math.BigDecimal(c71 ? 30 : 60)));
            assertEquals(0, row.getBigDecimal("minconfirmscale").compareTo(new java.math.BigDecimal(c71 ? 70 : 40)));
        }
    }

    /** Ratio bounds (a static ratio lies in 0..1), the investment pair's form and the ratio type are checked; nothing is saved. */
    @Test
    public void rejectsWhatIsOutOfBounds() throws Exception {
        // 1.2 lies above and -0.1 below the 0..1 range, so both runs fail with the bounds message.
        assertRejected(save("D", "[{\"invest\":\"C71_D71\",\"scale\":1.2}]"), "静态股比应为0至1之间的小数");
        assertRejected(save("D", "[{\"invest\":\"C71_D71\",\"scale\":-0.1}]"), "静态股比应为0至1之间的小数");
        // A hyphen in place of the underscore breaks the holder_investee form of the pair, so the
        // pair is refused.
        assertRejected(save("D", "[{\"invest\":\"C71-D71\",\"scale\":0.2}]"), "投资公司编码_被投资公司编码");
        // Even with a pown given, the unknown type code X9 is refused, and the message names it.
        assertRejected(save("X9", "[{\"invest\":\"C71_D71\",\"scale\":0.2,\"pown\":\"FinEndPOWN\"}]"), "X9不是正确的股比类型编码");
    }

    /**
     * A refusal means exit code 1, the message in the output and no ratio row at all for model
     * 70002, so a batch with one bad entry saves nothing.
     */
    static void assertRejected(HostRun run, String message) {
        assertEquals(run.out, 1, run.rc);
        assertTrue(run.out, run.out.contains(message));
        assertEquals(run.out, 0, run.rowsOfModel("bcm_invrelation", 70002).size());
    }
}
