/*
 * Maps the three ways an adjustment takes part in linkage to the string codes "0", "1" and "2"
 * stored in linkcreatetype, each read through getValue.
 */
package kd.fi.bcm.common.constant.invest.invsheet;

/**
 * Values of the adjustments that investment sheets make.
 */
public class InvSheetEntryConstant {

    private InvSheetEntryConstant() {
    }

    /** How an adjustment takes part in linkage, stored in its linkcreatetype field. */
    public enum LinkCreateTypeEnum {
        COMMONADJUST("0"),
        AUTOCREATEADJUST("1"),
        MANUALCREATEADJUST("2");

        private final String value;

        LinkCreateTypeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
