/*
 * Gives each linkage mode a fixed text code, read back through getStatus; since the code is what
 * gets stored, changing one would make existing records name a different mode.
 */
package kd.fi.bcm.common.enums.adjust;

/**
 * How an adjustment takes part in linkage, with the code stored in its linkcreatetype field.
 */
public enum AdjustLinkCreateEnum {

    /** An ordinary adjustment, not linked. */
    COMMONADJUST("0"),
    /** Its linked adjustments are made automatically. */
    AUTOCREATEADJUST("1"),
    /** Its linked adjustments are made by hand. */
    MANUALCREATEADJUST("2");

    private final String status;

    AdjustLinkCreateEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
