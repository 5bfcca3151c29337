/*
 * Gives each run state its stored code through getIndex: 1 while running, 2 on success, 3 on
 * failure.
 */
package kd.fi.bcm.common.enums;

/**
 * The state of a business rule run, with the code stored in its execstatus field.
 */
public enum BRExecStatusEnum {

    EXECUTING("1"),
    SUCCESS("2"),
    FAILED("3");

    private final String index;

    BRExecStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
