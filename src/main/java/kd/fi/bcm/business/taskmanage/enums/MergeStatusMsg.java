/*
 * Constant table of merge status labels and their display colors, shared by the maps in
 * MergeStatusEnum. Each status constant pairs a multilingual label bridge with one of the seven
 * color strings declared first, and several statuses reuse a color. Interface fields are
 * implicitly public, static and final, so one Pair instance serves every map that references it.
 * The section comments are only grouping hints: CHKING sits under ArchiveStatus but is used by
 * COL_CHKSTATUS, and the second CheckStatus group feeds COL_CHECKSTATUS.
 */
package kd.fi.bcm.business.taskmanage.enums;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * @className: MergeStatusMsg
 * @description: 合并流程状态信息
 **/
public interface MergeStatusMsg {

    /**
     * The colors are compile-time string constants, so the pair initializers below can use them;
     * this one is used by UNDONE, PART_AUDIT and NOT_ARCHIVE.
     */
    static String COL_BLUE_LIGHT = "#45DAD1";
    /**
     * Shared by CALC, PC_CALC, NOT_CHK, NOT_START and NEED_CONFIRM.
     */
    static String COL_BLUE_DARK = "#40A9FF";
    /**
     * Shared by SUBMIT, AUDIT, FINISH, PASS, ARCHIVE and CONFIRM.
     */
    static String COL_GREEN = "#73D13D";
    /**
     * Used only by FAIL and UNPASS.
     */
    static String COL_RED = "#F57582";
    /**
     * Used by CALCING, PC_CALCING and CHKING.
     */
    static String COL_YELLOW = "#FFA940";
    /**
     * Used only by CHANGE.
     */
    static String COL_PURPLE = "#9F69E2";
    /**
     * No status pair uses this value; MergeStatusEnum.getStatusColor returns it when a label has
     * no match.
     */
    static String COL_DEFAULT = "#6682F5";

    // FlowStatus
    /**
     * 处理中
     */
    static Pair<MultiLangEnumBridge, String> UNDONE = Pair.onePair(new MultiLangEnumBridge("处理中", "MergeStatusMsg_1", "fi-bcm-business"), COL_BLUE_LIGHT);
    /**
     * 已提交
     */
    static Pair<MultiLangEnumBridge, String> SUBMIT = Pair.onePair(new MultiLangEnumBridge("已提交", "MergeStatusMsg_2", "fi-bcm-business"), COL_GREEN);

    // AdjustStatus
    /**
     * 已审核
     */
    static Pair<MultiLangEnumBridge, String> AUDIT = Pair.onePair(new MultiLangEnumBridge("已审核", "MergeStatusMsg_3", "fi-bcm-business"), COL_GREEN);
    /**
     * 部分审核
     */
    static Pair<MultiLangEnumBridge, String> PART_AUDIT = Pair.onePair(new MultiLangEnumBridge("部分审核", "MergeStatusMsg_4", "fi-bcm-business"), COL_BLUE_LIGHT);

    // CalculateStatus
    /**
     * 需计算
     */
    static Pair<MultiLangEnumBridge, String> CALC = Pair.onePair(new MultiLangEnumBridge("需计算", "MergeStatusMsg_5", "fi-bcm-business"), COL_BLUE_DARK);
    /**
     * 已完成
     */
    static Pair<MultiLangEnumBridge, String> FINISH = Pair.onePair(new MultiLangEnumBridge("已完成", "MergeStatusMsg_6", "fi-bcm-business"), COL_GREEN);
    /**
     * 计算中
     */
    static Pair<MultiLangEnumBridge, String> CALCING = Pair.onePair(new MultiLangEnumBridge("计算中", "MergeStatusMsg_7", "fi-bcm-business"), COL_YELLOW);
    /**
     * 配置变更
     */
    static Pair<MultiLangEnumBridge, String> CHANGE = Pair.onePair(new MultiLangEnumBridge("配置变更", "MergeStatusMsg_8", "fi-bcm-business"), COL_PURPLE);
    /**
     * 失败
     */
    static Pair<MultiLangEnumBridge, String> FAIL = Pair.onePair(new MultiLangEnumBridge("失败", "MergeStatusMsg_9", "fi-bcm-business"), COL_RED);
    /**
     * 需折算
     */
    static Pair<MultiLangEnumBridge, String> PC_CALC = Pair.onePair(new MultiLangEnumBridge("需折算", "MergeStatusMsg_10", "fi-bcm-business"), COL_BLUE_DARK);
    /**
     * 折算中
     */
    static Pair<MultiLangEnumBridge, String> PC_CALCING = Pair.onePair(new MultiLangEnumBridge("折算中", "MergeStatusMsg_11", "fi-bcm-business"), COL_YELLOW);

    // CheckStatus
    /**
     * 未检查
     */
    static Pair<MultiLangEnumBridge, String> NOT_CHK = Pair.onePair(new MultiLangEnumBridge("未检查", "MergeStatusMsg_12", "fi-bcm-business"), COL_BLUE_DARK);
    /**
     * 通过
     */
    static Pair<MultiLangEnumBridge, String> PASS = Pair.onePair(new MultiLangEnumBridge("通过", "MergeStatusMsg_13", "fi-bcm-business"), COL_GREEN);
    /**
     * 不通过
     */
    static Pair<MultiLangEnumBridge, String> UNPASS = Pair.onePair(new MultiLangEnumBridge("不通过", "MergeStatusMsg_14", "fi-bcm-business"), COL_RED);

    // ArchiveStatus
    /**
     * 未归档
     */
    static Pair<MultiLangEnumBridge, String> NOT_ARCHIVE = Pair.onePair(new MultiLangEnumBridge("未归档", "MergeStatusMsg_15", "fi-bcm-business"), COL_BLUE_LIGHT);
    /**
     * 已归档
     */
    static Pair<MultiLangEnumBridge, String> ARCHIVE = Pair.onePair(new MultiLangEnumBridge("已归档", "MergeStatusMsg_16", "fi-bcm-business"), COL_GREEN);
    /**
     * 检查中
     */
    static Pair<MultiLangEnumBridge, String> CHKING = Pair.onePair(new MultiLangEnumBridge("检查中", "MergeStatusMsg_17", "fi-bcm-business"), COL_YELLOW);

    // CheckStatus
    /**
     * 未开始
     */
    static Pair<MultiLangEnumBridge, String> NOT_START = Pair.onePair(new MultiLangEnumBridge("未开始","MergeStatusMsg_18", "fi-bcm-business"), COL_BLUE_DARK);
    /**
     * 需确认
     */
    static Pair<MultiLangEnumBridge, String> NEED_CONFIRM = Pair.onePair(new MultiLangEnumBridge("需确认","MergeStatusMsg_19", "fi-bcm-business"), COL_BLUE_DARK);
    /**
     * 已确认
     */
    static Pair<MultiLangEnumBridge, String> CONFIRM = Pair.onePair(new MultiLangEnumBridge("已确认","MergeStatusMsg_20", "fi-bcm-business"), COL_GREEN);

}
