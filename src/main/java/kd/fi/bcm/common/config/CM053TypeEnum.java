/*
 * Maps whether a CM053 row applies to its stored code: "1" for APPLY and "0" for NOT_APPLY.
 */
package kd.fi.bcm.common.config;

/**
 * Whether a row of the merge control setting (CM053) applies to its scenario.
 */
public enum CM053TypeEnum {
    APPLY("1"),
    NOT_APPLY("0");

    private final String value;

    CM053TypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
