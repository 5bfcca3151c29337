/*
 * Gives each usage scope a code, "1" to "3" in declaration order. getEnumByValue turns a stored
 * code back into a scope.
 */
package kd.fi.bcm.common.enums.easyworkbench;

/**
 * Who may use a work scheme, with the code stored as its scope: its creator, everyone, or by
 * permission class.
 */
public enum AuthorityScopeEnum {

    SELF("1"),
    ALL("2"),
    PERM_CLASS("3");

    private final String value;

    AuthorityScopeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The scope with this code, or null. */
    public static AuthorityScopeEnum getEnumByValue(String value) {
        for (AuthorityScopeEnum e : values()) {
            // Because equals is called on the constant's code, null or an unknown code such as "4"
            // returns null instead of throwing.
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
