/*
 * Defines the skip and failure messages, and the flow status labels, that merge process-control
 * operations report. Each constant pairs a code string with a MultiLangEnumBridge that holds the
 * default Chinese text, a resource key and a project name. Callers read the text through getText
 * and fill in any placeholders themselves.
 */
package kd.fi.bcm.business.mergecontrol;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 合并流程控制操作的提示信息
 */
public enum MergeMessage {

    /**
     * EMPTY_DATA, like the other messages with no placeholder, can be shown as returned without
     * any formatting step.
     */
    EMPTY_DATA("", new MultiLangEnumBridge("无可处理的数据", "MergeMessage_0", "fi-bcm-business")),
    /**
     * Single-placeholder messages take one argument, the item being skipped, in the leading %s.
     */
    NONE_PERM("", new MultiLangEnumBridge("%s被跳过处理：无该组织的流程操作权限", "MergeMessage_1", "fi-bcm-business")),
    HAS_ARCHIVE("", new MultiLangEnumBridge("%s被跳过处理：组织已归档", "MergeMessage_2", "fi-bcm-business")),
    HAS_SUBMIT("", new MultiLangEnumBridge("%s被跳过处理：默认币流程已提交", "MergeMessage_3", "fi-bcm-business")),
    STAGE_HAS_SUBMIT("", new MultiLangEnumBridge("%s被跳过处理：当前阶段默认币流程已提交。", "MergeMessage_45", "fi-bcm-business")),
    HAS_PC_SUBMIT("", new MultiLangEnumBridge("%s被跳过处理：折算币流程已提交。", "MergeMessage_43", "fi-bcm-business")),
    EC_FLOW_IN_PROCESS("", new MultiLangEnumBridge("%s被跳过处理：默认币流程为处理中，不能打回。", "MergeMessage_51", "fi-bcm-business")),
    PC_FLOW_IN_PROCESS("", new MultiLangEnumBridge("%s被跳过处理：折算币流程为处理中，不能打回。", "MergeMessage_52", "fi-bcm-business")),
    STAGE_EC_FLOW_IN_PROCESS("", new MultiLangEnumBridge("%s被跳过处理：当前阶段默认币流程为处理中，不能打回。", "MergeMessage_53", "fi-bcm-business")),
    STAGE_PC_FLOW_IN_PROCESS("", new MultiLangEnumBridge("%s被跳过处理：当前阶段折算币流程为处理中，不能打回。", "MergeMessage_54", "fi-bcm-business")),
    STAGE_HAS_PC_SUBMIT("", new MultiLangEnumBridge("%s被跳过处理：当前阶段默认币流程已提交。", "MergeMessage_46", "fi-bcm-business")),
    LAST_STAGE_NOT_SUBMIT("", new MultiLangEnumBridge("%s被跳过处理：上一阶段默认币流程未提交，不能提交。", "MergeMessage_47", "fi-bcm-business")),
    NEXT_STAGE_HAS_SUBMIT("", new MultiLangEnumBridge("%s被跳过处理：下一阶段默认币流程审批中或已提交，不能打回。", "MergeMessage_49", "fi-bcm-business")),
    LAST_STAGE_PC_NOT_SUBMIT("", new MultiLangEnumBridge("%s被跳过处理：上一阶段折算币流程未提交，不能提交。", "MergeMessage_48", "fi-bcm-business")),
    NEXT_STAGE_PC_HAS_SUBMIT("", new MultiLangEnumBridge("%s被跳过处理：下一阶段折算币流程审批中或已提交，不能打回。", "MergeMessage_50", "fi-bcm-business")),
    NOT_CALC("", new MultiLangEnumBridge("%s被跳过处理：计算未完成", "MergeMessage_4", "fi-bcm-business")),
    NOT_SETTLE("", new MultiLangEnumBridge("%s被跳过处理：总账未结账。", "MergeMessage_5", "fi-bcm-business")),
    /**
     * Messages with a single %s and messages with %1$s and %2$s are kept apart, so callers must
     * pass the number of arguments each text expects; too few arguments make a Formatter call
     * throw.
     */
    MUST_HIGN("", new MultiLangEnumBridge("%s被跳过处理：请求的审批环节必须高于已审批环节", "MergeMessage_6", "fi-bcm-business")),

    /**
     * The positional placeholders fix the argument order. With String.format(getText(), "A", "B"),
     * A becomes the skipped organization and B becomes the subordinate organization named in the
     * reason.
     */
    CANT_HIGN("", new MultiLangEnumBridge("%1$s被跳过处理：请求的审批环节不能高于下级组织%2$s", "MergeMessage_7", "fi-bcm-business")),
    /**
     * Unlike CANT_HIGN, this text does not begin with the skip prefix and asks the user to submit
     * the subordinates first. It still needs one argument.
     */
    CANT_HIGN_NEW("", new MultiLangEnumBridge("%s下级单位尚未完成流程提交，请先完成下级单位流程提交后，合并层再进行流程提交操作。", "MergeMessage_60", "fi-bcm-business")),
    CANT_LOW("", new MultiLangEnumBridge("%1$s被跳过处理：请求的审批环节不能低于上级组织%2$s", "MergeMessage_17", "fi-bcm-business")),
    HAS_PCCOMMIT("", new MultiLangEnumBridge("%1$s被跳过处理：组织%2$s下折算币已审批或已提交", "MergeMessage_8", "fi-bcm-business")),
    HAS_PROCESSING("", new MultiLangEnumBridge("%s被跳过处理：流程状态为处理中", "MergeMessage_9", "fi-bcm-business")),
    NOT_CONVERT("", new MultiLangEnumBridge("%s被跳过处理：折算未完成", "MergeMessage_10", "fi-bcm-business")),
    NOT_SUBMIT("", new MultiLangEnumBridge("%s被跳过处理：默认币流程未提交。", "MergeMessage_11", "fi-bcm-business")),
    NOT_ARCHIVE("", new MultiLangEnumBridge("%s被跳过处理：组织未归档", "MergeMessage_12", "fi-bcm-business")),
    NONE_TASK("", new MultiLangEnumBridge("%s被跳过处理：无可处理的流程任务。", "MergeMessage_13", "fi-bcm-business")),
    /**
     * ONLY_ONE and the SKIP_ constants below have no placeholder and report a failure for the
     * whole request rather than for one item.
     */
    ONLY_ONE("", new MultiLangEnumBridge("处理失败：非明细组织只能选一条", "MergeMessage_14", "fi-bcm-business")),
    SKIP_SUBMIT("", new MultiLangEnumBridge("处理失败：所属组织默认币流程未提交，所有数据不做处理", "MergeMessage_15", "fi-bcm-business")),
    SKIP_ARCHIVE("", new MultiLangEnumBridge("处理失败：所属组织默认币流程未归档，所有数据不做处理", "MergeMessage_16", "fi-bcm-business")),
    PARENT_HASSUBMIT("", new MultiLangEnumBridge("%1$s处理失败:上级组织%2$s默认币流程已提交", "MergeMessage_18", "fi-bcm-business")),
    TIP_SCHEMA("", new MultiLangEnumBridge("切换到视图[%s]", "MergeMessage_20", "fi-bcm-business")),
    /**
     * FLOW_PENDING, FLOW_UNDONE and FLOW_SUBMIT are status labels, not skip reasons.
     */
    FLOW_PENDING("", new MultiLangEnumBridge("待处理", "MergeMessage_21", "fi-bcm-business")),
    FLOW_UNDONE("", new MultiLangEnumBridge("处理中", "MergeMessage_22", "fi-bcm-business")),
    FLOW_SUBMIT("", new MultiLangEnumBridge("已提交", "MergeMessage_23", "fi-bcm-business")),
    /**
     * NOT_CHECKUP is the only constant with a non-empty code ("005"). Every other constant passes
     * "", so getCode cannot tell those others apart.
     */
    NOT_CHECKUP("005", new MultiLangEnumBridge("%s处理失败：勾稽检查不通过", "MergeMessage_24", "fi-bcm-business")),
    NONE_STEP("", new MultiLangEnumBridge("处理失败：审批环节不存在", "MergeMessage_25", "fi-bcm-business")),
    /**
     * NONE_STAGE is a separate constant from NONE_STEP and uses its own resource key,
     * MergeMessage_44.
     */
    NONE_STAGE("", new MultiLangEnumBridge("处理失败，审批环节不存在。" , "MergeMessage_44", "fi-bcm-business")),

    /**
     * Here the first argument is the organization being processed and the second is the
     * subordinate whose translated-currency flow is not yet submitted.
     */
    HAS_PCNOTCOMMIT("", new MultiLangEnumBridge("%1$s跳过处理：下级组织%2$s折算币流程未提交", "MergeMessage_26", "fi-bcm-business")),
    ROOT_CANTPC("", new MultiLangEnumBridge("%1$s被跳过处理：根节点无需处理折算币", "MergeMessage_27", "fi-bcm-business")),
    SKIP_NONEPC("", new MultiLangEnumBridge("%1$s被跳过处理：不涉及折算", "MergeMessage_28", "fi-bcm-business")),
    NONE_PARENTPERM("", new MultiLangEnumBridge("%s被跳过处理：无当前组织或者父级组织读写权限", "MergeMessage_29", "fi-bcm-business")),
    NO_CHECKSTATUS("", new MultiLangEnumBridge("%s被跳过处理：对账状态未确认", "MergeMessage_30", "fi-bcm-business")),
    HAS_CHECKED("", new MultiLangEnumBridge("%s被跳过处理：对账状态已确认", "MergeMessage_41", "fi-bcm-business")),
    NO_ORGPERM("", new MultiLangEnumBridge("存在无读写权限的组织[%s]，取消处理", "MergeMessage_31", "fi-bcm-business")),
    PARENT_NOTVERSIONED("", new MultiLangEnumBridge("上级“%s”未版本化，下级不能处理", "MergeMessage_32", "fi-bcm-business")),
    CHILD_NOTVERSIONED("", new MultiLangEnumBridge("下级“%s”已版本化，上级不能撤销", "MergeMessage_33", "fi-bcm-business")),
    ONLY_VERSIONED("", new MultiLangEnumBridge("只有版本化情景才支持此操作", "MergeMessage_34", "fi-bcm-business")),
    CHK_CHECKING("", new MultiLangEnumBridge("%s被跳过处理：正在执行勾稽检查，不能提交流程", "MergeMessage_40", "fi-bcm-business")),
    HAS_VERSIONED("", new MultiLangEnumBridge("%s被跳过处理：已版本化无需处理", "MergeMessage_36", "fi-bcm-business")),
    NOT_VERSIONED("", new MultiLangEnumBridge("%s被跳过处理：未版本化无需处理", "MergeMessage_37", "fi-bcm-business")),
    NONE_WRITEPERM("", new MultiLangEnumBridge("%s被跳过处理：无当前组织读写权限", "MergeMessage_38", "fi-bcm-business")),
    NOT_OPENPERIOD("", new MultiLangEnumBridge("%s被跳过处理：数据期间未打开", "MergeMessage_39", "fi-bcm-business")),
    NOT_MERGE("", new MultiLangEnumBridge("%s被跳过处理：合并状态未完成，请重新执行合并后提交。", "MergeMessage_42", "fi-bcm-business")),
    REPORT_NOT_SUBMIT("", new MultiLangEnumBridge("%s被跳过处理：组织报表未全部上报, 不能提交。", "MergeMessage_55", "fi-bcm-business")),
    TASK_REPORT_NOT_SUBMIT("", new MultiLangEnumBridge("“%s”被跳过处理：组织任务关联的报表未全部上报, 不能提交", "MergeMessage_59", "fi-bcm-business")),
    CHECKRECORD_NOT_CONFIRM("", new MultiLangEnumBridge("“%s”被跳过处理：对账报告未全部确认, 不能提交", "MergeMessage_56", "fi-bcm-business")),
    AEF_HAS_ARCHIVE("", new MultiLangEnumBridge("%s被跳过处理：会计电子档案存在归档记录。", "MergeMessage_57", "fi-bcm-business")),
    CHECK_ADJUST_AUDIT("", new MultiLangEnumBridge("%s被跳过处理：存在未审核的分录，不能提交。", "MergeMessage_61", "fi-bcm-business")),
    CHECK_STAGE_STATUS("", new MultiLangEnumBridge("%s被跳过处理：子阶段流程状态未全部提交，不能提交。", "MergeMessage_62", "fi-bcm-business")),
    CHECK_ORG_STATUS_FOR_BACK("", new MultiLangEnumBridge("%s被跳过处理：组织流程状态已提交，不能打回。", "MergeMessage_63", "fi-bcm-business")),



    /**
     * 其他币种
     */
    NEED_PCBACK("", new MultiLangEnumBridge("%1$s跳过处理：需要打回%2$s币种。", "MergeMessage_58", "fi-bcm-business"));
/**
 * Set once by the constructor and returned unchanged by getCode. It is "" for every constant
 * except NOT_CHECKUP.
 */
private final String code;

    /**
     * Holds the text source for the constant. getText resolves it on every call, so the enum
     * caches no text.
     */
    private final MultiLangEnumBridge bridge;

    /**
     * Enum constructors run once per constant, when the enum is initialized, so each constant
     * keeps the code and bridge given in its declaration.
     */
    MergeMessage(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    /**
     * Returns the code given in the declaration. It is "005" for NOT_CHECKUP and "" for all other
     * constants.
     */
    public String getCode() {
        return code;
    }

    /**
     * Delegates to the bridge's loadKDString on each call and returns the raw template with its
     * placeholders still in place.
     */
    public String getText() {
        return this.bridge.loadKDString();
    }

}
