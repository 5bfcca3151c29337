/*
 * Maps the kinds of merge approval step to the string code stored as steptype.
 */
package kd.fi.bcm.common.enums;

/**
 * The kind of a step in a merge approval flow, with the code stored as the step's steptype.
 */
public enum FlowStepTypeEnum {

    START("0"),
    COMMIT("1"),
    NOMAL("2"),
    REJECT("3");

    /**
     * The stored steptype code, from "0" for START to "3" for REJECT.
     */
    private final String value;

    FlowStepTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
