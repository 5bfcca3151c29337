/*
 * Gives the number of head cells in a relation row, based on a sheet's dimension setting.
 */
package kd.fi.bcm.common.constant.invest;

/**
 * Layout of investment elimination sheets.
 */
public class InvestConstant {

    /** Head slots of a relation: type, category, merge org, shareholder, invested company. */
    private static final int HEAD_LENGTH = 5;
    /** Sheets made before the dimension setting (dimSetting_V2.0) have no category slot. */
    private static final int OLD_HEAD_LENGTH = 4;

    private InvestConstant() {
    }

    /** The number of head cells of a relation in a sheet with this dimension setting. */
    public static int getSheetHeadLength(String dimSetting) {
        // A null, empty or whitespace-only setting gives 4. Any other text, for example
        // "dimSetting_V2.0", gives 5.
        return dimSetting == null || dimSetting.trim().isEmpty() ? OLD_HEAD_LENGTH : HEAD_LENGTH;
    }
}
