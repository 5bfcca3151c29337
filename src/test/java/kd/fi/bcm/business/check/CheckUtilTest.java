/*
 * Calls CheckUtil.queryEffectiveTmpls through HostRun on seeded model and check data, passing the
 * template ids to test. It compares the returned ids with the ones that should be effective in the
 * period.
 */
package kd.fi.bcm.business.check;

import static org.junit.Assert.assertEquals;

import java.util.TreeSet;

import com.alibaba.fastjson.JSONArray;
import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class CheckUtilTest {

    /**
     * The check templates that apply in FY70/M70: named for it, from FY70 on, or without a range;
     * not those excluded there or named for another period.
     */
    @Test
    public void templatesApplyByTheirEffectiveRange() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/calc-model.sql", "--seed", "src/test/resources/seed/calc-check.sql",
                "call", CheckUtil.class.getName() + "#queryEffectiveTmpls", "70001", "70130", "70140",
                "[70401,70402,70403,70404,70405]");
        assertEquals(run.out, 0, run.rc);
        // The result is turned into a sorted set, so the check ignores the order of the returned
        // ids; two of the five ids passed must be left out.
        assertEquals("[70401, 70404, 70405]", new TreeSet<>(((JSONArray) run.value("result")).toJavaList(Long.class)).toString());
    }
}
