/*
 * Gives the start, success and fail states of a batch the codes "0", "1" and "2", read back
 * through getCode.
 */
package kd.fi.bcm.common.enums.integration.di;

/**
 * The state of a data integration batch, with the code stored in its status field.
 */
public enum DiBatchEnum {

    START("0"),
    SUCCESS("1"),
    FAIL("2");

    private final String code;

    DiBatchEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
