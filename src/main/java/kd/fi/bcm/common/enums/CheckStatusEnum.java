/*
 * Gives each reconciliation state its stored code: 1 while unconfirmed, 2 once confirmed.
 */
package kd.fi.bcm.common.enums;

/**
 * The state of a reconciliation record, with the code stored in its status field.
 */
public enum CheckStatusEnum {

    UNCONFIRM("1"),
    CONFIRMED("2");

    public final String value;

    CheckStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
