/*
 * Each account type pairs its stored code with a language text bridge, and getEnum finds the type
 * for a stored code.
 */
package kd.fi.bcm.common.enums;

import java.util.Arrays;
import java.util.List;

/**
 * The type of an account, with the code stored in its accounttype field.
 */
public enum AccountTypeEnum {

    RIGHTS("4", new MultiLangEnumBridge("权益类", "AccountTypeEnum_0", "fi-bcm-common")),
    LOSS("7", new MultiLangEnumBridge("损益类", "AccountTypeEnum_1", "fi-bcm-common")),
    CASHFLOW("10", new MultiLangEnumBridge("现金流量类", "AccountTypeEnum_2", "fi-bcm-common")),
    EXCHANGERATE("11", new MultiLangEnumBridge("汇率类", "AccountTypeEnum_3", "fi-bcm-common"));

    /**
     * The codes are not consecutive (4, 7, 10, 11) and do not follow the ordinal.
     */
    public final String index;

    private final MultiLangEnumBridge bridge;

    AccountTypeEnum(String index, MultiLangEnumBridge bridge) {
        this.index = index;
        this.bridge = bridge;
    }

    public String getOIndex() {
        return index;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The type with this code, or null. */
    public static AccountTypeEnum getEnum(String index) {
        for (AccountTypeEnum e : values()) {
            // The match is on exact text, so "04" or null finds nothing and gives null.
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }

    /** All the types, in order. */
    public static List<AccountTypeEnum> getAccountTypeEnums() {
        // The list is fixed in size and built over a fresh copy of values(), so changing it does
        // not affect the enum.
        return Arrays.asList(values());
    }
}
