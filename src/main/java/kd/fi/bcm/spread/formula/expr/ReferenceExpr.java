/*
 * Represents one cell address and renders it back in A1 form: an optional sheet prefix, the column
 * letters, then the row number, with $ before each absolute part. colName turns the 0-based column
 * into letters, and the row is printed as row + 1.
 */
package kd.fi.bcm.spread.formula.expr;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * A cell reference such as B3, $B$3 or Sheet1!B3. row and col are 0-based; a part written with $
 * is absolute, the other parts are relative.
 */
public class ReferenceExpr extends Expression implements Functional {

    public int row;

    public int col;

    private boolean rowRel;

    private boolean colRel;

    private String sheet;

    public ReferenceExpr(String sheet, int row, int col, boolean rowRel, boolean colRel) {
        this.sheet = sheet;
        this.row = row;
        this.col = col;
        this.rowRel = rowRel;
        this.colRel = colRel;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public boolean isRowRel() {
        return rowRel;
    }

    public boolean isColRel() {
        return colRel;
    }

    public String getSheet() {
        return sheet;
    }

    /**
     * 0 gives A, 25 gives Z, 26 gives AA.
     */
    public static String colName(int col) {
        StringBuilder sb = new StringBuilder();
        // Counts in bijective base 26: it shifts to 1-based and subtracts 1 before each digit, so
        // Z is followed by AA with no zero digit. Example: col 27 gives c 28 and m 1 (B), then c 1
        // and m 0 (A), so AB. A negative col gives an empty name.
        int c = col + 1;
        while (c > 0) {
            int m = (c - 1) % 26;
            sb.insert(0, (char) ('A' + m));
            c = (c - 1) / 26;
        }
        return sb.toString();
    }

    @Override
    protected void doOutput(StringBuffer sb, ICustomerFormat format) {
        if (sheet != null) {
            sb.append(sheet).append('!');
        }
        // The flag means relative, so $ is written when it is false.
        if (!colRel) {
            sb.append('$');
        }
        sb.append(colName(col));
        if (!rowRel) {
            sb.append('$');
        }
        sb.append(row + 1);
    }
}
