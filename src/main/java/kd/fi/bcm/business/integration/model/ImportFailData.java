/*
 * Immutable record of one workbook import error, printed by toString as sheet[row]: message.
 */
package kd.fi.bcm.business.integration.model;

/**
 * One import error of a member-mapping workbook: the sheet, the 1-based row and the message.
 */
public class ImportFailData {

    private final String sheetName;
    private final int rowNum;
    private final String msg;

    public ImportFailData(String sheetName, Integer rowNum, String msg) {
        this.sheetName = sheetName;
        // A null row number is stored as 0, so 0 marks an error without a known row. For example
        // sheet Map, row null and message bad give Map[0]: bad.
        this.rowNum = rowNum == null ? 0 : rowNum;
        this.msg = msg;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getRowNum() {
        return rowNum;
    }

    @Override
    public String toString() {
        return sheetName + "[" + rowNum + "]: " + msg;
    }
}
