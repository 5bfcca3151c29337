/*
 * Each account use pairs its stored code, 1 to 3, with a language text bridge, and getEnum turns a
 * stored code back into the use.
 */
package kd.fi.bcm.common.enums;

import java.util.Arrays;
import java.util.List;

/**
 * The use of an account, with the code stored in its accountuse field.
 */
public enum AccountUseEnum {

    COMMON("1", new MultiLangEnumBridge("一般科目", "AccountUseEnum_0", "fi-bcm-common")),
    CURRENTACCOUNT("2", new MultiLangEnumBridge("往来科目", "AccountUseEnum_1", "fi-bcm-common")),
    CASH("3", new MultiLangEnumBridge("现金科目", "AccountUseEnum_2", "fi-bcm-common"));

    public final String index;

    private final MultiLangEnumBridge bridge;

    AccountUseEnum(String index, MultiLangEnumBridge bridge) {
        this.index = index;
        this.bridge = bridge;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The use with this code, or null. */
    public static AccountUseEnum getEnum(String index) {
        for (AccountUseEnum e : values()) {
            // The match is on exact text, so a code with spaces, or null, gives null.
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }

    /** All the uses, in order. */
    public static List<AccountUseEnum> getAccountUseEnums() {
        // Returns a fixed-size list over a fresh copy of values(); adding to it throws
        // UnsupportedOperationException.
        return Arrays.asList(values());
    }
}
