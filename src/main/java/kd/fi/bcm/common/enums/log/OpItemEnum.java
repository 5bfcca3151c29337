/*
 * Names the operations the operation log records, from enabling and disabling to running
 * calculation, conversion and contribution. getName reads each display text from the bridge on
 * every call. The constants carry no other data, so only the constant name identifies one.
 */
package kd.fi.bcm.common.enums.log;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * The operations written to the operation log, with their display names.
 */
public enum OpItemEnum {

    ENABLE(new MultiLangEnumBridge("启用", "OpItemEnum_0", "fi-bcm-common")),
    DISABLE(new MultiLangEnumBridge("禁用", "OpItemEnum_1", "fi-bcm-common")),
    ISOPEN(new MultiLangEnumBridge("是否开启", "OpItemEnum_2", "fi-bcm-common")),
    ISSHOW(new MultiLangEnumBridge("是否显示", "OpItemEnum_3", "fi-bcm-common")),
    EXEC_CALCULATE(new MultiLangEnumBridge("执行计算", "OpItemEnum_4", "fi-bcm-common")),
    EXEC_CONVERT(new MultiLangEnumBridge("执行折算", "OpItemEnum_5", "fi-bcm-common")),
    EXEC_CONTRIBUTION(new MultiLangEnumBridge("执行贡献计算", "OpItemEnum_6", "fi-bcm-common"));

    private final MultiLangEnumBridge bridge;

    OpItemEnum(MultiLangEnumBridge bridge) {
        this.bridge = bridge;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
