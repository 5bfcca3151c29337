/*
 * Each balance type pairs its stored code, 1 or 2, with a text bridge that is read through
 * getName.
 */
package kd.fi.bcm.common.enums;

/**
 * Whether an adjustment must balance, with the number stored in its balancetype field.
 */
public enum BalanceTypeEnum {

    BALANCE(1, new MultiLangEnumBridge("平衡", "BalanceTypeEnum_0", "fi-bcm-common")),
    UNBALANCE(2, new MultiLangEnumBridge("不平衡", "BalanceTypeEnum_1", "fi-bcm-common"));

    /**
     * Stored as a number, unlike the text codes of the other enums.
     */
    public final int index;

    private final MultiLangEnumBridge bridge;

    BalanceTypeEnum(int index, MultiLangEnumBridge bridge) {
        this.index = index;
        this.bridge = bridge;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
