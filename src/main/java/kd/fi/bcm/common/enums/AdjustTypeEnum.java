/*
 * Gives each kind its stored code through getValue; the codes are case-sensitive text, ADJ and
 * ERpt.
 */
package kd.fi.bcm.common.enums;

/**
 * The kind of process an adjustment works in, by its code: adjustments, or eliminations shown in
 * the original currency.
 */
public enum AdjustTypeEnum {

    ADJUST("ADJ"),
    ERPT("ERpt");

    private final String value;

    AdjustTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
