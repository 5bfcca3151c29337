/*
 * Starts an adjustment operation record through the host and reads the row that was saved. The row
 * must carry the calling user, the operation type, the open status, the item count and the model,
 * scenario, year and period.
 */
package kd.fi.bcm.business.adjust.operation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.business.HostRun;

public class AdjustOperationThreadHelperTest {

    /** Starting an adjustment operation saves its progress record, open, for the user and period. */
    @Test
    public void operationRecordIsSavedOpen() throws Exception {
        // The operation name is passed as a quoted JSON string, followed by model, scenario, year,
        // period and an item count of 3.
        HostRun run = HostRun.of("--user", "50941", "call", AdjustOperationThreadHelper.class.getName() + "#createAdjustOperRecord",
                "\"DELETEOPERATION\"", "50001", "50101", "50111", "50121", "3");
        // The returned result object carries the new record's id, which is then used to find the
        // row.
        long id = ((JSONObject) run.value("result")).getLongValue("id");
        // In the expected row, 2 is the stored operation type, 1 the open status and 3 the count
        // that was passed in.
        assertEquals(run.out, "[50941|2|1|3|50001|50101|50111|50121]", HostRun.query("select fuserid, foperationtype, fstatus, fcount, "
                + "fmodelid, fscenarioid, fyearid, fperiodid from t_bcm_adjustprogressentity where fid = " + id).toString());
    }
}
