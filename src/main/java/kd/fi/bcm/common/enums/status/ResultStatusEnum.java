/*
 * Declares two outcomes and keeps no stored code for them, only the bridge that resolves a
 * localized name on each getName call.
 */
package kd.fi.bcm.common.enums.status;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Whether an operation succeeded, with its display name.
 */
public enum ResultStatusEnum {

    SUCCESS(new MultiLangEnumBridge("成功", "ResultStatusEnum_0", "fi-bcm-common")),
    FAIL(new MultiLangEnumBridge("失败", "ResultStatusEnum_1", "fi-bcm-common"));

    private final MultiLangEnumBridge bridge;

    ResultStatusEnum(MultiLangEnumBridge bridge) {
        this.bridge = bridge;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
