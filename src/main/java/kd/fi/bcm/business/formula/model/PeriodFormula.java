/*
 * Carries two periods set by the caller, the cell's and the report's, for the PERIOD handler to
 * choose between. Otherwise it only supplies its fixed name.
 */
package kd.fi.bcm.business.formula.model;

/**
 * PERIOD(): the period of the cell it stands in, else of the report.
 */
public class PeriodFormula extends Formula {

    /**
     * The period of the cell the formula stands in.
     */
    private String cellMonth;

    /**
     * The period of the report.
     */
    private String rptMonth;

    @Override
    public String getName() {
        return "PERIOD";
    }

    public String getCellMonth() {
        return cellMonth;
    }

    public void setCellMonth(String cellMonth) {
        this.cellMonth = cellMonth;
    }

    public String getRptMonth() {
        return rptMonth;
    }

    public void setRptMonth(String rptMonth) {
        this.rptMonth = rptMonth;
    }
}
