/*
 * Maps an account's stored exchange code to a translation rate and display name; codes run "0" to
 * "4" in declaration order, and getExchangeEnumByIndex resolves them back.
 */
package kd.fi.bcm.common.enums;

/**
 * The rate an account is translated with, with the code stored in its exchange field.
 */
public enum ExchangeEnum {

    NONE("0", new MultiLangEnumBridge("不折算", "ExchangeEnum_0", "fi-bcm-common")),
    TERMINAL("1", new MultiLangEnumBridge("期末汇率", "ExchangeEnum_1", "fi-bcm-common")),
    AVERAGE("2", new MultiLangEnumBridge("平均汇率", "ExchangeEnum_2", "fi-bcm-common")),
    UserdefinedRate("3", new MultiLangEnumBridge("自定义汇率", "ExchangeEnum_3", "fi-bcm-common")),
    ONE("4", new MultiLangEnumBridge("汇率为1", "ExchangeEnum_4", "fi-bcm-common"));

    public final String index;

    private final MultiLangEnumBridge bridge;

    ExchangeEnum(String index, MultiLangEnumBridge bridge) {
        this.index = index;
        this.bridge = bridge;
    }

    public String getOIndex() {
        return index;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The rate with this code, or null. */
    public static ExchangeEnum getExchangeEnumByIndex(String index) {
        // Exact text match; "1" gives TERMINAL, while null or an unknown code gives null, not
        // NONE, which only the code "0" returns.
        for (ExchangeEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }
}
