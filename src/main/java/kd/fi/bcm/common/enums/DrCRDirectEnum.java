/*
 * Maps an account's stored drcrdirect code to a direction and display name, with isDc as a
 * shortcut for the debit test.
 */
package kd.fi.bcm.common.enums;

/**
 * The balance direction of an account, with the code stored in its drcrdirect field.
 */
public enum DrCRDirectEnum {

    NONE("0", new MultiLangEnumBridge("无", "DrCRDirectEnum_0", "fi-bcm-common")),
    /** Debit: a debit adds, a credit subtracts. */
    BORROW_PLUS_lOAN_MINUS("1", new MultiLangEnumBridge("借方", "DrCRDirectEnum_1", "fi-bcm-common")),
    /** Credit: a debit subtracts, a credit adds. */
    BORROW_MINUS_lOAN_PLUS("2", new MultiLangEnumBridge("贷方", "DrCRDirectEnum_2", "fi-bcm-common"));

    private final String index;

    private final MultiLangEnumBridge bridge;

    DrCRDirectEnum(String index, MultiLangEnumBridge bridge) {
        this.index = index;
        this.bridge = bridge;
    }

    public String getOIndex() {
        return index;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The direction with this code, or null. */
    public static DrCRDirectEnum getDrCRDirectEnum(String index) {
        // Exact text match; "2" returns BORROW_MINUS_lOAN_PLUS, while null or an unknown code
        // returns null.
        for (DrCRDirectEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }

    /** Whether the code is that of a debit account. */
    public static boolean isDc(String index) {
        // True only for "1"; credit, none, null and unknown codes all give false, so false does
        // not mean credit.
        return BORROW_PLUS_lOAN_MINUS.index.equals(index);
    }
}
