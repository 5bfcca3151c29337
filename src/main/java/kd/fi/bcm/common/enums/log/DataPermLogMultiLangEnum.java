/*
 * Names the add, modify and delete operations on permission class assignments for the data
 * permission log. getOperateName loads each operation's display text from its bridge on every call
 * instead of keeping it.
 */
package kd.fi.bcm.common.enums.log;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * The operations on permission class assignments written to the data permission log, with their
 * display names.
 */
public enum DataPermLogMultiLangEnum {

    PermCLASS_Distribute_AddNew(new MultiLangEnumBridge("新增权限分类分配", "DataPermLogMultiLangEnum_0", "fi-bcm-common")),
    PermCLASS_Distribute_MODIFY(new MultiLangEnumBridge("修改权限分类分配", "DataPermLogMultiLangEnum_1", "fi-bcm-common")),
    PermCLASS_Distribute_DELETE(new MultiLangEnumBridge("删除权限分类分配", "DataPermLogMultiLangEnum_2", "fi-bcm-common"));

    private final MultiLangEnumBridge bridge;

    DataPermLogMultiLangEnum(MultiLangEnumBridge bridge) {
        this.bridge = bridge;
    }

    public String getOperateName() {
        return bridge.loadKDString();
    }
}
