/*
 * Calls createSnapshot for scheme 20601 and batch 20699, then reads t_epbs_mc_snapshot: one row
 * per strategy. The member strategy's row stores the member list as JSON in its remark.
 */
package kd.fi.bcm.business.erp.spi;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.business.HostRun;

public class BcmErpMcSnapshotServiceTest {

    /**
     * The distribution of scheme 20601 in batch 20699 stores a snapshot for each strategy: the dimension, the
     * entity member G1 with its children (range 30, one row of three), the check setting.
     */
    @Test
    public void snapshotsEachStrategyOfTheScheme() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/erp-snapshot.sql",
                "call", BcmErpMcSnapshotService.class.getName() + "#createSnapshot(Long,Long)", "20601", "20699");
        assertEquals(run.out, true, ((Map<?, ?>) run.value("result")).get("success"));
        // The member row has biz id 0 and stores a count as its number: Count#3 for three members.
        assertEquals("[bcm_chk_setting|20641|CS1, bcm_dimension|20611|Entity, bcm_member|0|Count#3]",
                HostRun.query("select fstrategynum, fbizid, fbiznumber from t_epbs_mc_snapshot"
                        + " where fschemeid = 20601 and fbatchid = 20699 order by fstrategynum").toString());
        List<String> members = new ArrayList<>();
        for (Object m : JSON.parseArray(HostRun.query("select fremark from t_epbs_mc_snapshot where fstrategynum = 'bcm_member'").get(0))) {
            members.add(((JSONObject) m).getString("number"));
        }
        // Sorted so the comparison does not depend on the order of the remark's entries.
        members.sort(null);
        assertEquals("[G1, S1, S2]", members.toString());
    }
}
