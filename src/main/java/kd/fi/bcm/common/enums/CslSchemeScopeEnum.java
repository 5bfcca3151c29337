/*
 * Maps an organisation view's stored scope code to who may see it; isOneSelfScope compares against
 * ONESELF's code, so a null or unknown code gives false.
 */
package kd.fi.bcm.common.enums;

/**
 * Who may see an organisation view, with the code stored as its scope: its creator only, or by
 * permission class.
 */
public enum CslSchemeScopeEnum {

    ONESELF("1"),
    PERMCLASS("2");

    private final String value;

    CslSchemeScopeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** Whether the scope code is that of a view only its creator sees. */
    public static boolean isOneSelfScope(String value) {
        return ONESELF.value.equals(value);
    }
}
