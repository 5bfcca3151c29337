/*
 * Holds each child item's number as text; with no reverse lookup, callers compare getNumber()
 * values.
 */
package kd.fi.bcm.common.enums;

/**
 * The child items of the setting of what a report reset deletes, by their number.
 */
public enum DeleteReportSetEnum {

    RPTRECORD("rptrecord");

    private final String number;

    DeleteReportSetEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
