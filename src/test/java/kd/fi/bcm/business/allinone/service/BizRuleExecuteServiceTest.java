/*
 * Runs a process's business rules through BizRuleExecuteService on a fixed context. It then checks
 * the figures left in EngineCube and the execution record stored for each rule. Each test resets
 * EngineCube first, so figures from an earlier test cannot satisfy its checks. context() builds
 * the same context for every test, and records() reads back the stored status and reason of the
 * three rules.
 */
package kd.fi.bcm.business.allinone.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.computing.EngineCube;

/** The business rules of a process run on an org's figures, each recorded; a report's run keeps to its templates' rules. */
public class BizRuleExecuteServiceTest {

    private static ExecuteContext context() {
        // Each SimpleItem pairs an id with a number; a fresh context is built on each call, so
        // tests share no state through it.
        return new ExecuteContext(new SimpleItem(90001L, "EG90"), new SimpleItem(90023L, "B90"),
                new SimpleItem(90042L, "FY90"), new SimpleItem(90043L, "M90"), new SimpleItem(90041L, "S90"), false);
    }

    private static Map<Long, String> records() {
        Map<Long, String> status = new HashMap<>();
        // Reads the records of rules 90051 to 90053 only and maps each rule id to "status:reason".
        // A test can then check the status prefix and search the reason text; if a rule has
        // several records, the last one read wins.
        for (DynamicObject r : QueryServiceHelper.query("bcm_brexecuteinfoentity", "bizrule,execstatus,reason",
                new QFilter[]{new QFilter("bizrule", "in", Arrays.asList(90051L, 90052L, 90053L))})) {
            status.put(r.getLong("bizrule"), r.getString("execstatus") + ":" + r.getString("reason"));
        }
        return status;
    }

    @Test
    public void runsTheProcessRulesAndRecordsEach() throws Exception {
        EngineCube.reset();
        assertTrue(new BizRuleExecuteService(context()).executeRule("IRpt", "CNY"));
        // 90051 then 90053 ran on B90 alone; 90052 failed on its unknown account and is recorded so
        assertEquals("100", EngineCube.get("B90", "R2"));
        // A90 gets nothing, showing that the rules wrote to B90 alone.
        assertEquals(null, EngineCube.get("A90", "R2"));
        Map<Long, String> records = records();
        // Rules that ran carry status 2, and the failed 90052 carries status 3 with the unknown
        // account in its reason.
        assertTrue(records.toString(), records.get(90051L).startsWith("2:"));
        assertTrue(records.toString(), records.get(90053L).startsWith("2:"));
        assertTrue(records.toString(), records.get(90052L).startsWith("3:") && records.get(90052L).contains("NOPE"));
    }

    @Test
    public void reportRunKeepsToItsTemplatesRules() throws Exception {
        EngineCube.reset();
        BizRuleExecuteService service = new BizRuleExecuteService(context());
        // Marks the run as a report's run so that only the rules of the template ids set next
        // apply; B90 gets 40 rather than the full run's 100, so fewer rules ran.
        service.setFromRpt(true);
        service.setTemplateIds(Collections.singletonList(90061L));
        assertTrue(service.executeRule("IRpt", "CNY"));
        assertEquals("40", EngineCube.get("B90", "R2"));
    }

    /** A report's run for another execute type runs none of its templates' rules, which are all of type "all". */
    @Test
    public void reportRunKeepsToTheExecuteType() throws Exception {
        EngineCube.reset();
        BizRuleExecuteService service = new BizRuleExecuteService(context());
        service.setFromRpt(true);
        service.setTemplateIds(Collections.singletonList(90061L));
        // This overload takes a process list and an execute type; false is expected because
        // nothing ran, and B90 stays empty.
        assertFalse(service.executeRule(Collections.singletonList("IRpt"), "CNY", BizRuleExecuteTypeEnum.EXTCONV_ONLY));
        assertEquals(null, EngineCube.get("B90", "R2"));
    }
}
