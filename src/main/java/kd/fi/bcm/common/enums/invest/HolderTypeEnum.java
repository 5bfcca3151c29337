/*
 * Names whose ratio a shareholding formula reads and pairs each with display text. getNameByNumber
 * turns a number found in a formula into that text.
 */
package kd.fi.bcm.common.enums.invest;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Whose ratio a shareholding formula reads, by the number written in the formula.
 */
public enum HolderTypeEnum {

    Holder(new MultiLangEnumBridge("持股方", "HolderTypeEnum_0", "fi-bcm-common")),
    Investee(new MultiLangEnumBridge("被投资方", "HolderTypeEnum_1", "fi-bcm-common")),
    UniteScale(new MultiLangEnumBridge("统一比例", "HolderTypeEnum_2", "fi-bcm-common"));

    private final MultiLangEnumBridge bridge;

    HolderTypeEnum(MultiLangEnumBridge bridge) {
        this.bridge = bridge;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The name of the holder type with this number, or the number itself when it is unknown. */
    public static String getNameByNumber(String number) {
        for (HolderTypeEnum e : values()) {
            // Matches the constant name while ignoring case, so "holder" and "HOLDER" both give
            // Holder's text. A null number matches nothing and comes back as null.
            if (e.name().equalsIgnoreCase(number)) {
                return e.getName();
            }
        }
        return number;
    }
}
