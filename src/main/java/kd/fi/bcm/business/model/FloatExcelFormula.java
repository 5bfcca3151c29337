/*
 * Represents a formula held in a sheet cell at a given row and column, together with the cells its
 * text references and a topological position. The position orders the computation of all formulas.
 * excute is left empty, so the referenced cells, the order and the cell name must all be filled in
 * through setters. The nested CellRef identifies a referenced cell by row and column alone.
 */
package kd.fi.bcm.business.model;

import java.util.List;

public class FloatExcelFormula extends AbstractFormula {

    private int row;
    private int col;
    /**
     * Null until setReferencedCellRefs is called.
     */
    private List<CellRef> referencedCellRefs;

    /**
     * 拓扑排序，由公式依赖关系分析得到
     * 服务于整体公式计算顺序
     */
    private int topoOrder;

    /**
     * 单元格名称
     */
    private String cellName;

    public FloatExcelFormula(String formulaStr) {
        super(formulaStr);
    }

    /**
     * Does nothing, so the result inherited from the base class stays at 0 unless it is set
     * directly.
     */
    @Override
    public void excute(Long modelId) {
    }

    public int getRow() {
        return row;
    }

    public void setRow(final int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(final int col) {
        this.col = col;
    }

    public List<CellRef> getReferencedCellRefs() {
        return referencedCellRefs;
    }

    public void setReferencedCellRefs(final List<CellRef> referencedCellRefs) {
        this.referencedCellRefs = referencedCellRefs;
    }

    public int getTopoOrder() {
        return topoOrder;
    }

    public void setTopoOrder(final int topoOrder) {
        this.topoOrder = topoOrder;
    }

    public String getCellName() {
        return cellName;
    }

    public void setCellName(final String cellName) {
        this.cellName = cellName;
    }

    /**
     * An immutable reference to one cell, together with the formula text seen there.
     */
    public static class CellRef {

        private final int row;
        private final int col;
        private final String refFormulaStr;

        public CellRef(final int row, final int col, final String refFormulaStr) {
            this.row = row;
            this.col = col;
            this.refFormulaStr = refFormulaStr;
        }

        public int getRow() {
            return row;
        }

        public int getCol() {
            return col;
        }

        public String getRefFormulaStr() {
            return refFormulaStr;
        }

        /**
         * Compares row and column only, so two references to the same cell with different
         * refFormulaStr are equal and collapse to one entry in a set.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            final CellRef cellRef = (CellRef) o;
            return row == cellRef.row && col == cellRef.col;
        }

        @Override
        public int hashCode() {
            // Uses the same fields as equals: row 2, col 3 gives 31 * (31 + 2) + 3 = 1026.
            int result = 1;
            result = 31 * result + row;
            result = 31 * result + col;
            return result;
        }

        @Override
        public String toString() {
            return "CellRef(row=" + this.row + ", col=" + this.col + ", formula=" + this.refFormulaStr + ")";
        }
    }
}
