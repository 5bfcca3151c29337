/*
 * Defines the merge progress statuses, each with a string key, a multilingual label and a display
 * color code, and findByValue turns a stored key back into its constant. Constants fall into four
 * blank-line-separated groups of five, three, five and four. Labels are not unique: RETURNED and
 * BACK share one default text, as do CHKUPPASS and CHKREPORT_UNPASS, so only the key identifies a
 * constant.
 */
package kd.fi.bcm.business.taskmanage.enums;

import java.util.Arrays;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 合并进度状态枚举
 */
public enum MergeProcessStatusEnum {

    UN_COMMIT("chart_uncommit", new MultiLangEnumBridge("未提交", "MergeProcessStatusEnum_0", "fi-bcm-business"), "#EC8B60"),
    RETURNED("chart_returned", new MultiLangEnumBridge("已打回", "MergeProcessStatusEnum_1", "fi-bcm-business"), "#FFA940"),
    COMMITED("chart_commited", new MultiLangEnumBridge("已提交", "MergeProcessStatusEnum_2", "fi-bcm-business"), "#73D13D"),
    PENDING("chart_pending", new MultiLangEnumBridge("待处理", "MergeProcessStatusEnum_3", "fi-bcm-business"), "#E6E6E6"),
    PROCESS("chart_process", new MultiLangEnumBridge("已处理", "MergeProcessStatusEnum_4", "fi-bcm-business"), "#276FF5"),

    UN_CHK("chart_unchk", new MultiLangEnumBridge("需检查", "MergeProcessStatusEnum_5", "fi-bcm-business"), "#EC8B60"),
    CHKPASS("chart_chkpass", new MultiLangEnumBridge("已通过", "MergeProcessStatusEnum_6", "fi-bcm-business"), "#73D13D"),
    CHKUPPASS("chart_chkunpass", new MultiLangEnumBridge("不通过", "MergeProcessStatusEnum_7", "fi-bcm-business"), "#FFA940"),

    COMMIT("chart_reportcommit", new MultiLangEnumBridge("已上报", "MergeProcessStatusEnum_8", "fi-bcm-business"), "#276FF5"),
    WEAVING("chart_reportweaving", new MultiLangEnumBridge("编制中", "MergeProcessStatusEnum_9", "fi-bcm-business"), "#40A9FF"),
    COMPLETE("chart_reportcomplete", new MultiLangEnumBridge("编制完成", "MergeProcessStatusEnum_10", "fi-bcm-business"), "#73D13D"),
    BACK("chart_reportback", new MultiLangEnumBridge("已打回", "MergeProcessStatusEnum_11", "fi-bcm-business"), "#EC8B60"),
    UNWEAVEN("chart_reportunweaven", new MultiLangEnumBridge("未编制", "MergeProcessStatusEnum_12", "fi-bcm-business"), "#FFA940"),

    CHKREPORT_UNPASS("chart_chkreportunpass", new MultiLangEnumBridge("不通过", "MergeProcessStatusEnum_13", "fi-bcm-business"), "#EC8B60"),
    CHKREPORT_UNPASSNOTEFFECT("chart_chkreportunpassnoteffect", new MultiLangEnumBridge("不通过（不影响上报）", "MergeProcessStatusEnum_14", "fi-bcm-business"), "#FFA940"),
    CHKREPORT_FORCEPASS("chart_chkreportforcepass", new MultiLangEnumBridge("强制通过", "MergeProcessStatusEnum_15", "fi-bcm-business"), "#276FF5"),
    CHKREPORT_PASS("chart_chkreportpass", new MultiLangEnumBridge("通过", "MergeProcessStatusEnum_16", "fi-bcm-business"), "#73D13D");

    MergeProcessStatusEnum(String value, MultiLangEnumBridge bridge, String color) {
        this.value = value;
        this.bridge = bridge;
        this.color = color;
    }

    /**
     * Does a linear scan of all 17 constants, comparing keys exactly and case-sensitively. An
     * unknown key, including null, yields null rather than an exception.
     */
    public static MergeProcessStatusEnum findByValue(String value) {
        return Arrays.stream(MergeProcessStatusEnum.values())
                .filter(status -> status.value.equals(value))
                .findFirst()
                .orElse(null);
    }

    /**
     * Each key starts with "chart_" and differs from every other constant's key, so findByValue
     * matches at most one constant.
     */
    private String value;

    private MultiLangEnumBridge bridge;

    /**
     * Fixed per constant and returned as stored; several constants share the same color.
     */
    private String color;


    public String getValue() {
        return value;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    public String getColor() {
        return color;
    }
}
