/*
 * Translates the editor's epmtype choice into the model kind text. Unlike DataSourceTypeEnum,
 * lookup fails loudly on an unknown code.
 */
package kd.fi.bcm.business.formula.enums;

/**
 * The kinds of data-management model: the value is the editor's "epmtype" choice, the type the
 * model kind passed on.
 */
public enum EPMDataTypeEnum {
    DATA_SET("1", "dataset"),
    DATA_MODEL("2", "datamodel");

    private final String value;

    private final String type;

    EPMDataTypeEnum(String value, String type) {
        this.value = value;
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    /**
     * Throws for an unknown value.
     */
    public static EPMDataTypeEnum getByValue(String value) {
        for (EPMDataTypeEnum e : values()) {
            // A null value finds no match and ends in the IllegalArgumentException below.
            if (e.value.equals(value)) {
                return e;
            }
        }
        throw new IllegalArgumentException("unknown epm data type " + value);
    }
}
