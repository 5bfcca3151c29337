/*
 * Lists the input channels of a merge node, each by the number its setting is kept under.
 */
package kd.fi.bcm.common.enums;

/**
 * The ways data may be put into a merge node, by the number its setting is kept under.
 */
public enum IsConInputTypeEnum {

    REPORT("report"),
    INTEGRATION("integration"),
    FORMULA("formula");

    /**
     * The setting number, which is the lower-case form of the constant name, for example
     * "formula".
     */
    private final String number;

    IsConInputTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
