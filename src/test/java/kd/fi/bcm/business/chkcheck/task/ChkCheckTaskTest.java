/*
 * Runs ChkCheckTask in a host run for one or more org contexts of model 20401, then checks the
 * result map it returns and the status rows it writes. ctx() fills each context with template TP1
 * and the ids the task reads. check() passes the check type and the contexts as one
 * byte-serialized list. STATUS reads one row per org and report process: org, process, template
 * and check result.
 */
package kd.fi.bcm.business.chkcheck.task;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class ChkCheckTaskTest {

    /**
     * Ordered by org and process so the expected lists compare in a fixed order.
     */
    private static final String STATUS = "select forgid, fprocessid, ftmpid, fchkresult from t_bcm_status where fmodelid = 20401"
            + " order by forgid, fprocessid";

    /** The context of template TP1 for an org, with the ids the check form puts in it. */
    private static CalContext ctx(String org, long orgId) {
        CalContext ctx = new CalContext("TSK20401", org, "FY2026", "M01", "S1", "CNY");
        ctx.setProperty("temp", "TP1");
        ctx.setProperty("modelId", 20401L);
        ctx.setProperty("orgId", orgId);
        ctx.setProperty("scenarioId", 20431L);
        ctx.setProperty("yearId", 20441L);
        ctx.setProperty("periodId", 20451L);
        ctx.setProperty("currencyId", 20461L);
        return ctx;
    }

    /**
     * The contexts travel as a single serialized ArrayList string in the ctxs parameter, and the
     * type goes in type.
     */
    private static HostRun check(int type, CalContext... ctxs) throws Exception {
        return HostRun.of("--seed", "src/test/resources/seed/chk-check.sql", "task", ChkCheckTask.class.getName(),
                "type:=" + type, "ctxs=" + ObjectSerialUtil.toByteSerialized(new ArrayList<>(Arrays.asList(ctxs))));
    }

    /** A template without check formulas is checked as such: each report process gets that status. */
    @Test
    public void checksTheOrgsTemplate() throws Exception {
        HostRun run = check(1, ctx("E1", 20422L));
        assertEquals(run.out, 0, run.rc);
        // The task's result map holds the outcome as a serialized string under result, which must
        // be deserialized before it can be compared with the enum.
        assertEquals(run.out, CheckResultenum.NOFORMULA,
                ObjectSerialUtil.deSerializedBytes((String) ((Map<?, ?>) run.value("result")).get("result")));
        // Each of E1's three report processes gets check result 3 under template 20481, alongside
        // the NOFORMULA outcome.
        assertEquals(List.of("20422|20471|20481|3", "20422|20472|20481|3", "20422|20473|20481|3"), HostRun.query(STATUS));
    }

    /** Several orgs: one that fails is skipped with its reason, the others are still checked. */
    @Test
    public void skipsAFailingOrgAndChecksTheRest() throws Exception {
        CalContext skipped = ctx("E2", 20423L);
        // A context carrying skipcheck is skipped, and its value is quoted as the reason in that
        // org's error message.
        skipped.setProperty("skipcheck", "period closed");
        HostRun run = check(3, ctx("E1", 20422L), skipped);
        Object errors = ObjectSerialUtil.deSerializedBytes((String) ((Map<?, ?>) run.value("result")).get("errorMsg"));
        assertEquals(run.out, 1, ((List<?>) errors).size());
        assertEquals(run.out, true, ((List<?>) errors).get(0).toString().contains("组织“E2”已经跳过勾稽检查，具体原因：period closed"));
        // E1's rows match those from checking it alone, and no status row exists for E2.
        assertEquals(List.of("20422|20471|20481|3", "20422|20472|20481|3", "20422|20473|20481|3"), HostRun.query(STATUS));
    }
}
