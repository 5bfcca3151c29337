/*
 * Maps the stored isfloat code to a dimension kind; getDescByIndex matches the text exactly, so
 * "0" gives COMMON, "1" gives FLOAT, and null or anything else gives null.
 */
package kd.fi.bcm.common.enums;

/**
 * The kind of a dimension in a mapping, with the code stored in its isfloat field: a common
 * (fixed) dimension or a floating one.
 */
public enum DimmensionMappingEnum {

    COMMON("0"),
    FLOAT("1");

    private final String index;

    DimmensionMappingEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    /** The kind with this code, or null. */
    public static DimmensionMappingEnum getDescByIndex(String index) {
        for (DimmensionMappingEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }
}
