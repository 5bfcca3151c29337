/*
 * Stand-in for the platform's cell styles of an export workbook: the head rows and the data rows.
 */
package kd.bos.web.actions.export;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;

public class ExportSheetStyle {

    private final CellStyle headStyle;
    private final CellStyle hintStyle;
    private final CellStyle dataStyle;

    public ExportSheetStyle(Workbook wb) {
        Font bold = wb.createFont();
        bold.setBold(true);
        headStyle = wb.createCellStyle();
        headStyle.setFont(bold);
        headStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        headStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headStyle.setBorderBottom(BorderStyle.THIN);
        hintStyle = wb.createCellStyle();
        hintStyle.setWrapText(true);
        dataStyle = wb.createCellStyle();
    }

    CellStyle getHeadStyle() {
        return headStyle;
    }

    CellStyle getHintStyle() {
        return hintStyle;
    }

    CellStyle getDataStyle() {
        return dataStyle;
    }
}
