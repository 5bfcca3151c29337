/*
 * Holds the one run state, NOHANDLE, with code "0", read through getIndex.
 */
package kd.fi.bcm.common.enums.invest;

/**
 * The run state of an investment change case handling, with the code stored in its status.
 */
public enum InvCaseHandleRunStatusEnum {

    NOHANDLE("0");

    private final String index;

    InvCaseHandleRunStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
