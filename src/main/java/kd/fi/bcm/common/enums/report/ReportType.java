/*
 * Declares one report type, NORMAL, and offers no lookup from a stored code back to a constant.
 */
package kd.fi.bcm.common.enums.report;

/**
 * The type of a report record, with the code stored in its reporttype field.
 */
public enum ReportType {

    NORMAL("1");

    /**
     * The field is public and final, so callers read the code directly; there is no getter.
     */
    public final String index;

    ReportType(String index) {
        this.index = index;
    }
}
