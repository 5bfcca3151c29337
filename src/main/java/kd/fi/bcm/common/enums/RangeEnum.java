/*
 * Defines the member ranges with their stored value, formula number and localised name. Lookups go
 * by value or by number, and buildScopeShowName uses the value lookup to build the shown text of a
 * chosen member.
 */
package kd.fi.bcm.common.enums;

/**
 * The range of a chosen member: the value stored with the member (scope, membbound, range), the
 * number written after the member in formulas, and the display name. Values from VALUE_10000 up
 * are member lists: the stored value then names the list.
 */
public enum RangeEnum {

    VALUE_10(10, "Self", new MultiLangEnumBridge("本身", "RangeEnum_0", "fi-bcm-common")),
    VALUE_20(20, "Child", new MultiLangEnumBridge("直接下级", "RangeEnum_1", "fi-bcm-common")),
    VALUE_30(30, "Ichild", new MultiLangEnumBridge("本身及直接下级", "RangeEnum_2", "fi-bcm-common")),
    VALUE_40(40, "Descendant", new MultiLangEnumBridge("所有下级", "RangeEnum_3", "fi-bcm-common")),
    VALUE_50(50, "Hierarchy", new MultiLangEnumBridge("本身及所有下级", "RangeEnum_4", "fi-bcm-common")),
    VALUE_60(60, "Sibling", new MultiLangEnumBridge("同级", "RangeEnum_5", "fi-bcm-common")),
    VALUE_70(70, "Isibling", new MultiLangEnumBridge("本身及同级", "RangeEnum_6", "fi-bcm-common")),
    VALUE_90(90, "Base", new MultiLangEnumBridge("所有明细", "RangeEnum_7", "fi-bcm-common")),
    VALUE_10000(10000, "StaticList", new MultiLangEnumBridge("静态成员列表", "RangeEnum_8", "fi-bcm-common")),
    VALUE_20000(20000, "DynamicList", new MultiLangEnumBridge("动态成员列表", "RangeEnum_9", "fi-bcm-common")),
    /** The two choices of a view range: the member only, or the member with all below it. */
    ONLY(10, "Only", new MultiLangEnumBridge("仅本身", "RangeEnum_10", "fi-bcm-common")),
    /**
     * ALL shares 50 with VALUE_50, as ONLY shares 10 with VALUE_10, so a lookup by value never
     * returns ONLY or ALL.
     */
    ALL(50, "All", new MultiLangEnumBridge("全部", "RangeEnum_11", "fi-bcm-common"));

    /**
     * The stored range value; values at or above 10000 are member lists.
     */
    private final int value;

    private final String number;

    private final MultiLangEnumBridge bridge;

    RangeEnum(int value, String number, MultiLangEnumBridge bridge) {
        this.value = value;
        this.number = number;
        this.bridge = bridge;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns the same value as getValue.
     */
    public int getIndex() {
        return value;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The range with this stored value, or null. */
    public static RangeEnum getRangeByVal(int value) {
        // Scans in declaration order, so 10 gives VALUE_10 and 50 gives VALUE_50, never ONLY or
        // ALL; an unused value such as 80 gives null.
        for (RangeEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }

    /** The range with this number, or null. */
    public static RangeEnum getRangeByNumber(String number) {
        // Matching is exact and case-sensitive: "Child" finds VALUE_20, but "child" or null
        // returns null.
        for (RangeEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Appends the shown text of a chosen member and a trailing comma: the name alone for the
     * member itself or a member list (whose name is given), else the name with its range.
     */
    public static void buildScopeShowName(StringBuilder sb, String name, int scope) {
        sb.append(name);
        // A scope with no constant, such as 80, gives null here, and the check below then appends
        // no range text.
        RangeEnum range = getRangeByVal(scope);
        // Worked example: name "A", scope 40 appends "A(" plus VALUE_40's name plus ")," ; scope
        // 10 or 10000 appends just "A,".
        if (scope < VALUE_10000.value && range != null && range != VALUE_10) {
            sb.append('(').append(range.getName()).append(')');
        }
        // The trailing comma is always appended, so a caller joining several members has to drop
        // the last one.
        sb.append(',');
    }
}
