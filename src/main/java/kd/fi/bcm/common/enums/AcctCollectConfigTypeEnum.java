/*
 * Gives each child item of the setting the number it is stored under, read through getNumber.
 */
package kd.fi.bcm.common.enums;

/**
 * The child items of the account collection setting (CM014), by their number.
 */
public enum AcctCollectConfigTypeEnum {

    /** Whether text values are checked on collection. */
    ISSTRINGCHECK("isstringcheck");

    private final String number;

    AcctCollectConfigTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
