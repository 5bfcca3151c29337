/*
 * Describes each adjustment operation by four values: a stored number, the operation key, a flag
 * for operations that move an adjustment along its flow, and a localised name held in a
 * MultiLangEnumBridge. No constant carries the number 3, so numbers and ordinals differ. For
 * example, SAVEOPERATION has ordinal 0 but value 1, and AUDITOPERATION has ordinal 2 but value 4.
 * Look an operation up by getValue or getOperation, never by ordinal.
 */
package kd.fi.bcm.common.enums.adjust;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * The operations on adjustments: the number stored as a record's operationtype, the operation
 * key, the display name, and whether the operation moves an adjustment along its flow.
 */
public enum AdjustOperTypeEnum {

    /**
     * Each bridge holds a default text, a resource key and the resource project. Each key's suffix
     * is the operation's number minus one: AUDITOPERATION is 4 and uses _3. The gap at _2
     * therefore matches the gap at 3.
     */
    SAVEOPERATION(1, "save", false, new MultiLangEnumBridge("保存", "AdjustOperTypeEnum_0", "fi-bcm-common")),
    DELETEOPERATION(2, "delete", false, new MultiLangEnumBridge("删除", "AdjustOperTypeEnum_1", "fi-bcm-common")),
    AUDITOPERATION(4, "audit", true, new MultiLangEnumBridge("审核", "AdjustOperTypeEnum_3", "fi-bcm-common")),
    AUTOAUDITOPERATION(5, "autoaudit", true, new MultiLangEnumBridge("自动审核", "AdjustOperTypeEnum_4", "fi-bcm-common")),
    BACKOPERATION(6, "back", true, new MultiLangEnumBridge("打回", "AdjustOperTypeEnum_5", "fi-bcm-common")),
    COPYOPERATION(7, "copy", false, new MultiLangEnumBridge("复制", "AdjustOperTypeEnum_6", "fi-bcm-common")),
    SHAREOPERATION(8, "share", false, new MultiLangEnumBridge("拆分", "AdjustOperTypeEnum_7", "fi-bcm-common")),
    PERIODCONTINUEOPERATION(9, "periodcontinue", false, new MultiLangEnumBridge("期间延续", "AdjustOperTypeEnum_8", "fi-bcm-common")),
    YEARCONTINUEOPERATION(10, "yearcontinue", false, new MultiLangEnumBridge("年度延续", "AdjustOperTypeEnum_9", "fi-bcm-common")),
    CREATEAUTOOPERATION(11, "createauto", false, new MultiLangEnumBridge("自动生成", "AdjustOperTypeEnum_10", "fi-bcm-common")),
    CHANGE_JOURNALTYPE_OPERATION(12, "changejournaltype", false, new MultiLangEnumBridge("修改日志类型", "AdjustOperTypeEnum_11", "fi-bcm-common")),
    MIX_OPERATION(13, "mix", false, new MultiLangEnumBridge("混合操作", "AdjustOperTypeEnum_12", "fi-bcm-common")),
    DELETE_LINK_OPERATION(14, "deletelink", false, new MultiLangEnumBridge("删除联动", "AdjustOperTypeEnum_13", "fi-bcm-common")),
    CREATE_LINKAGE_OPERATION(15, "createlinkage", false, new MultiLangEnumBridge("生成联动", "AdjustOperTypeEnum_14", "fi-bcm-common")),
    OLAPDATALOCKCHECK_OPERATION(16, "olapdatalockcheck", false, new MultiLangEnumBridge("数据锁定检查", "AdjustOperTypeEnum_15", "fi-bcm-common"));

    private final int value;

    private final String operation;

    /**
     * True only for AUDITOPERATION, AUTOAUDITOPERATION and BACKOPERATION. Every other operation,
     * save and delete included, is marked as not moving an adjustment along its flow.
     */
    private final boolean flowControl;

    private final MultiLangEnumBridge bridge;

    AdjustOperTypeEnum(int value, String operation, boolean flowControl, MultiLangEnumBridge bridge) {
        this.value = value;
        this.operation = operation;
        this.flowControl = flowControl;
        this.bridge = bridge;
    }

    public int getValue() {
        return value;
    }

    public String getOperation() {
        return operation;
    }

    public boolean isFlowControl() {
        return flowControl;
    }

    /**
     * Asks the bridge for the text anew on each call; the enum caches no loaded name.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    public MultiLangEnumBridge getNameBridge() {
        return bridge;
    }
}
