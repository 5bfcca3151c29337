/*
 * Holds one source of a working-paper row, AUTO, with code "1", returned by status().
 */
package kd.fi.bcm.common.enums.invest;

/**
 * Where an investment working-paper row came from, with the code stored in its from field.
 */
public enum SheetStatusEnum {

    AUTO("1");

    private final String status;

    SheetStatusEnum(String status) {
        this.status = status;
    }

    public String status() {
        return status;
    }
}
