/*
 * Maps the two kinds of data lock scope to the code stored in their type field.
 */
package kd.fi.bcm.common.enums;

/**
 * The kind of a data lock scope, with the code stored in its type field: an ordinary lock, or
 * one made by archiving.
 */
public enum LockScopeTypeEnum {

    NORMAL("1"),
    ARCHIVING("2");

    /**
     * The stored type code: "1" for an ordinary lock, "2" for an archiving lock.
     */
    private final String value;

    LockScopeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
