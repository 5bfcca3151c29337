/*
 * Holds one message about a formula cell of a collected sheet; everything but the type is fixed at
 * construction.
 */
package kd.fi.bcm.spread.datacollect;

/**
 * A message about one formula cell of a collected sheet: the cell position (dims, such as "B3"),
 * the formula, the message text and the template cell id. Type 0 is an error; any other type is a
 * DataCollectLogEnum index, such as the tip index.
 */
public class ErrorMsg {

    private final String dims;
    private final String formula;
    private final String error;
    private final int cellid;
    /**
     * Not set by the constructor, so it holds the char with code 0 until setType is called.
     */
    private char type;

    public ErrorMsg(String dims, String formula, String error, int cellid) {
        this.dims = dims;
        this.formula = formula;
        this.error = error;
        this.cellid = cellid;
    }

    public String getDims() {
        return dims;
    }

    public String getFormula() {
        return formula;
    }

    public String getError() {
        return error;
    }

    public int getCellid() {
        return cellid;
    }

    public char getType() {
        return type;
    }

    public void setType(char type) {
        this.type = type;
    }
}
