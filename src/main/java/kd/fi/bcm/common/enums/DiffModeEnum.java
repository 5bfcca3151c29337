/*
 * Pairs each stored diff mode number with whether the mode is offered as a choice and with a
 * display name. The numbers skip 3 and 4, so they differ from ordinal() and must be read through
 * getValue.
 */
package kd.fi.bcm.common.enums;

/**
 * How a reconciliation difference is handled, with the number stored as a template's diff mode.
 * Only the visible modes are offered as choices. Modes 1 and 2 offset the difference through the
 * difference row; modes 9 and 10 keep it on that row; all four generate an adjustment.
 */
public enum DiffModeEnum {

    OFFSET_1(1, true, new MultiLangEnumBridge("差额抵销1", "DiffModeEnum_5", "fi-bcm-common")),
    OFFSET_2(2, true, new MultiLangEnumBridge("差额抵销2", "DiffModeEnum_6", "fi-bcm-common")),
    DIRECT(5, true, new MultiLangEnumBridge("直接抵销", "DiffModeEnum_0", "fi-bcm-common")),
    CUSTOM(6, false, new MultiLangEnumBridge("自定义", "DiffModeEnum_1", "fi-bcm-common")),
    MANUAL(7, false, new MultiLangEnumBridge("手工处理", "DiffModeEnum_2", "fi-bcm-common")),
    ZERO(8, true, new MultiLangEnumBridge("差额为零", "DiffModeEnum_3", "fi-bcm-common")),
    KEEP_9(9, true, new MultiLangEnumBridge("保留差额9", "DiffModeEnum_7", "fi-bcm-common")),
    KEEP_10(10, true, new MultiLangEnumBridge("保留差额10", "DiffModeEnum_8", "fi-bcm-common")),
    RULE(11, false, new MultiLangEnumBridge("按规则", "DiffModeEnum_4", "fi-bcm-common"));

    private final int value;

    /**
     * False for CUSTOM, MANUAL and RULE; every other mode, including DIRECT and ZERO, is visible.
     */
    private final boolean visible;

    private final MultiLangEnumBridge bridge;

    DiffModeEnum(int value, boolean visible, MultiLangEnumBridge bridge) {
        this.value = value;
        this.visible = visible;
        this.bridge = bridge;
    }

    /**
     * There is no lookup from the number; a stored 3 or 4 matches no constant when callers compare
     * getValue().
     */
    public int getValue() {
        return value;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
