/*
 * Holds only the normal record type, whose stored code is 1.
 */
package kd.fi.bcm.common.enums;

/**
 * The type of a reconciliation record, with the code stored in its recordtype field.
 */
public enum CheckRecordTypeEnum {

    NORMAL("1");

    public final String value;

    CheckRecordTypeEnum(String value) {
        this.value = value;
    }
}
