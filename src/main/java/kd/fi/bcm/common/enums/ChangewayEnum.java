/*
 * Each change way pairs its stored code, 0 to 4, with a text bridge. Two lookups turn a stored
 * code back into a change way: one gives null for an unknown code, the other gives a default.
 */
package kd.fi.bcm.common.enums;

/**
 * How a change type member is translated, with the code stored in its changeway field: not at
 * all, at the account's rate, as carried from the start of the year, at the period's rate, or at
 * the rate of the day it arose.
 */
public enum ChangewayEnum {

    NONE("0", new MultiLangEnumBridge("不折算", "ChangewayEnum_0", "fi-bcm-common")),
    ACCOUNT("1", new MultiLangEnumBridge("按科目", "ChangewayEnum_1", "fi-bcm-common")),
    EARLYYEARTURN("2", new MultiLangEnumBridge("年初结转", "ChangewayEnum_2", "fi-bcm-common")),
    THIS("3", new MultiLangEnumBridge("本期", "ChangewayEnum_3", "fi-bcm-common")),
    CREATE("4", new MultiLangEnumBridge("发生时", "ChangewayEnum_4", "fi-bcm-common"));

    public final String index;

    private final MultiLangEnumBridge bridge;

    ChangewayEnum(String index, MultiLangEnumBridge bridge) {
        this.index = index;
        this.bridge = bridge;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The change way with this code, or null. */
    public static ChangewayEnum getChangewayEnumByIndex(String index) {
        // The match is on exact text, so null or an unknown code gives null.
        for (ChangewayEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }

    /** The change way with this code; a member with no code is translated at the account's rate. */
    public static ChangewayEnum getChangewayEnumByIndexkdec(String index) {
        ChangewayEnum e = getChangewayEnumByIndex(index);
        // Any code without a match falls back as well, so null and "5" both give ACCOUNT, while
        // "0" gives NONE rather than the default.
        return e == null ? ACCOUNT : e;
    }
}
