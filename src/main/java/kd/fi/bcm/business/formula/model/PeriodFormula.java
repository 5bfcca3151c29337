package kd.fi.bcm.business.formula.model;

/**
 * PERIOD: a period of the context, or one offset from it.
 */
public class PeriodFormula extends Formula {

    @Override
    public String getName() {
        return "PERIOD";
    }

    /**
     * The period of the cell the formula stands in.
     */
    private String cellMonth;

    /**
     * The period of the report.
     */
    private String rptMonth;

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
