/*
 * Gives the two fiscal-year start positions and their stored codes.
 */
package kd.fi.bcm.common.enums;

/**
 * Where a fiscal year starts relative to the calendar year, with the code stored as the model's
 * begin-year type: PRE starts in the year before.
 */
public enum FyEnum {

    CURRENT("0"),
    PRE("1");

    /**
     * A public final field that callers read directly; there is no getter.
     */
    public final String index;

    FyEnum(String index) {
        this.index = index;
    }
}
