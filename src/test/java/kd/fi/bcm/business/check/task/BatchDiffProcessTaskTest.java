/*
 * Runs BatchDiffProcessTask through HostRun's task mode. Its input is a CheckParam carrying a
 * chosen diff mode and method, plus a map from org pairs to record id pairs. It then reads back
 * the records of model 97501 dumped from bcm_checkrecord. The task must report success and the
 * chosen setting's name and return the new record ids, which are compared with the one record
 * stored.
 */
package kd.fi.bcm.business.check.task;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashMultimap;
import org.junit.Test;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class BatchDiffProcessTaskTest {

    /**
     * The auto record of E1 (AR 100) against E2 (AP 90) under G is checked again with the chosen
     * setting, offset 1 by diff row 1: it is replaced by a record whose diff row takes the
     * difference of 10 and eliminates it, and whose rows eliminate their own amounts.
     */
    @Test
    public void replacesTheRecordByOneSettledWithTheChosenDiffSetting() throws Exception {
        CheckParam param = new CheckParam(Pair.onePair(97501L, "TSK97501"), Pair.onePair(97531L, "S1"),
                Pair.onePair(97541L, "FY2026"), Pair.onePair(97551L, "M01"), null, Pair.onePair(97561L, "CNY"), false,
                false, null, null, null, CheckCreateTypeEnum.CHECKADJUST_CREATE);
        // The chosen mode and method, expected back on the stored record as diffmode "1" and
        // diffmethod 1.
        param.setDiffPair(Pair.onePair(DiffModeEnum.OFFSET_1, DiffMethodEnum.DIFF_ROW_1));
        HashMultimap<Pair<Long, String>, Pair<Long, Long>> records = HashMultimap.create();
        // Keys are org id/number pairs, and each value is a pair of ids; a HashMultimap lets one
        // org hold several.
        records.put(Pair.onePair(97520L, "G"), Pair.onePair(97601L, 97701L));
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/batch-diff.sql", "--dump", "bcm_checkrecord",
                "task", BatchDiffProcessTask.class.getName(), "checkParam=" + ObjectSerialUtil.toByteSerialized(param),
                "mulEntityMap=" + ObjectSerialUtil.toByteSerialized(records));
        assertEquals(run.out, 0, run.rc);
        Map<?, ?> result = (Map<?, ?>) run.value("result");
        assertEquals(run.out, true, result.get("success"));
        assertEquals(run.out, "差额抵销1.差额行1", result.get("diffModeName"));
        Map<?, ?> res = (Map<?, ?>) ObjectSerialUtil.deSerializedBytes((String) result.get("executeCheckRes"));

        // Exactly one remaining record shows that the old record was replaced rather than added
        // to.
        List<JSONObject> recs = run.rowsOfModel("bcm_checkrecord", 97501L);
        assertEquals(run.out, 1, recs.size());
        JSONObject rec = recs.get(0);
        // The task's newCheckRecordIds must be exactly the stored record's id.
        assertEquals(res.toString(), Collections.singleton(rec.getLong("id")), res.get("newCheckRecordIds"));
        assertEquals("1", rec.getString("diffmode"));
        assertEquals(1, rec.getIntValue("diffmethod"));
        assertEquals(0, BigDecimal.TEN.compareTo(rec.getBigDecimal("difference")));
        List<String> rows = new ArrayList<>();
        rec.getJSONArray("entryentity").forEach(o -> {
            JSONObject e = (JSONObject) o;
            // Each row prints as isdiffitem:debit/credit elim debit/credit with trailing zeros
            // stripped; sorting next makes the stored entry order irrelevant.
            rows.add(e.getString("isdiffitem") + ":" + e.getBigDecimal("entrydebit").stripTrailingZeros().toPlainString()
                    + "/" + e.getBigDecimal("entrycredit").stripTrailingZeros().toPlainString()
                    + " elim " + e.getBigDecimal("entrydebelimval").stripTrailingZeros().toPlainString()
                    + "/" + e.getBigDecimal("entrycreelimval").stripTrailingZeros().toPlainString());
        });
        Collections.sort(rows);
        assertEquals("[0:0/90 elim 0/90, 0:100/0 elim 100/0, 1:0/10 elim 0/10]", rows.toString());
    }
}
