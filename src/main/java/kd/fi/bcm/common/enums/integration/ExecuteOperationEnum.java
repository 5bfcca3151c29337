/*
 * Gives the integration steps codes "1" to "5" in declaration order, from ACTION_COLLECT to
 * ENTRY_INTEGRATION, read as text through getValue.
 */
package kd.fi.bcm.common.enums.integration;

/**
 * The step of an integration run, with the code stored in its step field.
 */
public enum ExecuteOperationEnum {

    ACTION_COLLECT("1"),
    TRANSFORMATION("2"),
    EXPORT("3"),
    IMPORT("4"),
    ENTRY_INTEGRATION("5");

    private final String value;

    ExecuteOperationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
