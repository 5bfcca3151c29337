/*
 * Runs ActionCheckTask through HostRun's task mode with a serialized CheckParam and org list, then
 * decodes the per-org result the task returns. Inputs are passed as name=value arguments holding
 * ObjectSerialUtil byte serializations, and the result's executeCheckRes is deserialized the same
 * way.
 */
package kd.fi.bcm.business.check.task;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class ActionCheckTaskTest {

    /**
     * Each org is checked on the calculation node, and the node's verdict comes back: neither org
     * has a check template dispensed, so each is stopped with that reason (-7).
     */
    @Test
    public void checksEachOrgOnTheCalcNode() throws Exception {
        CheckParam param = new CheckParam(Pair.onePair(82001L, "TSK82001"), Pair.onePair(82031L, "S1"),
                Pair.onePair(82041L, "FY2026"), Pair.onePair(82051L, "M01"), null, Pair.onePair(82061L, "CNY"), false,
                false, null, null, null, CheckCreateTypeEnum.CHECK_CREATE);
        List<Tuple<Long, String, String>> entities = new ArrayList<>();
        // Each tuple is an org id, its number and a member string of the form Entity!number.
        entities.add(Tuple.create(82022L, "E1", "Entity!E1"));
        entities.add(Tuple.create(82023L, "E2", "Entity!E2"));
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/check-action.sql",
                "task", ActionCheckTask.class.getName(), "checkParam=" + ObjectSerialUtil.toByteSerialized(param),
                "entities=" + ObjectSerialUtil.toByteSerialized(entities));
        assertEquals(run.out, 0, run.rc);
        Map<?, ?> result = (Map<?, ?>) run.value("result");
        assertEquals(run.out, true, result.get("success"));
        Map<?, ?> checked = (Map<?, ?>) ObjectSerialUtil.deSerializedBytes((String) result.get("executeCheckRes"));
        // Copied into a TreeMap so that E1 prints before E2 whatever the order of the deserialized
        // map; each value is a list of result codes.
        assertEquals(run.out, "{E1=[-7], E2=[-7]}", new TreeMap<>(checked).toString());
    }
}
