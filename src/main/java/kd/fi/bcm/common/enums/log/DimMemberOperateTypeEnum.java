/*
 * Lists every operation on a dimension member that the member modify log records, each with the
 * key stored as the log's type and display text loaded from its bridge. The two static methods
 * combine an operation with a property. A plain edit, or a null operation, keeps the property's
 * key or name as it is. Any other operation is put in front, so a property changed by a batch or
 * an import gets a key and a name that show which operation made the change.
 */
package kd.fi.bcm.common.enums.log;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * The operations on dimension members written to the member modify log: the key stored as the
 * log's type, and the display name. The EDIT_ items name the property an edit changed.
 */
public enum DimMemberOperateTypeEnum {

    NEW("new", new MultiLangEnumBridge("新增", "DimMemberOperateTypeEnum_0", "fi-bcm-common")),
    NEW_SAME_LEVEL("new_same_level", new MultiLangEnumBridge("新增同级", "DimMemberOperateTypeEnum_1", "fi-bcm-common")),
    NEW_NEXT_LEVEL("new_next_level", new MultiLangEnumBridge("新增下级", "DimMemberOperateTypeEnum_2", "fi-bcm-common")),
    /**
     * The share variants NEW_SHARE, SHARE_EDIT, DELETE_SHARE and IMPORT_SHARE_NEW have keys of
     * their own, so shared members get log types apart from ordinary members.
     */
    NEW_SHARE("new_share", new MultiLangEnumBridge("新增共享成员", "DimMemberOperateTypeEnum_3", "fi-bcm-common")),
    /**
     * EDIT is the plain edit: passed as the type to the static methods, it adds nothing before the
     * property.
     */
    EDIT("edit", new MultiLangEnumBridge("编辑", "DimMemberOperateTypeEnum_4", "fi-bcm-common")),
    SHARE_EDIT("share_edit", new MultiLangEnumBridge("编辑共享成员", "DimMemberOperateTypeEnum_5", "fi-bcm-common")),
    DELETE("delete", new MultiLangEnumBridge("删除", "DimMemberOperateTypeEnum_6", "fi-bcm-common")),
    DELETE_SHARE("delete_share", new MultiLangEnumBridge("删除共享成员", "DimMemberOperateTypeEnum_7", "fi-bcm-common")),
    CUT("cut", new MultiLangEnumBridge("剪切", "DimMemberOperateTypeEnum_8", "fi-bcm-common")),
    PASTE("paste", new MultiLangEnumBridge("粘贴", "DimMemberOperateTypeEnum_9", "fi-bcm-common")),
    UP("up", new MultiLangEnumBridge("上移", "DimMemberOperateTypeEnum_10", "fi-bcm-common")),
    DOWN("down", new MultiLangEnumBridge("下移", "DimMemberOperateTypeEnum_11", "fi-bcm-common")),
    /**
     * A batch or import operation gets its key put in front of a property key. For example,
     * BATCH_UPDATE with EDIT_ALIAS's key gives the log type "batch_update_edit_alias".
     */
    BATCH_CREATE("batch_create", new MultiLangEnumBridge("批量新增", "DimMemberOperateTypeEnum_12", "fi-bcm-common")),
    BATCH_UPDATE("batch_update", new MultiLangEnumBridge("批量修改", "DimMemberOperateTypeEnum_13", "fi-bcm-common")),
    IMPORT_NEW("import_new", new MultiLangEnumBridge("引入新增", "DimMemberOperateTypeEnum_14", "fi-bcm-common")),
    IMPORT_SHARE_NEW("import_share_new", new MultiLangEnumBridge("引入新增共享成员", "DimMemberOperateTypeEnum_15", "fi-bcm-common")),
    IMPORT_EDIT("import_edit", new MultiLangEnumBridge("引入修改", "DimMemberOperateTypeEnum_16", "fi-bcm-common")),
    SYSTEM_IMPORT("system_import", new MultiLangEnumBridge("系统引入", "DimMemberOperateTypeEnum_17", "fi-bcm-common")),
    INTRODUCE_SYNCHRO("introduce_synchro", new MultiLangEnumBridge("引入同步", "DimMemberOperateTypeEnum_18", "fi-bcm-common")),
    /**
     * Its key has no edit_ start. Joined after BATCH_CREATE by getOperateTypeValue, it gives
     * "batch_create_belong_scheme".
     */
    BELONG_SCHEME("belong_scheme", new MultiLangEnumBridge("所属组织体系", "DimMemberOperateTypeEnum_19", "fi-bcm-common")),
    /**
     * From here on each key starts with "edit_". A key built from an operation and one of these
     * therefore holds the operation key, an underscore, then "edit_", as in
     * "import_edit_edit_name".
     */
    EDIT_NAME("edit_name", new MultiLangEnumBridge("名称", "DimMemberOperateTypeEnum_20", "fi-bcm-common")),
    EDIT_NAME_CHANGE("edit_name_change", new MultiLangEnumBridge("名称变更", "DimMemberOperateTypeEnum_21", "fi-bcm-common")),
    EDIT_STORAGE("edit_storage", new MultiLangEnumBridge("存储类型", "DimMemberOperateTypeEnum_22", "fi-bcm-common")),
    EDIT_DESCRIPTION("edit_description", new MultiLangEnumBridge("描述", "DimMemberOperateTypeEnum_23", "fi-bcm-common")),
    EDIT_CUSTOM_PROPERTY("edit_custom_property", new MultiLangEnumBridge("自定义属性", "DimMemberOperateTypeEnum_24", "fi-bcm-common")),
    EDIT_CUSTOM_PROVALUE("edit_custom_provalue", new MultiLangEnumBridge("自定义属性值", "DimMemberOperateTypeEnum_25", "fi-bcm-common")),
    EDIT_MEMBER_PERMISSION("edit_member_permission", new MultiLangEnumBridge("成员权限", "DimMemberOperateTypeEnum_26", "fi-bcm-common")),
    EDIT_ALIAS("edit_alias", new MultiLangEnumBridge("别名", "DimMemberOperateTypeEnum_27", "fi-bcm-common")),
    EDIT_AGG("edit_agg", new MultiLangEnumBridge("汇总方式", "DimMemberOperateTypeEnum_28", "fi-bcm-common")),
    EDIT_ACCOUNT_TYPE("edit_account_type", new MultiLangEnumBridge("科目类型", "DimMemberOperateTypeEnum_29", "fi-bcm-common")),
    EDIT_BORROWING("edit_borrowing", new MultiLangEnumBridge("借贷方向", "DimMemberOperateTypeEnum_30", "fi-bcm-common")),
    EDIT_DATA_TYPE("edit_data_type", new MultiLangEnumBridge("数据类型", "DimMemberOperateTypeEnum_31", "fi-bcm-common")),
    EDIT_EXCHANGE("edit_exchange", new MultiLangEnumBridge("折算方式", "DimMemberOperateTypeEnum_32", "fi-bcm-common")),
    EDIT_ENTRAYRATE("edit_entrayrate", new MultiLangEnumBridge("分录汇率", "DimMemberOperateTypeEnum_33", "fi-bcm-common")),
    EDIT_IF_MERGE_ACCOUNT("edit_if_merge_account", new MultiLangEnumBridge("是否合并科目", "DimMemberOperateTypeEnum_34", "fi-bcm-common")),
    EDIT_IF_OFFSET("edit_if_offset", new MultiLangEnumBridge("是否抵销", "DimMemberOperateTypeEnum_35", "fi-bcm-common")),
    EDIT_IF_LOSS_CARRY("edit_if_loss_carry", new MultiLangEnumBridge("是否损益结转", "DimMemberOperateTypeEnum_36", "fi-bcm-common")),
    EDIT_IF_CALCULATE("edit_if_calculate", new MultiLangEnumBridge("是否计算", "DimMemberOperateTypeEnum_37", "fi-bcm-common")),
    EDIT_BUSINESS_CHANGE("edit_business_change", new MultiLangEnumBridge("业务变动", "DimMemberOperateTypeEnum_38", "fi-bcm-common")),
    EDIT_AUTHCLASS("edit_authclass", new MultiLangEnumBridge("权限分类", "DimMemberOperateTypeEnum_39", "fi-bcm-common")),
    EDIT_SHIELDDIM("edit_shielddim", new MultiLangEnumBridge("屏蔽维度", "DimMemberOperateTypeEnum_40", "fi-bcm-common")),
    EDIT_DIM_GROUP_SETTING("edit_dim_group_setting", new MultiLangEnumBridge("维度组设置", "DimMemberOperateTypeEnum_41", "fi-bcm-common")),
    EDIT_ACCOUNT_SCALE("edit_account_scale", new MultiLangEnumBridge("科目精度", "DimMemberOperateTypeEnum_42", "fi-bcm-common")),
    EDIT_DATA_SOURCE("edit_data_source", new MultiLangEnumBridge("数据来源", "DimMemberOperateTypeEnum_43", "fi-bcm-common")),
    EDIT_DATA_COLLECT("edit_data_collect", new MultiLangEnumBridge("数据采集", "DimMemberOperateTypeEnum_44", "fi-bcm-common")),
    EDIT_ORGANIZATION_CODE("edit_organization_code", new MultiLangEnumBridge("组织编码", "DimMemberOperateTypeEnum_45", "fi-bcm-common")),
    EDIT_IF_MERGE_CHANGE("edit_if_merge_change", new MultiLangEnumBridge("是否合并变动", "DimMemberOperateTypeEnum_46", "fi-bcm-common")),
    EDIT_ASSO_DIM_MEMBER("edit_asso_dim_member", new MultiLangEnumBridge("关联维度成员", "DimMemberOperateTypeEnum_47", "fi-bcm-common")),
    EDIT_PERIOD_USEYEAR("edit_period_useyear", new MultiLangEnumBridge("期间适用年度", "DimMemberOperateTypeEnum_48", "fi-bcm-common")),
    EDIT_PERIOD_LASTPERIOD("edit_period_lastperiod", new MultiLangEnumBridge("上一期间", "DimMemberOperateTypeEnum_49", "fi-bcm-common")),
    EDIT_INTERNAL_CONTACT_ORGANIZATION("edit_internal_contact_organization", new MultiLangEnumBridge("内部往来组织", "DimMemberOperateTypeEnum_50", "fi-bcm-common")),
    EDIT_INDEPENDENT_CORPORATION("edit_independent_corporation", new MultiLangEnumBridge("独立法人", "DimMemberOperateTypeEnum_51", "fi-bcm-common")),
    EDIT_IF_YEARENDOFF("edit_if_yearendoff", new MultiLangEnumBridge("是否年末结转", "DimMemberOperateTypeEnum_52", "fi-bcm-common")),
    EDIT_HOLDING_ORGANIZATION("edit_holding_organization", new MultiLangEnumBridge("控股组织", "DimMemberOperateTypeEnum_53", "fi-bcm-common")),
    EDIT_EXTERNAL_CONTACT_ORGANIZATION("edit_external_contact_organization", new MultiLangEnumBridge("外部往来组织", "DimMemberOperateTypeEnum_54", "fi-bcm-common")),
    EDIT_EXCHANGE_RATE("edit_exchange_rate", new MultiLangEnumBridge("汇率", "DimMemberOperateTypeEnum_55", "fi-bcm-common")),
    EDIT_ENUM("edit_enum", new MultiLangEnumBridge("枚举", "DimMemberOperateTypeEnum_56", "fi-bcm-common")),
    EDIT_ENTITY_ACCOUNTTYPE("edit_entity_accounttype", new MultiLangEnumBridge("组织科目类型", "DimMemberOperateTypeEnum_57", "fi-bcm-common")),
    EDIT_END_DATE("edit_end_date", new MultiLangEnumBridge("结束日期", "DimMemberOperateTypeEnum_58", "fi-bcm-common")),
    EDIT_DATA_FROM("edit_data_from", new MultiLangEnumBridge("数据来源方式", "DimMemberOperateTypeEnum_59", "fi-bcm-common")),
    EDIT_CURRENCY_ACCURACY("edit_currency_accuracy", new MultiLangEnumBridge("币种精度", "DimMemberOperateTypeEnum_60", "fi-bcm-common")),
    EDIT_CHANGE_TYPE("edit_change_type", new MultiLangEnumBridge("变动类型", "DimMemberOperateTypeEnum_61", "fi-bcm-common")),
    EDIT_CHANGE_METHOD("edit_change_method", new MultiLangEnumBridge("折算方式", "DimMemberOperateTypeEnum_62", "fi-bcm-common")),
    EDIT_BEGIN_DATE("edit_begin_date", new MultiLangEnumBridge("开始日期", "DimMemberOperateTypeEnum_63", "fi-bcm-common")),
    EDIT_APPLICABLE_PERIOD("edit_applicable_period", new MultiLangEnumBridge("适用期间", "DimMemberOperateTypeEnum_64", "fi-bcm-common")),
    EDIT_APPLICABLE_CSLSCHEME("edit_applicable_cslscheme", new MultiLangEnumBridge("适用组织体系", "DimMemberOperateTypeEnum_65", "fi-bcm-common")),
    EDIT_CURRENCY_CHANGE("edit_currency_change", new MultiLangEnumBridge("币种变更", "DimMemberOperateTypeEnum_66", "fi-bcm-common")),
    /**
     * The list ends here. Keys are compared nowhere in this enum, so nothing in it checks that
     * they differ.
     */
    EDIT_CREDIT_CODE("edit_credit_code", new MultiLangEnumBridge("统一社会信用代码", "DimMemberOperateTypeEnum_67", "fi-bcm-common"));

    /**
     * The key written as the log's type. It is also the text getOperateTypeValue puts before a
     * property key.
     */
    private final String value;

    /**
     * Holds the bridge, not the text itself: getName asks the bridge for the text each time.
     */
    private final MultiLangEnumBridge bridge;

    DimMemberOperateTypeEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    /**
     * Returns the key alone. A property change made by a non-EDIT operation is logged under the
     * longer key from getOperateTypeValue instead.
     */
    public String getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * The log key of a property change made by an operation: the property's key for a plain
     * edit, else the operation's key joined to it.
     */
    public static String getOperateTypeValue(DimMemberOperateTypeEnum type, String propertyValue) {
        // Comparing with == is enough because each enum constant is a single instance. Null is
        // tested first, so it never reaches type.value.
        if (type == null || type == EDIT) {
            // Returned unchanged, so a null propertyValue gives null here.
            return propertyValue;
        }
        // Built by string concatenation: IMPORT_EDIT and "edit_name" give "import_edit_edit_name".
        // A null propertyValue becomes the text "null", as in "cut_null".
        return type.value + "_" + propertyValue;
    }

    /**
     * The log name of a property change made by an operation: the property's name for a plain
     * edit, else the operation's name joined to it.
     */
    public static String getOperateTypeName(DimMemberOperateTypeEnum type, String propertyName) {
        // Uses the same test as getOperateTypeValue, so a log line's key and name agree on whether
        // the operation is shown.
        if (type == null || type == EDIT) {
            return propertyName;
        }
        // Joined with a hyphen rather than the underscore used in keys: the operation's display
        // text, then "-", then the property name, such as BATCH_UPDATE's text, "-", and the alias
        // property's name.
        return type.getName() + "-" + propertyName;
    }
}
