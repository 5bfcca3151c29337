/*
 * Drives three list export plug-ins through HostRun on one seed and reads their workbooks back
 * into maps of column key to cell text. The org export lists every org of the view with its change
 * records. The org view export keeps only the orgs in force. The permission export lists the
 * model's user and user-group records. Each test filters the workbook by its expected file-name
 * prefix before checking rows.
 */
package kd.fi.bcm.business.export.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.fi.bcm.business.HostRun;

/** The list export plug-ins as the platform's list export calls them: export(routeAppId, template, formId, entityName, outputParams). */
public class ExportStrategyTest {

    private static final String SEED = "src/test/resources/seed/export-strategy.sql";
    /**
     * The same quoted value serves as both formId and entityName.
     */
    private static final String ORG = "\"bcm_entitymembertree\"";
    /**
     * This is the outputParams shared by both org exports. It holds ids of model, dimension,
     * scheme, scenario, year and period; schemeId is given as a string, the others as long
     * literals.
     */
    private static final String JUNE = "{\"modelId\":94001L,\"dimId\":94010L,\"schemeId\":\"94050\",\"sceneId\":94120L,\"yearId\":94130L,\"periodId\":94141L}";

    /** The org export writes each org of the view with its scheme, outer-org flag and its records (names by locale) as text, dates cut at the day. */
    @Test
    public void orgExportWritesTheRecordsAsText() throws Exception {
        // "bcm" is the routeAppId and 94702 the template.
        List<Map<String, String>> rows = rows(HostRun.of("--seed", SEED, "call", DimensionMemberExportStrategy.class.getName() + "#export",
                "\"bcm\"", "94702", ORG, ORG, JUNE), "引出数据_orgs_");
        assertEquals(3, rows.size());
        // b is the third org, which the org view export leaves out.
        Map<String, String> b = rows.get(2);
        assertEquals("A", rows.get(1).get("number"));
        // A scheme is written as "number # name".
        assertEquals("V94 # view 94", b.get("cslscheme"));
        assertEquals("true", b.get("isouterorg"));
        assertEquals("false", rows.get(1).get("isouterorg"));
        // Each record is written as "type|start|end;" plus a newline, and the open record has an
        // empty end.
        assertEquals("initNewlyAdded|2025-10-01|;\n", b.get("bizchangerds"));
        assertEquals("HKD|2025-10-01|;\n", b.get("currencychangerds"));
        assertEquals("CNY|2025-01-01|;\n", rows.get(1).get("currencychangerds"));
        // A's first name record is closed at 2025-03-31; the next one starts the following day and
        // stays open.
        assertEquals("a old|ao|2025-01-01|2025-03-31;\ncompany a|ca|2025-04-01|;\n", rows.get(1).get("namechangerds"));
    }

    /** The org view export keeps the orgs in force at the period's end, each with the change type of its record in force. */
    @Test
    public void orgViewExportWritesTheOrgsInForce() throws Exception {
        List<Map<String, String>> rows = rows(HostRun.of("--seed", SEED, "call", DimOrgViewExportStrategy.class.getName() + "#export",
                "\"bcm\"", "94702", ORG, ORG, JUNE), "引出数据_orgs_");
        // b, present in the org export, is missing here.
        assertEquals(2, rows.size());
        assertEquals("GRP", rows.get(0).get("number"));
        assertEquals("A", rows.get(1).get("number"));
        // The record in force is written as "type|name" with no dates.
        assertEquals("initNewlyAdded|newly added", rows.get(1).get("bizchangerds"));
    }

    /** The permission export writes the model's records, each naming its user or user group. */
    @Test
    public void permissionExportWritesTheUsersOfTheModel() throws Exception {
        // The permission export uses template 94701 and passes only the model id.
        List<Map<String, String>> rows = rows(HostRun.of("--seed", SEED, "call", AuthExportStrategy.class.getName() + "#export",
                "\"bcm\"", "94701", "\"bcm_auth_info\"", "\"bcm_auth_info\"", "{\"modelId\":94001L}"), "引出数据_permissions_");
        List<String> got = new ArrayList<>();
        rows.forEach(r -> got.add(r.get("users") + "|" + r.get("usertype") + "|" + r.get("data_auth")));
        // Sorting in natural order makes the check independent of the order the export wrote the
        // rows in.
        got.sort(null);
        // A user or group is written as "number # name", usertype is the base entity of a user or
        // a user group, and data_auth is its value.
        assertEquals("[PG # group pg|bos_usergroup|3, p1 # user p1|bos_user|2]", got.toString());
    }

    /** The data rows of the written workbook (from the fifth row), by the column keys of the second row. */
    private static List<Map<String, String>> rows(HostRun run, String filePrefix) throws Exception {
        String url = String.valueOf(run.value("result"));
        // contains is used because the file name goes on past the prefix.
        assertTrue(run.out, url.contains("&name=" + filePrefix));
        List<Map<String, String>> rows = new ArrayList<>();
        // DataFormatter renders each cell as its displayed text, so booleans come back as "true"
        // and "false".
        DataFormatter text = new DataFormatter();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            Row keys = sheet.getRow(1);
            // Data starts at row index 4, after the four header rows, and the bound is inclusive.
            for (int r = 4; r <= sheet.getLastRowNum(); r++) {
                Map<String, String> row = new LinkedHashMap<>();
                // Iterating a Row visits only the cells that exist, so empty columns are absent
                // from the map rather than mapped to "".
                for (Cell cell : sheet.getRow(r)) {
                    // Each value is keyed by the field key in the same column of row index 1.
                    row.put(keys.getCell(cell.getColumnIndex()).getStringCellValue(), text.formatCellValue(cell));
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
