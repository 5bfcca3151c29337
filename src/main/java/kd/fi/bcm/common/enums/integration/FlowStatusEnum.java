/*
 * Gives flow step states codes "0" to "4" in declaration order, each being the ordinal written as
 * text, returned through getValue.
 */
package kd.fi.bcm.common.enums.integration;

/**
 * The state of an integration flow step, with the code stored in its exestatus field.
 */
public enum FlowStatusEnum {

    START("0"),
    RUNNING("1"),
    END("2"),
    FAIL("3"),
    NONEED("4");

    private final String value;

    FlowStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
