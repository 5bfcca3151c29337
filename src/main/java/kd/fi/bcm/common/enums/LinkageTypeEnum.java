/*
 * Maps the two sides of a linkage to the code stored as linkagetype, with a lookup from code to
 * side.
 */
package kd.fi.bcm.common.enums;

/**
 * The side of a linkage an item stands on, with the code stored as its linkagetype.
 */
public enum LinkageTypeEnum {

    SOURCE("1"),
    TARGET("2");

    /**
     * Only read by getValueByIndex; no getter exposes the code.
     */
    private final String index;

    LinkageTypeEnum(String index) {
        this.index = index;
    }

    /** The side with this code, or null. */
    public static LinkageTypeEnum getValueByIndex(String index) {
        for (LinkageTypeEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }
}
