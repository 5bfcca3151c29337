/*
 * Exposes each report status code as a public final field, read directly as value; there is no
 * getter.
 */
package kd.fi.bcm.common.enums.innertrade;

/**
 * The status of an intercompany report, with the code stored in its reportstatus field.
 */
public enum IntrReportStatusEnum {

    REPORTED("1"),
    REJECTED("2");

    public final String value;

    IntrReportStatusEnum(String value) {
        this.value = value;
    }
}
