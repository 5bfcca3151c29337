/*
 * Tests ErpMappingSaveTask against a seeded database that already holds mappings of model 20201
 * for two views, bcm_biz_rule and bcm_chk_setting. The save helper turns pairs of view name and
 * edited rows into the page cache map and passes it as a task argument along with model, batch and
 * tenant. Each test then checks two things: the task's result message, which is null when the save
 * goes through, and the rows left in t_bcm_erpreceivemapping. Every save call passes the seed
 * again, so each run starts from the same stored mappings.
 */
package kd.fi.bcm.business.erp.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.fi.bcm.business.HostRun;

public class ErpMappingSaveTaskTest {

    private static final String SEED = "src/test/resources/seed/erp-mapping-save.sql";
    /**
     * HostRun.query returns each row as its columns joined by "|". Trimming the target number
     * makes a blank one print as the empty field in "0||1". The ordering by strategy and source id
     * keeps the expected lists stable.
     */
    private static final String MAPPINGS = "select fstrategynumber, fsrcid, ftarid, trim(ftarnumber), foptype from t_bcm_erpreceivemapping"
            + " where fmodelid = 20201 order by fstrategynumber, fsrcid";
    /**
     * Judged by the expected row "bcm_chk_setting|20211|20212|C1T|1", id is stored as the source
     * id, receiveId as the target id, tarNumber as the target number, and opType as the op type.
     */
    private static final Map<String, Object> C1 = Map.of("id", 20211, "number", "C1", "opType", "1",
            "tarNumber", "C1T", "receiveId", 20212);

    /** Runs the task with the page's cache: each view's edited rows as a JSON array. */
    private static HostRun save(Object... viewsAndRows) throws Exception {
        // A LinkedHashMap keeps the views in the order they are given when the map is serialized.
        Map<String, String> cacheMap = new LinkedHashMap<>();
        // The arguments must alternate view name and row list; an odd count throws on i + 1. The
        // rows go into the map as a JSON string, so save("bcm_chk_setting", List.of(C1)) yields
        // {"bcm_chk_setting":"[{...}]"} with the rows encoded twice.
        for (int i = 0; i < viewsAndRows.length; i += 2) {
            cacheMap.put((String) viewsAndRows[i], JSON.toJSONString(viewsAndRows[i + 1]));
        }
        // The ":=" arguments carry JSON literals, as the long 20201L and the cacheMap object show,
        // while tenantId is given as plain text.
        return HostRun.of("--seed", SEED, "task", ErpMappingSaveTask.class.getName(),
                "model:=20201L", "batchId:=20201L", "tenantId=T20201", "cacheMap:=" + JSON.toJSONString(cacheMap));
    }

    private static Object message(HostRun run) {
        return ((Map<?, ?>) run.value("result")).get("message");
    }

    /** The edited rows of a view replace the model's older mappings of that view only. */
    @Test
    public void savesTheEditedMappingOfEachView() throws Exception {
        // Only the check-setting view is edited here.
        HostRun run = save("bcm_chk_setting", List.of(C1));
        assertEquals(run.out, 0, run.rc);
        assertNull(run.out, message(run));
        // The seeded bcm_biz_rule mapping 20210 survives. The seeded check-setting mapping 20200
        // is replaced by the edited row 20211.
        assertEquals(List.of("bcm_biz_rule|20210|0||1", "bcm_chk_setting|20211|20212|C1T|1"), HostRun.query(MAPPINGS));
    }

    /** A pending row left without an edit, a missing edit list or too few rows save nothing. */
    @Test
    public void unhandledPendingRowsStopTheSave() throws Exception {
        // The three cases are: no views at all, a check-setting row without opType or target, and
        // an empty row list. The first two expect the same message; the empty list expects a
        // different one.
        Object[][] cases = {
                {new Object[0], "勾稽设置 模块存在未处理数据。"},
                {new Object[]{"bcm_chk_setting", List.of(Map.of("id", 20211, "number", "C1"))}, "勾稽设置 模块存在未处理数据。"},
                {new Object[]{"bcm_chk_setting", List.of()}, "勾稽设置 模块数据未处理。"}};
        for (Object[] c : cases) {
            HostRun run = save((Object[]) c[0]);
            assertEquals(run.out, c[1], message(run));
            // Because every run reseeds, each case must leave exactly the two seeded mappings in
            // place.
            assertEquals(run.out, List.of("bcm_biz_rule|20210|0||1", "bcm_chk_setting|20200|0||1"), HostRun.query(MAPPINGS));
        }
    }

    /** Member rows keep their target parent; an entity row of a temporary scheme is filed as a scheme. */
    @Test
    public void filesTemporarySchemeMembersAsSchemes() throws Exception {
        // C1 is included so the check-setting view is not left pending, which would stop the save
        // before any member row is stored. Both member rows share target parent 20233.
        HostRun run = save("bcm_chk_setting", List.of(C1), "bcm_member", List.of(
                Map.of("id", 20231, "number", "TempScheme1", "entityNum", "bcm_entitymembertree", "opType", "1",
                        "receiveId", 20232, "receiveNumber", "TS1", "tarParentId", 20233),
                Map.of("id", 20234, "number", "E9", "entityNum", "bcm_entitymembertree", "opType", "1",
                        "receiveId", 20235, "receiveNumber", "E9", "tarParentId", 20233)));
        assertNull(run.out, message(run));
        // Only bcm_member rows are read. TempScheme1 comes back with entity number bcm_cslscheme,
        // while E9 keeps bcm_entitymembertree.
        assertEquals(List.of("20231|bcm_cslscheme|20232|TS1|20233", "20234|bcm_entitymembertree|20235|E9|20233"), HostRun.query(
                "select fsrcid, fentitynumber, ftarid, ftarnumber, ftarparentid from t_bcm_erpreceivemapping"
                        + " where fmodelid = 20201 and fstrategynumber = 'bcm_member' order by fsrcid"));
    }
}
