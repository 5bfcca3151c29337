/*
 * Gives each scheme state the one-character code stored for it: "0" disabled, "1" enabled and "2"
 * draft; no lookup from a code back to its constant is defined here.
 */
package kd.fi.bcm.common.regularreport.enums;

/**
 * The state of a scheme (integration, regular report), stored in its status field.
 */
public enum StatusEnum {
    DISABLE("0"),
    ENABLE("1"),
    DRAFT("2");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
