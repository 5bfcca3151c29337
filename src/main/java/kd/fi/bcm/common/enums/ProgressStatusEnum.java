/*
 * Maps merge progress states to the code in a progress record's status field, with a localised
 * label for each.
 */
package kd.fi.bcm.common.enums;

/**
 * The state of a merge progress record, with the code stored in its status field.
 */
public enum ProgressStatusEnum {

    PROCESSING("1", new MultiLangEnumBridge("执行中", "ProgressStatusEnum_0", "fi-bcm-common")),
    SUCCESS("2", new MultiLangEnumBridge("成功", "ProgressStatusEnum_1", "fi-bcm-common")),
    FAIL("3", new MultiLangEnumBridge("失败", "ProgressStatusEnum_2", "fi-bcm-common")),
    SKIP("4", new MultiLangEnumBridge("跳过", "ProgressStatusEnum_3", "fi-bcm-common")),
    TERMING("5", new MultiLangEnumBridge("终止中", "ProgressStatusEnum_4", "fi-bcm-common")),
    TERMINATION("6", new MultiLangEnumBridge("已终止", "ProgressStatusEnum_5", "fi-bcm-common"));

    /**
     * The stored status code, from "1" for PROCESSING to "6" for TERMINATION; no lookup from code
     * to state is given here.
     */
    private final String code;

    private final MultiLangEnumBridge bridge;

    ProgressStatusEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    /**
     * Resolves the label on every call, in the language current at that time.
     */
    public String getText() {
        return bridge.loadKDString();
    }
}
