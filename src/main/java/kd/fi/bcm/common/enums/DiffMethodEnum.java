/*
 * Pairs each stored diff method number with a display name; the numbers run 0 to 4 in declaration
 * order and equal ordinal(), but getValue, not the ordinal, is the stored number.
 */
package kd.fi.bcm.common.enums;

/**
 * Which entry takes a reconciliation difference, with the number stored as a template's diff
 * method (0 for none). Methods 1 to 3 put the difference on the difference row; the maximum row
 * replacement has the largest data row take it instead.
 */
public enum DiffMethodEnum {

    EMPTY(0, new MultiLangEnumBridge("无", "DiffMethodEnum_0", "fi-bcm-common")),
    DIFF_ROW_1(1, new MultiLangEnumBridge("差额行1", "DiffMethodEnum_2", "fi-bcm-common")),
    DIFF_ROW_2(2, new MultiLangEnumBridge("差额行2", "DiffMethodEnum_3", "fi-bcm-common")),
    DIFF_ROW_3(3, new MultiLangEnumBridge("差额行3", "DiffMethodEnum_4", "fi-bcm-common")),
    MAXMAPPING(4, new MultiLangEnumBridge("最大行替换", "DiffMethodEnum_1", "fi-bcm-common"));

    /**
     * No lookup from a stored number is provided; callers map a number back by comparing
     * getValue() of each constant.
     */
    private final int value;

    private final MultiLangEnumBridge bridge;

    DiffMethodEnum(int value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
