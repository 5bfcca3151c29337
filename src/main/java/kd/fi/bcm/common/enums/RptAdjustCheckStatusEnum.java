/*
 * Holds the adjustment check status codes; only the unchecked code, "0", is defined here.
 */
package kd.fi.bcm.common.enums;

/**
 * The check status of an adjustment, with the code stored in its checkstatus field.
 */
public enum RptAdjustCheckStatusEnum {

    NOTCHECKED("0");

    /**
     * The value written to or compared with checkstatus.
     */
    private final String status;

    RptAdjustCheckStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
