/*
 * Lists the kinds of merge task with the code a progress record stores as tasktype and a localised
 * label. getEnumByValue maps a stored code back to the kind, and getText gives the label in the
 * current language.
 */
package kd.fi.bcm.common.enums;

/**
 * The kinds of merge task, with the code stored as a progress record's tasktype.
 */
public enum MergeTaskTypeEnum {

    NULL("0", new MultiLangEnumBridge("无", "MergeTaskTypeEnum_0", "fi-bcm-common")),
    Calculate("1", new MultiLangEnumBridge("计算", "MergeTaskTypeEnum_1", "fi-bcm-common")),
    Convert("2", new MultiLangEnumBridge("折算", "MergeTaskTypeEnum_2", "fi-bcm-common")),
    Contribution("3", new MultiLangEnumBridge("贡献计算", "MergeTaskTypeEnum_3", "fi-bcm-common")),
    CheckUp("4", new MultiLangEnumBridge("检查", "MergeTaskTypeEnum_4", "fi-bcm-common")),
    OneKeyMerge("5", new MultiLangEnumBridge("一键合并", "MergeTaskTypeEnum_5", "fi-bcm-common"));

    /**
     * The stored tasktype code, "0" for NULL up to "5" for OneKeyMerge.
     */
    private final String code;

    private final MultiLangEnumBridge bridge;

    MergeTaskTypeEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    /**
     * The label is loaded through the bridge on each call, not cached.
     */
    public String getText() {
        return bridge.loadKDString();
    }

    /** The task kind with this code, or null. */
    public static MergeTaskTypeEnum getEnumByValue(String code) {
        // Compares with the constant's code, so a null code returns null; "2" yields Convert.
        for (MergeTaskTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
