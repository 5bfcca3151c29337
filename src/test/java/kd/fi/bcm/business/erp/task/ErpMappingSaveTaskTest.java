package kd.fi.bcm.business.erp.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class ErpMappingSaveTaskTest {

    private static final String SEED = "src/test/resources/seed/erp-mapping-save.sql";
    private static final String MAPPINGS = "select fstrategynumber, fsrcid, ftarid, trim(ftarnumber), foptype from t_bcm_erpreceivemapping"
            + " where fmodelid = 20201 order by fstrategynumber, fsrcid";

    private static HostRun save(String cacheMap) throws Exception {
        return HostRun.of("--seed", SEED, "task", ErpMappingSaveTask.class.getName(),
                "model:=20201L", "batchId:=20201L", "tenantId=T20201", "cacheMap:=" + cacheMap);
    }

    /** The edited rows of a view replace the model's older mappings of that view only. */
    @Test
    public void savesTheEditedMappingOfEachView() throws Exception {
        HostRun run = save("{\"bcm_chk_setting\":\"[{\\\"id\\\":20211,\\\"number\\\":\\\"C1\\\",\\\"opType\\\":\\\"1\\\","
                + "\\\"tarNumber\\\":\\\"C1T\\\",\\\"receiveId\\\":20212}]\"}");
        assertEquals(run.out, 0, run.rc);
        assertNull(run.out, ((Map<?, ?>) run.value("result")).get("message"));
        assertEquals(List.of("bcm_biz_rule|20210|0||1", "bcm_chk_setting|20211|20212|C1T|1"), HostRun.query(MAPPINGS));
    }

    /** A pending row left without an edit, a missing edit list or too few rows save nothing. */
    @Test
    public void unhandledPendingRowsStopTheSave() throws Exception {
        String[][] cases = {
                {"{}", "勾稽设置 模块存在未处理数据。"},
                {"{\"bcm_chk_setting\":\"[{\\\"id\\\":20211,\\\"number\\\":\\\"C1\\\"}]\"}", "勾稽设置 模块存在未处理数据。"},
                {"{\"bcm_chk_setting\":\"[]\"}", "勾稽设置 模块数据未处理。"}};
        for (String[] c : cases) {
            HostRun run = save(c[0]);
            assertEquals(run.out, c[1], ((Map<?, ?>) run.value("result")).get("message"));
            assertEquals(run.out, List.of("bcm_biz_rule|20210|0||1", "bcm_chk_setting|20200|0||1"), HostRun.query(MAPPINGS));
        }
    }
}
