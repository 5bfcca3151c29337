/*
 * Holds the codes "0" to "3" as text; with no lookup, callers compare a stored entrysource against
 * getValue() of each constant.
 */
package kd.fi.bcm.common.enums;

/**
 * What an elimination head stands for in a linkage, with the code stored in its entrysource
 * field.
 */
public enum ElimHeaderSourceEnum {

    SOURCE("0"),
    SHARE("1"),
    SOURCE_LINKAGE("2"),
    SHARE_LINKAGE("3");

    private final String value;

    ElimHeaderSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
