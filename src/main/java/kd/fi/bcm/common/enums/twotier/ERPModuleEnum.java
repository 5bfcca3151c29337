/*
 * Describes each module carried by a two-tier distribution: an integer index used as key, the
 * entity that holds its data, the entity its tree is built from, and the number and name fields
 * copied with each row. Two lookups map back to a module. getByIndex works from the index written
 * as text. getByEntityNum works from a data entity and also folds any entity ending in membertree
 * onto DIM_MEMBER. The constants are declared in index order, 1 to 8.
 */
package kd.fi.bcm.common.enums.twotier;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * The modules whose data a two-tier (ERP) distribution carries: the index used as key of the
 * distributed data, the entity of the data, the entity its tree is built from, and the fields
 * copied with each row. Modules before DIM_MEMBER are the sources of member relations.
 */
public enum ERPModuleEnum {

    REPORT_TEMPLATE(1, "bcm_templateentity", "bcm_templatecatalog",
            new MultiLangEnumBridge("报表模板", "ERPModuleEnum_0", "fi-bcm-common")),
    CHK_SETTING(2, "bcm_chkformulasetting", "bcm_templatecatalog",
            new MultiLangEnumBridge("勾稽设置", "ERPModuleEnum_1", "fi-bcm-common")),
    BIZ_RULE(3, "bcm_bizruleentityconfig", "bcm_processmembertree",
            new MultiLangEnumBridge("业务规则", "ERPModuleEnum_2", "fi-bcm-common")),
    RECONCILIATION_TEMPLATE(4, "bcm_checktmpl", "bcm_checktmplcatalog",
            new MultiLangEnumBridge("对账模板", "ERPModuleEnum_3", "fi-bcm-common")),
    EQUITY_TEMPLATE(5, "bcm_papertemplate_inv", "bcm_templatecatalog",
            new MultiLangEnumBridge("权益模板", "ERPModuleEnum_4", "fi-bcm-common")),
    EQUITY_DRAFT(6, "bcm_papertemplate", "bcm_templatecatalog",
            new MultiLangEnumBridge("权益底稿", "ERPModuleEnum_5", "fi-bcm-common")),
    DIM_MEMBER(7, "bcm_userdefinedmembertree", "bcm_dimension",
            new MultiLangEnumBridge("维度成员", "ERPModuleEnum_6", "fi-bcm-common")),
    DIM_PROPERTY(8, "bcm_definedpropertyvalue", "bcm_definedproperty",
            new MultiLangEnumBridge("自定义属性", "ERPModuleEnum_7", "fi-bcm-common"));

    /**
     * The array is shared by all modules; getProps hands out a clone, so a caller that changes its
     * copy cannot change what other callers get.
     */
    private static final String[] PROPS = {"number", "name"};

    private final int index;

    private final String entity;

    private final String pEntity;

    private final MultiLangEnumBridge bridge;

    ERPModuleEnum(int index, String entity, String pEntity, MultiLangEnumBridge bridge) {
        this.index = index;
        this.entity = entity;
        this.pEntity = pEntity;
        this.bridge = bridge;
    }

    public int getIndex() {
        return index;
    }

    public String getEntity() {
        return entity;
    }

    public String getpEntity() {
        return pEntity;
    }

    public String[] getProps() {
        return PROPS.clone();
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The module with this index (as text), or null. */
    public static ERPModuleEnum getByIndex(String index) {
        for (ERPModuleEnum e : values()) {
            // The index is turned into text for the comparison, so "3" finds BIZ_RULE, while " 3",
            // "03" or null find nothing and return null without throwing.
            if (String.valueOf(e.index).equals(index)) {
                return e;
            }
        }
        return null;
    }

    /** The module of the data in this entity; member trees belong to DIM_MEMBER. Null if none. */
    public static ERPModuleEnum getByEntityNum(String entityNum) {
        for (ERPModuleEnum e : values()) {
            // Exact matches are tried first, so bcm_userdefinedmembertree resolves to DIM_MEMBER
            // here, before the suffix test. A null entityNum just fails every equals.
            if (e.entity.equals(entityNum)) {
                return e;
            }
        }
        // This is the fallback for other member tree entities: any number ending in membertree,
        // such as "xmembertree", has no exact match and still maps to DIM_MEMBER. The null check
        // keeps a null entity from throwing here.
        if (entityNum != null && entityNum.endsWith("membertree")) {
            return DIM_MEMBER;
        }
        return null;
    }
}
