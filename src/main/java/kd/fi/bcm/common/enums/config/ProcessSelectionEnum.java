/*
 * Gives two report steps their codes, "1" for REPORTCOMPETE and "2" for REPORTCOMMIT, returned as
 * text through getValue; no reverse lookup exists.
 */
package kd.fi.bcm.common.enums.config;

/**
 * The report step the ledger check of CM018 runs at, by its processselection value.
 */
public enum ProcessSelectionEnum {

    REPORTCOMPETE("1"),
    REPORTCOMMIT("2");

    private final String value;

    ProcessSelectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
