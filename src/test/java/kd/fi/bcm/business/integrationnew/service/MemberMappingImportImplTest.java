/*
 * Tests the member mapping importer on workbooks written to a temporary attachments directory,
 * after model MM36 is seeded into the store. seed() runs the seed once per JVM behind a static
 * flag, and every test calls it first. book() writes one sheet per name and returns only the file
 * name, which the tests pass to importData as the url. Each test then checks the error messages
 * and the success count that the importer has collected.
 */
package kd.fi.bcm.business.integrationnew.service;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.common.cache.MemberReader;

public class MemberMappingImportImplTest {

    /**
     * PubMemberMapImportImpTest also uses this seed path for its own host run.
     */
    static final String SEED = "src/test/resources/seed/member-mapping.sql";

    /**
     * Set once and never reset, so the seed call runs at most once per JVM however many tests call
     * seed().
     */
    private static boolean seeded;

    /** The store seeded with model MM36 (member-mapping.sql), once a JVM. */
    static void seed() throws Exception {
        if (seeded) {
            return;
        }
        // The flag is raised before the call. If the seed run or its assertion fails, later tests
        // skip seeding instead of trying it again.
        seeded = true;
        // The seed runs together with a lookup of model 36001's number, and "MM36" proves the seed
        // took. run.out is the assertion message, so a failure shows the host's output.
        HostRun run = HostRun.of("--seed", SEED, "call", MemberReader.class.getName() + "#findModelNumberById", "36001L");
        assertEquals(run.out, "MM36", run.value("result"));
    }

    /** An uploaded workbook (an attachment url), sheet names[i] holding the rows sheets[i]. */
    static String book(String[] names, String[][]... sheets) throws Exception {
        // createDirectories does nothing when kd-attachments already exists under java.io.tmpdir,
        // so every test and every book() call shares one folder.
        Path dir = Files.createDirectories(Paths.get(System.getProperty("java.io.tmpdir"), "kd-attachments"));
        // The mm36- prefix with a random middle gives each workbook its own name, so calls never
        // overwrite each other.
        Path file = Files.createTempFile(dir, "mm36-", ".xlsx");
        // The file is only deleted at normal JVM exit, so it stays readable while the importer
        // runs.
        file.toFile().deleteOnExit();
        // Try-with-resources closes the workbook and the stream even when writing fails, and the
        // workbook is written before the stream closes.
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            // names drives the loop, so sheets needs at least as many entries as names, or
            // sheets[i] throws ArrayIndexOutOfBoundsException. Extra sheets are ignored.
            for (int i = 0; i < names.length; i++) {
                XSSFSheet sheet = wb.createSheet(names[i]);
                for (int r = 0; r < sheets[i].length; r++) {
                    XSSFRow row = sheet.createRow(r);
                    for (int c = 0; c < sheets[i][r].length; c++) {
                        // Every value becomes a string cell, even codes such as "1001". An empty
                        // string still makes a cell with empty text, never a missing cell.
                        row.createCell(c).setCellValue(sheets[i][r][c]);
                    }
                }
            }
            wb.write(out);
        }
        // Only the bare file name is returned, not the path under the temp directory.
        return file.getFileName().toString();
    }

    /** A range (ACC36) or a full-width code (PER36) is refused with a message naming the sheet row it is filed under. */
    @Test
    public void refusedSourceCodesNameTheirSheetRow() throws Exception {
        seed();
        // Two header rows: the group row repeats 目标系统 over both of its columns, and the second row
        // names each column's field.
        String[] head = {"目标系统", "目标系统", "源系统"};
        String[] cols = {"成员编码", "成员名称", "成员编码"};
        // Data starts on the third sheet row. In ACC36 the range row "1122,1123" is the fourth row
        // (head, cols, A36C, A36R). In PER36 the full-width code is the third row, and those are
        // the numbers the messages carry.
        String url = book(new String[]{"ACC36", "PER36"},
                new String[][]{head, cols, {"A36C", "", "1001"}, {"A36R", "", "1122,1123"}},
                new String[][]{head, cols, {"M36A", "", "２０２４"}});
        MemberMappingImportImpl importer = new MemberMappingImportImpl();
        importer.importData(url, Arrays.asList(36100L, 36102L), Arrays.asList(36100L, 36102L), 36001L, false);
        assertEquals("[ACC36[4]: 第4行，成员“编码”不允许输入范围映射。, PER36[3]: 第3行，成员“编码”不允许输入全角字符、中文、空格、制表符。]",
                importer.getErrorMsgs().toString());
        // Only A36C's plain code 1001 is accepted, so the count is 1.
        assertEquals(1, importer.getSuccessCount().intValue());
    }

    /** The group header 目标系统 merged over its two columns, whose covered cell the file leaves out, heads both columns. */
    @Test
    public void aMergedGroupHeaderHeadsTheColumnsItCovers() throws Exception {
        seed();
        // Same folder and naming as book(). The workbook is built inline because book() can
        // neither leave a cell out nor add a merged region.
        Path file = Files.createTempFile(Files.createDirectories(Paths.get(System.getProperty("java.io.tmpdir"), "kd-attachments")), "mm36-", ".xlsx");
        file.toFile().deleteOnExit();
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            XSSFSheet sheet = wb.createSheet("ACC36");
            String[][] rows = {{"目标系统", null, "源系统"}, {"成员编码", "成员名称", "成员编码"}, {"A36R", "", "1122"}};
            for (int r = 0; r < rows.length; r++) {
                XSSFRow row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    // A null leaves the cell uncreated, so B1 under the merged header does not
                    // exist in the file.
                    if (rows[r][c] != null) {
                        row.createCell(c).setCellValue(rows[r][c]);
                    }
                }
            }
            // Merges A1:B1 (row 0, columns 0 to 1), so 目标系统 spans both target columns.
            sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 1));
            wb.write(out);
        }
        MemberMappingImportImpl importer = new MemberMappingImportImpl();
        importer.importData(file.getFileName().toString(), Arrays.asList(36100L, 36102L), Arrays.asList(36100L, 36102L), 36001L, false);
        // No errors and one success show that column B, whose header cell is missing, was still
        // read under 目标系统.
        assertEquals("[]", importer.getErrorMsgs().toString());
        assertEquals(1, importer.getSuccessCount().intValue());
    }
}
