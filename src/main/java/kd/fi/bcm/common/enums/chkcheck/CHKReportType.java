/*
 * Gives each report kind a sign, "1" to "4" in declaration order. No lookup from a sign back to
 * its constant is given.
 */
package kd.fi.bcm.common.enums.chkcheck;

/**
 * The kind of report a check runs on, by the sign a check result carries for it.
 */
public enum CHKReportType {

    NORMALREPORT("1"),
    CSLREPORT("2"),
    CWPREPORT("3"),
    QUERYREPORT("4");

    private final String sign;

    CHKReportType(String sign) {
        this.sign = sign;
    }

    public String getSign() {
        return sign;
    }
}
