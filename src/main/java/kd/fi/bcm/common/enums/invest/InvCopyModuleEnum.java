/*
 * Describes each module a period copy of investment settings can copy: its flag key, the entity
 * its rows live in, and its display text. getModuleEnumBy turns a flag key back into the module,
 * and entityName then tells which entity to copy from.
 */
package kd.fi.bcm.common.enums.invest;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * The modules a period copy of investment settings can copy, by the key of their flag, with the
 * entity their rows are kept in.
 */
public enum InvCopyModuleEnum {

    MERGE_NODE("mergenode", "bcm_mergesetentity", new MultiLangEnumBridge("合并节点", "InvCopyModuleEnum_0", "fi-bcm-common")),
    MERGE_STRUCT("mergestruct", "bcm_mergestructinfo", new MultiLangEnumBridge("合并结构", "InvCopyModuleEnum_1", "fi-bcm-common")),
    /**
     * MERGE_STRUCT and COPY_ALL_STRUCT keep their rows in the same entity, so only their flag key
     * and text set them apart.
     */
    COPY_ALL_STRUCT("copyallstruct", "bcm_mergestructinfo", new MultiLangEnumBridge("全部合并结构", "InvCopyModuleEnum_2", "fi-bcm-common")),
    INVEST_REF("investref", "bcm_invrelation", new MultiLangEnumBridge("投资关系", "InvCopyModuleEnum_3", "fi-bcm-common")),
    DYNAMICTYPE_REF("dynamictyperef", "bcm_dynamicstockratio", new MultiLangEnumBridge("动态股比关系", "InvCopyModuleEnum_4", "fi-bcm-common"));

    private final String type;

    private final String entityName;

    private final MultiLangEnumBridge bridge;

    InvCopyModuleEnum(String type, String entityName, MultiLangEnumBridge bridge) {
        this.type = type;
        this.entityName = entityName;
        this.bridge = bridge;
    }

    /** The entity the module's rows are kept in. */
    public String entityName() {
        return entityName;
    }

    public String type() {
        return type;
    }

    public String text() {
        return bridge.loadKDString();
    }

    /** The module with this key, or null. */
    public static InvCopyModuleEnum getModuleEnumBy(String type) {
        for (InvCopyModuleEnum e : values()) {
            // Compares as type.equals(argument), so a null key is allowed and yields null.
            if (e.type.equals(type)) {
                return e;
            }
        }
        return null;
    }
}
