/*
 * Seeds an archived period and asks IntegrationUtil.getLockDim whether a cell of model 41201, with
 * LockD at L1, is locked. The last flag is false.
 */
package kd.fi.bcm.business.dimension.datalock;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.business.HostRun;

public class MultiDimLockScopeTest {

    /** A cell of an archived period, which holds no other lock record, is locked. */
    @Test
    public void archivedPeriodIsLocked() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/datalock-archived.sql",
                "call", "kd.fi.bcm.business.integrationnew.util.IntegrationUtil#getLockDim",
                "41201", "\"S1\"", "\"A1\"", "\"FY1\"", "\"P1\"", "\"CNY\"", "{\"LockD\":\"L1\"}", "false");
        // The lock answer is read from key p1 of the returned JSON object.
        assertEquals(run.out, true, ((JSONObject) run.value("result")).getBoolean("p1"));
    }
}
