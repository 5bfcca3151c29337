/*
 * Mutable holder for the log entry of one child formula. setFormula returns the object, so a new
 * entry can be created and filled in one chain; the other setters return nothing.
 */
package kd.fi.bcm.business.invest.model;

/**
 * Log of one child formula of a calculated formula: its text, the evaluated expression and the
 * value.
 */
public class PChildFormulaLogInfo {

    private String formula;
    private String evalExpress;
    private Object val;

    public String getFormula() {
        return formula;
    }

    public PChildFormulaLogInfo setFormula(String formula) {
        this.formula = formula;
        return this;
    }

    public String getEvalExpress() {
        return evalExpress;
    }

    public void setEvalExpress(String evalExpress) {
        this.evalExpress = evalExpress;
    }

    public Object getVal() {
        return val;
    }

    public void setVal(Object val) {
        this.val = val;
    }
}
