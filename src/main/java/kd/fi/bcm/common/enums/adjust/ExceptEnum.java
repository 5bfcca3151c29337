/*
 * Holds the two choices for whether a member range applies, each with a stored code and a
 * localised name. getExcepByCode reads a stored code back into a choice.
 */
package kd.fi.bcm.common.enums.adjust;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Whether a chosen member range applies or is left out, with the code stored in its isexcept
 * field ("1" leaves the range out).
 */
public enum ExceptEnum {

    APPLICABLE("0", new MultiLangEnumBridge("适用", "ExceptEnum_0", "fi-bcm-common")),
    NOT_APPLICABLE("1", new MultiLangEnumBridge("不适用", "ExceptEnum_1", "fi-bcm-common"));

    private final String code;

    private final MultiLangEnumBridge bridge;

    ExceptEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The choice with this code; an empty or unknown code applies. */
    public static ExceptEnum getExcepByCode(String code) {
        // Only the exact text "1" gives NOT_APPLICABLE. Null, "0", "2" or any other text yields
        // APPLICABLE. Because equals is called on the constant's code, a null argument never
        // throws.
        return NOT_APPLICABLE.code.equals(code) ? NOT_APPLICABLE : APPLICABLE;
    }
}
