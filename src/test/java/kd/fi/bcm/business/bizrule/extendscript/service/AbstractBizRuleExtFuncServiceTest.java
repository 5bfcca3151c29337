package kd.fi.bcm.business.bizrule.extendscript.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONObject;
import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class AbstractBizRuleExtFuncServiceTest {

    private static final String PARAMS = "{\"Entity\":{\"p1\":76102,\"p2\":\"A76\"},\"Scenario\":{\"p1\":76120,\"p2\":\"S76\"},"
            + "\"Year\":{\"p1\":76130,\"p2\":\"FY76\"},\"Period\":{\"p1\":76140,\"p2\":\"M76\"},\"Currency\":{\"p1\":76111,\"p2\":\"CNY\"},"
            + "\"Process\":{\"p1\":76161,\"p2\":\"IRpt\"},\"AuditTrail\":{\"p1\":76171,\"p2\":\"EntityInput\"}}";

    /** A text scope of code 3 (like) or 4 (not like) matches the value anywhere in the field. */
    @Test
    public void colSumKeepsTheRowsOfALikeScope() throws Exception {
        assertEquals(new BigDecimal("12.5"), colSum("[\"NOTE@@3@@ir\"]"));
        assertEquals(new BigDecimal("7"), colSum("[\"NOTE@@4@@ir\"]"));
    }

    /** A not-in scope (code 2) on a field that an in scope (code 1) also names leaves its values out of the in list's rows. */
    @Test
    public void colSumLeavesOutTheNotInValuesOfTheInList() throws Exception {
        assertEquals(new BigDecimal("7"), colSum("[\"NOTE@@1@@first,second\",\"NOTE@@2@@first\"]"));
    }

    /** A rule's scope bound on a numeric field that is no number fails the rule instead of dropping the bound. */
    @Test
    public void ruleFailsOnANonNumericBoundOfANumericField() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/misc-model.sql", "--seed", "src/test/resources/seed/ext-colsum.sql",
                "--seed", "src/test/resources/seed/ext-colsum-rule.sql", "--dump", "bcm_brexecuteinfoentity", "call",
                "kd.fi.bcm.business.computing.BizRuleExecuteHelper#executeBizRule", "76001", "[76102]", "76120", "76130", "76140", "[76161]", "0");
        JSONObject rec = run.rows("bcm_brexecuteinfoentity").getJSONObject(0);
        assertEquals(run.out, "3", rec.getString("execstatus"));
        assertTrue(rec.getString("reason"), rec.getString("reason").contains("指定了无效的条件参数"));
    }

    private static BigDecimal colSum(String extScope) throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/misc-model.sql", "--seed", "src/test/resources/seed/ext-colsum.sql",
                "call", AbstractBizRuleExtFuncService.class.getName() + "#getColSum", "\"MI76\"", "\"EM76\"", "\"AMT\"", PARAMS, "{}", extScope);
        return new BigDecimal(String.valueOf(run.value("result"))).stripTrailingZeros();
    }
}
