/*
 * Maps positions on an investment paper to cell ranges for a sheet whose relations float along
 * rows or along columns. The constructor reads the head anchor and head length from sheet user
 * objects and takes the sheet's full size as the initial end. resetFloatCount must be called
 * before the range methods if there is more than one relation, because every range is sized by the
 * relation count. The range methods build text ranges with column and row swapped according to
 * flowRow.
 */
package kd.fi.bcm.business.invest.sheet;

import kd.fi.bcm.common.constant.invest.InvestConstant;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * The layout of an investment paper. The template marks the relation head cell with the sheet user
 * objects startRow and startCol. With rows floating, each relation takes one row after startRow
 * (offset 1, 2, ...), and its head cells are the first head-length columns from startCol: relation
 * type, ..., unit org, shareholder, invested company. With columns floating, rows and columns swap.
 * A floating position is one column (rows floating) or one row (columns floating) of the sheet.
 */
public class PositionInfo {

    /**
     * True when relations float along rows; every method swaps row and column when it is false.
     */
    private final boolean flowRow;
    private final int startRow;
    private final int startCol;
    private final int headLength;
    /**
     * These start at the sheet's maximum row and column counts; callers may narrow them through
     * the setters.
     */
    private int endRow;
    private int endCol;
    private int maxExtendFloatCount;
    /**
     * Defaults to 1, so ranges built before resetFloatCount still cover one relation row or
     * column.
     */
    private int maxInvFloatCount = 1;

    public PositionInfo(Sheet sheet, boolean flowRow) {
        this.flowRow = flowRow;
        this.startRow = toInt(sheet.getUserObject("startRow"));
        this.startCol = toInt(sheet.getUserObject("startCol"));
        this.headLength = InvestConstant.getSheetHeadLength((String) sheet.getUserObject("dimSetting_V2.0"));
        this.endRow = sheet.getMaxRowCount();
        this.endCol = sheet.getMaxColumnCount();
    }

    /**
     * A missing user object counts as 0, which puts the anchor in the first row or column; a
     * non-numeric value fails the Number cast.
     */
    private static int toInt(Object value) {
        return value == null ? 0 : ((Number) value).intValue();
    }

    private static RangeModel range(int rowStart, int rowEnd, int colStart, int colEnd) {
        // ExcelUtils.xy2Pos takes the column first, so the row and column arguments are swapped
        // here before the start and end positions are joined with ':'.
        return new RangeModel(ExcelUtils.xy2Pos(colStart, rowStart) + ":" + ExcelUtils.xy2Pos(colEnd, rowEnd));
    }

    public int startRow() {
        return startRow;
    }

    public int startCol() {
        return startCol;
    }

    /** the row of the first relation (rows floating), else the head row */
    public int formulaStartRow() {
        // For example, with rows floating and startRow 3, the first relation is at row 4; with
        // columns floating, the head row 3 is returned unchanged.
        return flowRow ? startRow + 1 : startRow;
    }

    /** the column of the first relation (columns floating), else the head column */
    public int formulaStartCol() {
        return flowRow ? startCol : startCol + 1;
    }

    public int endRow() {
        return endRow;
    }

    public void setEndRow(int endRow) {
        this.endRow = endRow;
    }

    public int endCol() {
        return endCol;
    }

    public void setEndCol(int endCol) {
        this.endCol = endCol;
    }

    /**
     * @param maxExtendFloatCount the last floating position (a column or row index)
     * @param invFloatCount the number of relations; at least one row or column is kept
     */
    public void resetFloatCount(int maxExtendFloatCount, Integer invFloatCount) {
        this.maxExtendFloatCount = maxExtendFloatCount;
        // Null, 0 or a negative count becomes 1, and 5 stays 5, so the range methods never produce
        // an empty relation span.
        this.maxInvFloatCount = invFloatCount == null || invFloatCount < 1 ? 1 : invFloatCount;
    }

    public int maxExtendFloatCount() {
        return maxExtendFloatCount;
    }

    public int maxInvFloatCount() {
        return maxInvFloatCount;
    }

    /**
     * The relation cells of floating position flowCount; the first cell holds the original formula.
     */
    public RangeModel getFloatFormulaRangeModel(int flowCount) {
        if (flowRow) {
            // For example, with rows floating, startRow 3, four relations and flowCount 7, the
            // range covers rows 4 to 7 in column 7.
            return range(formulaStartRow(), formulaStartRow() + maxInvFloatCount - 1, flowCount, flowCount);
        }
        return range(flowCount, flowCount, formulaStartCol(), formulaStartCol() + maxInvFloatCount - 1);
    }

    /**
     * The fixed cells of floating position flowCount after the relations.
     */
    public RangeModel getNoFloatRangeModel(int flowCount) {
        if (flowRow) {
            // The range starts on the first row after the last relation. Math.max keeps the end
            // from falling before that start: with start 8 and endRow 6, the range is rows 8 to 8.
            return range(formulaStartRow() + maxInvFloatCount, Math.max(endRow, formulaStartRow() + maxInvFloatCount),
                    flowCount, flowCount);
        }
        return range(flowCount, flowCount, formulaStartCol() + maxInvFloatCount,
                Math.max(endCol, formulaStartCol() + maxInvFloatCount));
    }

    /**
     * The fixed cells of floating position flowCount before the relations.
     */
    public RangeModel getNoFloatLeftRangeModel(int flowCount) {
        if (flowRow) {
            // Covers from row 0 up to the row before the first relation, so the head row is
            // included; the lower bound is clamped at 0.
            return range(0, Math.max(formulaStartRow() - 1, 0), flowCount, flowCount);
        }
        return range(flowCount, flowCount, 0, Math.max(formulaStartCol() - 1, 0));
    }

    /**
     * A head cell: the head row (rows floating) or column, or a relation head cell.
     */
    public boolean isFixHeadarea(Cell cell) {
        int row = cell.getRow();
        int col = cell.getCol();
        if (flowRow) {
            // For example, with startRow 3, startCol 2 and head length 4, any cell in row 3
            // qualifies, as does a cell below row 3 in columns 2 to 5.
            return row == startRow || (row > startRow && col >= startCol && col < startCol + headLength);
        }
        return col == startCol || (col > startCol && row >= startRow && row < startRow + headLength);
    }
}
