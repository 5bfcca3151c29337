/*
 * Stores "1" for automatic reports and "2" for manual ones, read directly from the public value
 * field.
 */
package kd.fi.bcm.common.enums.innertrade;

/**
 * How an intercompany report was made, with the code stored in its gentype field.
 */
public enum IntrRptGenTypeEnum {

    AUTO("1"),
    MANUAL("2");

    public final String value;

    IntrRptGenTypeEnum(String value) {
        this.value = value;
    }
}
