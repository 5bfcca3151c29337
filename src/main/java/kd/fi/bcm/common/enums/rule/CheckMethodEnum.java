/*
 * Maps condition codes to comparison constants. getEnumByValue scans the two constants and matches
 * case-sensitively, so "IN", "Not In" or a null code all yield null, and callers must handle that
 * result.
 */
package kd.fi.bcm.common.enums.rule;

/**
 * The comparisons of a business rule condition, by the code kept in the condition text.
 */
public enum CheckMethodEnum {

    INCLUDE("in"),
    NOT_INCLUDE("notin");

    private final String value;

    CheckMethodEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The comparison with this code, or null. */
    public static CheckMethodEnum getEnumByValue(String value) {
        for (CheckMethodEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
