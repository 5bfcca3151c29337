/*
 * Runs BatchUpdateCheckTask through HostRun's task mode with a serialized CheckParam and a set of
 * update params, each pairing an org with a template. It decodes the per-org result codes from
 * executeCheckRes.
 */
package kd.fi.bcm.business.check.task;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.model.CheckUpdateParam;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class BatchUpdateCheckTaskTest {

    /**
     * The update of E2 by its template is checked on the calculation node; the template is not
     * dispensed to E2, so the node stops it with that reason (-7).
     */
    @Test
    public void updatesTheCheckOnTheCalcNode() throws Exception {
        CheckParam param = new CheckParam(Pair.onePair(82001L, "TSK82001"), Pair.onePair(82031L, "S1"),
                Pair.onePair(82041L, "FY2026"), Pair.onePair(82051L, "M01"), null, Pair.onePair(82061L, "CNY"), false,
                false, null, null, null, CheckCreateTypeEnum.CHECK_CREATE);
        Set<CheckUpdateParam> updates = new HashSet<>();
        // One update: org E2 with template CT1, both given as id/number pairs.
        updates.add(new CheckUpdateParam(Pair.onePair(82023L, "E2"), Pair.onePair(82071L, "CT1")));
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/check-action.sql",
                "task", BatchUpdateCheckTask.class.getName(), "checkParam=" + ObjectSerialUtil.toByteSerialized(param),
                "updateParams=" + ObjectSerialUtil.toByteSerialized(updates));
        assertEquals(run.out, 0, run.rc);
        Map<?, ?> result = (Map<?, ?>) run.value("result");
        // success only means the task itself ran; the refusal shows in the per-org codes below.
        assertEquals(run.out, true, result.get("success"));
        Map<?, ?> checked = (Map<?, ?>) ObjectSerialUtil.deSerializedBytes((String) result.get("executeCheckRes"));
        // There is a single entry, so the map needs no sorting here, unlike the two-org check.
        assertEquals(run.out, "{E2=[-7]}", checked.toString());
    }
}
