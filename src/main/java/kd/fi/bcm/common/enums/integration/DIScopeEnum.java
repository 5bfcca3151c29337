/*
 * Gives each comparison a stored code from "1" to "5" and its operator text. For example, EQUALS
 * has "1" and "=", and LESS_OR_EQUAL has "5" and "<=". No reverse lookup exists.
 */
package kd.fi.bcm.common.enums.integration;

/**
 * The comparisons of a data integration condition: the code stored for it and its operator.
 */
public enum DIScopeEnum {

    EQUALS("1", "="),
    MORE("2", ">"),
    MORE_OR_EQUAL("3", ">="),
    LESS("4", "<"),
    LESS_OR_EQUAL("5", "<=");

    private final String index;

    private final String number;

    DIScopeEnum(String index, String number) {
        this.index = index;
        this.number = number;
    }

    public String getIndex() {
        return index;
    }

    public String getNumber() {
        return number;
    }
}
