/*
 * Codes of the data filter conditions, stored as the strings "1" to "10"; getCode gives the stored
 * code of a constant.
 */
package kd.fi.bcm.business.integrationnew.enums;

/**
 * The data filter conditions of an extended-data scheme mapping (datafiltercondition).
 */
public enum ExFilterEnum {

    CONTAIN("1"),
    NOT_CONTAIN("2"),
    EQUAL("3"),
    NOT_EQUAL("4"),
    STARTWITH("5"),
    ENDWITH("6"),
    NULL("7"),
    NOT_NULL("8"),
    GREATER_THAN("9"),
    LESS_THAN("10");

    private final String code;

    ExFilterEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
