/*
 * Pairs each run state with its stored number and localised name. getEnum maps a stored number
 * back to a state.
 */
package kd.fi.bcm.common.enums.integration;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * The state of an integration run, with the number stored in its collectstatus field.
 */
public enum CollectStatusEnum {

    /**
     * Numbers run 0 to 7 and equal the ordinals. A new state must take a new number so that stored
     * rows keep their meaning.
     */
    READY(0, new MultiLangEnumBridge("待执行", "CollectStatusEnum_0", "fi-bcm-common")),
    LINEUP(1, new MultiLangEnumBridge("排队中", "CollectStatusEnum_1", "fi-bcm-common")),
    RUNNING(2, new MultiLangEnumBridge("执行中", "CollectStatusEnum_2", "fi-bcm-common")),
    SUCCESS(3, new MultiLangEnumBridge("成功", "CollectStatusEnum_3", "fi-bcm-common")),
    FAIL(4, new MultiLangEnumBridge("失败", "CollectStatusEnum_4", "fi-bcm-common")),
    COMPLETE(5, new MultiLangEnumBridge("完成", "CollectStatusEnum_5", "fi-bcm-common")),
    ISCPROCESS(6, new MultiLangEnumBridge("集成平台处理中", "CollectStatusEnum_6", "fi-bcm-common")),
    ISCFAIL(7, new MultiLangEnumBridge("集成平台失败", "CollectStatusEnum_7", "fi-bcm-common"));

    private final int value;

    private final MultiLangEnumBridge bridge;

    CollectStatusEnum(int value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        // Loads the name through the bridge on each call; the enum keeps no loaded text.
        return bridge.loadKDString();
    }

    /** The state with this number, or null. */
    public static CollectStatusEnum getEnum(int value) {
        for (CollectStatusEnum e : values()) {
            // A stored 8 or -1 matches no state and gives null, which callers must handle before
            // reading a name.
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }
}
