/*
 * Ties each way a mapping can match source members to the whole number stored as its scope, giving
 * the number out as text and looking an entry up from an int.
 */
package kd.fi.bcm.common.enums.integration;

/**
 * How a mapping matches source members, with the number stored as a mapping's scope.
 */
public enum MapScopeEnum {

    EQUALS(1),
    RANGE(2),
    LIKE(3),
    INCLUDE(4),
    NOT_EQUALS(5),
    NOT_RANGE(6),
    NOT_LIKE(7),
    NOT_INCLUDE(8);

    private final int index;

    MapScopeEnum(int index) {
        this.index = index;
    }

    /** The number as text, as filters and cell filters carry it. */
    public String getIndex() {
        return String.valueOf(index);
    }

    /** The match with this number, or null. */
    public static MapScopeEnum getEnumByindex(int index) {
        // A linear scan over the eight entries, so a number such as 0 or 9 finds nothing and ends
        // in null.
        for (MapScopeEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        return null;
    }
}
