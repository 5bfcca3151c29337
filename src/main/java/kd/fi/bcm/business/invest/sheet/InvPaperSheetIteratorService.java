/*
 * Maps an investment paper's grid to its parts and walks them with callbacks. The sheet's user
 * objects give the start row and column, the relation count and the head length, and spreadType
 * decides the orientation. With floating rows, each relation is a row below startRow, with its
 * head cells first and its value cells after; the account of each value column sits in row
 * startRow. Otherwise the same layout is transposed. The iteration methods visit relations,
 * accounts or value cells, and findHeadCells maps one value cell back to its head cells.
 */
package kd.fi.bcm.business.invest.sheet;

import java.util.function.Consumer;

import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.constant.invest.InvestConstant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * Walks the cells of an investment paper (layout as in PositionInfo): the relation head cells of
 * each relation, the account cell of each value column (rows floating) or row, and the value cells
 * where a relation meets an account.
 */
public class InvPaperSheetIteratorService {

    /** relation type, unit org, shareholder and invested company cells of one relation */
    @FunctionalInterface
    public interface RelationCellConsumer {
        void accept(Cell rltCell, Cell orgCell, Cell shareholderCell, Cell investedCell);
    }

    /** the relation head cells and the account cell of a value cell */
    @FunctionalInterface
    public interface HeadCellConsumer {
        void accept(Cell rltCell, Cell orgCell, Cell shareholderCell, Cell investedCell, Cell accCell);
    }

    /** the relation head cells, the account cell and the value cell itself */
    @FunctionalInterface
    public interface ValueCellConsumer {
        void accept(Cell rltCell, Cell orgCell, Cell shareholderCell, Cell investedCell, Cell accCell,
                Cell valueCell);
    }

    private final Sheet sheet;
    private final boolean flowRow;
    private final int startRow;
    private final int startCol;
    private final int headLength;

    public InvPaperSheetIteratorService(Sheet sheet, String spreadType) {
        this.sheet = sheet;
        this.flowRow = InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode().equals(spreadType);
        // A missing start position counts as 0.
        this.startRow = toInt(sheet.getUserObject("startRow"));
        this.startCol = toInt(sheet.getUserObject("startCol"));
        this.headLength = InvestConstant.getSheetHeadLength((String) sheet.getUserObject("dimSetting_V2.0"));
    }

    private static int toInt(Object value) {
        return value == null ? 0 : ((Number) value).intValue();
    }

    private int relationCount() {
        Object count = sheet.getUserObject("inv_relation_count");
        return count == null ? 0 : ((Number) count).intValue();
    }

    /** the head cell at position index (0 relation type ... headLength-1 invested) of a relation */
    private Cell headCell(int offset, int index) {
        // offset selects the relation and index the head position. With rows floating, relation 2
        // at index 1 is the cell at startRow+2, startCol+1; otherwise it is at startRow+1,
        // startCol+2.
        return flowRow ? sheet.getCell(startRow + offset, startCol + index)
                : sheet.getCell(startRow + index, startCol + offset);
    }

    private boolean isRelationOffset(int offset) {
        return offset >= 1 && offset <= relationCount();
    }

    private int firstValueIndex() {
        // Values start right after the head cells: with startCol 0 and headLength 5, the first
        // value column is 5.
        return (flowRow ? startCol : startRow) + headLength;
    }

    private int lastValueIndex() {
        // Values run to the last column or row the sheet reports.
        return (flowRow ? sheet.getMaxColumnCount() : sheet.getMaxRowCount()) - 1;
    }

    /** the account cell of a value column (rows floating) or row */
    private Cell accCell(int valueIndex) {
        return flowRow ? sheet.getCell(startRow, valueIndex) : sheet.getCell(valueIndex, startCol);
    }

    public void iterationRelationCell(RelationCellConsumer consumer) {
        for (int offset = 1; offset <= relationCount(); offset++) {
            // Passes head position 0 and the last three positions; any positions between them are
            // not handed over.
            consumer.accept(headCell(offset, 0), headCell(offset, headLength - 3), headCell(offset, headLength - 2),
                    headCell(offset, headLength - 1));
        }
    }

    public void iterationAccCell(Consumer<Cell> consumer) {
        for (int i = firstValueIndex(); i <= lastValueIndex(); i++) {
            consumer.accept(accCell(i));
        }
    }

    public void iterationValueCellAxis(ValueCellConsumer consumer) {
        for (int offset = 1; offset <= relationCount(); offset++) {
            for (int i = firstValueIndex(); i <= lastValueIndex(); i++) {
                // Offset 0 is the account row or column itself, so relations are counted from
                // offset 1.
                Cell valueCell = flowRow ? sheet.getCell(startRow + offset, i) : sheet.getCell(i, startCol + offset);
                consumer.accept(headCell(offset, 0), headCell(offset, headLength - 3), headCell(offset, headLength - 2),
                        headCell(offset, headLength - 1), accCell(i), valueCell);
            }
        }
    }

    /**
     * Hands over the head cells of the value cell at row and col; nothing when the cell is not in a
     * relation's value area.
     */
    public void findHeadCells(int row, int col, HeadCellConsumer consumer) {
        // Example with rows floating, startRow 2, startCol 0 and headLength 5: row 4, col 7 is
        // relation 2 in account column 7. Row 2 gives offset 0 and nothing is passed, as does col
        // 3, which lies in the head.
        int offset = flowRow ? row - startRow : col - startCol;
        int valueIndex = flowRow ? col : row;
        if (!isRelationOffset(offset) || valueIndex < firstValueIndex()) {
            return;
        }
        consumer.accept(headCell(offset, 0), headCell(offset, headLength - 3), headCell(offset, headLength - 2),
                headCell(offset, headLength - 1), accCell(valueIndex));
    }
}
