/*
 * Maps the kinds of row kept with a user's last selection to their stored number, with a lookup
 * from number to kind.
 */
package kd.fi.bcm.common.enums;

/**
 * The kinds of row kept with a user's last selection, with the number stored in its type field.
 */
public enum UserSelectEntryTypeEnum {

    PAGEDIM(1),
    TEMPLATE(2);

    /**
     * Held boxed as an Integer, because getType returns an Integer.
     */
    private final Integer type;

    UserSelectEntryTypeEnum(int type) {
        this.type = type;
    }

    public Integer getType() {
        return type;
    }

    /** The kind with this number, or null. */
    public static UserSelectEntryTypeEnum getUserSelectEntryTypeEnumByType(int type) {
        for (UserSelectEntryTypeEnum e : values()) {
            // The boxed field is unboxed against the int argument, so this compares values; 2
            // gives TEMPLATE and 3 gives null.
            if (e.type == type) {
                return e;
            }
        }
        return null;
    }
}
