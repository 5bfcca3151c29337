/*
 * Maps the yes/no intercompany flag of an organisation to its stored code and gives a localised
 * display name through a MultiLangEnumBridge.
 */
package kd.fi.bcm.common.enums;

/**
 * Whether an organisation is an internal (intercompany) one, with the code stored in its field.
 */
public enum IsICEntityEnum {

    NO("0", new MultiLangEnumBridge("否", "IsICEntityEnum_0", "fi-bcm-common")),
    YES("1", new MultiLangEnumBridge("是", "IsICEntityEnum_1", "fi-bcm-common"));

    private final String index;

    private final MultiLangEnumBridge bridge;

    IsICEntityEnum(String index, MultiLangEnumBridge bridge) {
        this.index = index;
        this.bridge = bridge;
    }

    /**
     * Loads the text anew on every call, so it follows the language current at call time.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    /** The value with this code, or null. */
    public static IsICEntityEnum getEnum(String index) {
        // Compares on the constant's code, so getEnum(null) or an unknown code such as "2" returns
        // null.
        for (IsICEntityEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }
}
