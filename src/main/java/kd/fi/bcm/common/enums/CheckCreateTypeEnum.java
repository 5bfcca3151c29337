/*
 * Gives each creation kind its stored code, readable through the public value field or through
 * getValue.
 */
package kd.fi.bcm.common.enums;

/**
 * How a reconciliation record was made, with the code stored in its createtype field: by a
 * reconciliation alone, or by a reconciliation that also makes the elimination.
 */
public enum CheckCreateTypeEnum {

    CHECK_CREATE("1"),
    CHECKADJUST_CREATE("2");

    public final String value;

    CheckCreateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
