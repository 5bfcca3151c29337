package kd.fi.bcm.common.enums;

/**
 * Which entry takes a reconciliation difference, with the number stored as a template's diff
 * method (0 for none).
 */
public enum DiffMethodEnum {

    EMPTY(0, new MultiLangEnumBridge("无", "DiffMethodEnum_0", "fi-bcm-common")),
    MAXMAPPING(4, new MultiLangEnumBridge("最大行替换", "DiffMethodEnum_1", "fi-bcm-common"));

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
