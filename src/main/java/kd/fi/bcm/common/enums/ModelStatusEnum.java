/*
 * Holds the model status codes used here; only the audited status, stored as "C", is defined.
 */
package kd.fi.bcm.common.enums;

/**
 * The status of a model, with the code stored in its status field.
 */
public enum ModelStatusEnum {

    AUDIT("C");

    /**
     * The value written to and compared with the model's status field.
     */
    private final String value;

    ModelStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
