/*
 * Defines two check states, 0 for READY and 1 for SUCCESS, each number matching its ordinal.
 */
package kd.fi.bcm.common.enums.integration;

/**
 * The check state of an integration run, with the number stored in its checkstatus field.
 */
public enum CheckStatusEnum {

    READY(0),
    SUCCESS(1);

    private final int value;

    CheckStatusEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
