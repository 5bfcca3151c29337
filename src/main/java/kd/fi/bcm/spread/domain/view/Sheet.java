/*
 * Holds a sparse grid of cells as a list of rows, each a list of cells indexed by column, and
 * grows it on demand when putCell places a cell beyond the current size. getCell, the range
 * iterators and the insert methods all go through putCell, so a cell's own row and column always
 * decide where it sits; the insert methods change a cell's row or column and then put it again.
 * Readers that must not grow the grid pass isCreateNew false.
 */
package kd.fi.bcm.spread.domain.view;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;

/**
 * One sheet of a report: a table of cells by row and column, with the user objects of the sheet.
 * Missing cells are held as null entries.
 */
public class Sheet {

    private String sheetName;
    private Book book;
    /**
     * Rows can differ in length; a slot past a row's end and a null slot both mean no cell.
     */
    private final List<List<Cell>> table = new ArrayList<>(16);
    /**
     * Insertion order is kept, and toJson writes the entries in that order.
     */
    private final Map<String, Object> userObject = new LinkedHashMap<>(8);

    public Sheet() {
    }

    public Sheet(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public Book getBook() {
        return book;
    }

    void setBook(Book book) {
        this.book = book;
    }

    /** The rows of the sheet; each row lists its cells by column, null where there is none. */
    public List<List<Cell>> getTable() {
        return table;
    }

    public Map<String, Object> getUserObject() {
        return userObject;
    }

    public Object getUserObject(String key) {
        return userObject.get(key);
    }

    public void putUserObject(String key, Object value) {
        userObject.put(key, value);
    }

    public int getMaxRowCount() {
        // Counts every row, including empty ones added when a cell was put further down.
        return table.size();
    }

    public int getMaxColumnCount() {
        // The widest row decides; 0 for an empty table.
        int max = 0;
        for (List<Cell> row : table) {
            max = Math.max(max, row.size());
        }
        return max;
    }

    /**
     * The cell at row and col; a missing one is created.
     */
    public Cell getCell(int row, int col) {
        return getCell(row, col, true);
    }

    /**
     * The cell at row and col. A missing cell is created when isCreateNew is set, else null is
     * returned.
     */
    public Cell getCell(int row, int col, boolean isCreateNew) {
        // Negative coordinates never create a cell, even when isCreateNew is set.
        if (row < 0 || col < 0) {
            return null;
        }
        if (row < table.size()) {
            List<Cell> cells = table.get(row);
            if (col < cells.size() && cells.get(col) != null) {
                return cells.get(col);
            }
        }
        if (!isCreateNew) {
            return null;
        }
        Cell cell = new Cell(row, col);
        putCell(cell);
        return cell;
    }

    /**
     * Puts the cell at its own row and column, replacing the one there.
     */
    public void putCell(Cell cell) {
        // Pads with empty rows and null slots up to the target; putting a cell at row 2, column 3
        // into an empty table yields three rows, the third holding null, null, null and the cell.
        while (table.size() <= cell.getRow()) {
            table.add(new ArrayList<>(16));
        }
        List<Cell> cells = table.get(cell.getRow());
        while (cells.size() <= cell.getCol()) {
            cells.add(null);
        }
        cells.set(cell.getCol(), cell);
    }

    /**
     * Every existing cell, row by row.
     */
    public void iteratorCells(Consumer<Cell> consumer) {
        for (int r = 0; r < table.size(); r++) {
            List<Cell> cells = table.get(r);
            for (int c = 0; c < cells.size(); c++) {
                Cell cell = cells.get(c);
                if (cell != null) {
                    consumer.accept(cell);
                }
            }
        }
    }

    /**
     * Feeds the existing cells, row by row from startRow and startCol, until count reaches
     * maxSize. Returns the row and column of the cell where the next batch starts, or -1 and -1
     * when the sheet is exhausted.
     */
    public Pair<Integer, Integer> iteratorCells4cal(Consumer<Cell> consumer, AtomicInteger count, int maxSize,
            Integer startRow, Integer startCol) {
        int c0 = startCol == null ? 0 : startCol;
        for (int r = startRow == null ? 0 : startRow; r < table.size(); r++) {
            List<Cell> cells = table.get(r);
            for (int c = c0; c < cells.size(); c++) {
                // The count is only read here, so the consumer must raise it for the limit to take
                // effect. The check comes before each slot, so the returned position is the first
                // slot not yet looked at, which may hold null; with maxSize 2, an incrementing
                // consumer and cells at (0,0), (0,1), (0,2), two are fed and (0,2) is returned.
                if (count.get() >= maxSize) {
                    return Pair.onePair(r, c);
                }
                Cell cell = cells.get(c);
                if (cell != null) {
                    consumer.accept(cell);
                }
            }
            // The start column applies to the first row only; later rows start at column 0.
            c0 = 0;
        }
        // Also returned when the limit is reached right at the last slot, since the loops end
        // before the check runs again.
        return Pair.onePair(-1, -1);
    }

    /**
     * The cells of the rectangle, both ends included; missing cells are created.
     */
    public void iteratorRangeCells(int rowStart, int rowEnd, int colStart, int colEnd, Consumer<Cell> consumer) {
        // Negative starts are clamped to 0; every visited slot without a cell gets one, so the
        // table grows to cover the rectangle.
        for (int r = Math.max(rowStart, 0); r <= rowEnd; r++) {
            for (int c = Math.max(colStart, 0); c <= colEnd; c++) {
                consumer.accept(getCell(r, c, true));
            }
        }
    }

    public void iteratorRangeCells(RangeModel range, Consumer<Cell> consumer) {
        iteratorRangeCells(range, true, consumer);
    }

    /**
     * The cells of the range; when isCreateNew is not set, missing cells are skipped.
     */
    public void iteratorRangeCells(RangeModel range, boolean isCreateNew, Consumer<Cell> consumer) {
        for (int r = Math.max(range.getY_start(), 0); r <= range.getY_end(); r++) {
            for (int c = Math.max(range.getX_start(), 0); c <= range.getX_end(); c++) {
                Cell cell = getCell(r, c, isCreateNew);
                if (cell != null) {
                    consumer.accept(cell);
                }
            }
        }
    }

    /**
     * Inserts count empty rows before row, moving down only the cells of the columns colStart to
     * colEnd (both included).
     */
    public void insertRangeRows(int colStart, int colEnd, int row, int count) {
        if (count <= 0) {
            return;
        }
        // The last row is fixed before moving, so rows added by putCell are not visited again.
        int last = table.size() - 1;
        for (int c = Math.max(colStart, 0); c <= colEnd; c++) {
            // Walking upward means each destination has already been emptied; with row 1 and count
            // 2, a cell at row 3 moves to 5 before the one at row 1 moves to 3.
            for (int r = last; r >= row; r--) {
                Cell cell = getCell(r, c, false);
                if (cell != null) {
                    // The old slot is cleared first, so the moved cell is not left at both places.
                    table.get(r).set(c, null);
                    cell.setRow(r + count);
                    putCell(cell);
                }
            }
        }
    }

    /**
     * Inserts count empty columns before col, moving right only the cells of the rows rowStart to
     * rowEnd (both included).
     */
    public void insertRangeCols(int rowStart, int rowEnd, int col, int count) {
        if (count <= 0) {
            return;
        }
        for (int r = Math.max(rowStart, 0); r <= rowEnd && r < table.size(); r++) {
            List<Cell> cells = table.get(r);
            // Right to left for the same reason as in insertRangeRows; the start index is read
            // once, so slots added by putCell are not revisited.
            for (int c = cells.size() - 1; c >= col; c--) {
                Cell cell = cells.get(c);
                if (cell != null) {
                    cells.set(c, null);
                    cell.setCol(c + count);
                    putCell(cell);
                }
            }
        }
    }

    /**
     * The largest cell id on the sheet, or -1 when no cell carries one.
     */
    public int getMaxCellId() {
        // A one-element array lets the lambda update the running maximum; cells holding -1 never
        // raise it.
        int[] max = {-1};
        iteratorCells(c -> max[0] = Math.max(max[0], c.getCellId()));
        return max[0];
    }
}
