/*
 * Calls two ExportUtil.export overloads through HostRun and reads the written workbook back from
 * the temp-file cache by the returned URL. One overload exports given rows by a form's format; the
 * other exports by the form's import template.
 */
package kd.fi.bcm.business.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.fi.bcm.business.HostRun;

public class ExportUtilTest {

    /**
     * Of the two export(..., 5 arguments) overloads, rows given as a JSON array take the one of data
     * entities (not the filter one): an empty sheet with the form's header is written.
     */
    @Test
    public void exportsRowsOfTheFormByItsFormat() throws Exception {
        // The arguments are the rows "[]", 0, the app, the form and the file name; the value 0 is
        // passed through as it stands.
        HostRun run = HostRun.of("call", ExportUtil.class.getName() + "#export", "[]", "0", "\"bcm\"",
                "\"bcm_userdefinedmembertree\"", "\"members.xlsx\"");
        // The result is a temp-file URL whose name parameter carries the file name.
        String url = String.valueOf(run.value("result"));
        assertTrue(run.out, url.endsWith("&name=members.xlsx"));
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             XSSFWorkbook wb = new XSSFWorkbook(in)) {
            // Row index 1, the second row, holds the field keys, and column 2 is the number field.
            Row head = wb.getSheetAt(0).getRow(1);
            assertEquals("number", head.getCell(2).getStringCellValue());
            // The last row index of 3 means rows 0 to 3 are header rows and, since no rows were
            // given, no data rows follow.
            assertEquals(3, wb.getSheetAt(0).getLastRowNum());
        }
    }

    /** Exported by the form's import template, the file is named after it; a form without one stops with the configuration message. */
    @Test
    public void exportsByTheImportTemplateOfTheForm() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/misc-import-template.sql", "call", ExportUtil.class.getName() + "#export",
                "[]", "\"bcm\"", "\"bcm_userdefinedmembertree\"");
        // The file name is the template's name followed by "_", eight digits and ".xlsx".
        assertTrue(run.out, String.valueOf(run.value("result")).matches(".*&name=member template_\\d{8}\\.xlsx"));
        // bcm_entitymembertree has no import template, so this call is expected to throw.
        HostRun none = HostRun.of("call", ExportUtil.class.getName() + "#export", "[]", "\"bcm\"", "\"bcm_entitymembertree\"");
        assertTrue(none.out, none.out.contains("threw: java.lang.RuntimeException: 配置导入导出模板。"));
    }
}
