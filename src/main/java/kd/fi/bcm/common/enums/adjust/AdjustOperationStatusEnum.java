/*
 * Gives each batch outcome a fixed text code, "1" to "3" in declaration order. RECOMPUTEDATASTATUS
 * keeps an outcome apart from plain success and error.
 */
package kd.fi.bcm.common.enums.adjust;

/**
 * The outcome of a batch adjustment operation, with the code stored in its log's status.
 */
public enum AdjustOperationStatusEnum {

    SUCCESSSTATUS("1"),
    ERRORSTATUS("2"),
    RECOMPUTEDATASTATUS("3");

    private final String status;

    AdjustOperationStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
