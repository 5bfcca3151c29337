/*
 * Registry of the entity types that can be snapshotted. Each constant pairs an entity number with
 * a localized display name and the handler class that builds its snapshot. Members and custom
 * attributes have their own handler subclasses, and the other five constants use the base handler.
 * Lookup by number is a linear scan of all constants.
 */
package kd.fi.bcm.business.erp.dis;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum DisSnapshotHandlerEnum {

    DIMENSION("bcm_dimension", new MultiLangEnumBridge("维度", "DisSnapshotHandlerEnum_1", "fi-bcm-business"), AbstractSnapshotDataHandler.class),
    MEMBER("bcm_member", new MultiLangEnumBridge("维度成员", "DisSnapshotHandlerEnum_2", "fi-bcm-business"), MemberSnapshotDataHandler.class),
    REPORT_TEMPLATE("bcm_report_template", new MultiLangEnumBridge("报表模板", "DisSnapshotHandlerEnum_3", "fi-bcm-business"),AbstractSnapshotDataHandler.class),
    CUSTOM_ATTRIBUTES("bcm_custom_property", new MultiLangEnumBridge("自定义属性", "DisSnapshotHandlerEnum_4", "fi-bcm-business"), CustomPropertySnapshotDataHandler.class),
    CHK_SETTING("bcm_chk_setting", new MultiLangEnumBridge("勾稽设置", "DisSnapshotHandlerEnum_5", "fi-bcm-business"), AbstractSnapshotDataHandler.class),
    CHECK_TEMPLATE("bcm_check_template", new MultiLangEnumBridge("对账模板", "DisSnapshotHandlerEnum_6", "fi-bcm-business"), AbstractSnapshotDataHandler.class),
    BIZ_RULE("bcm_biz_rule", new MultiLangEnumBridge("业务规则", "DisSnapshotHandlerEnum_7", "fi-bcm-business"),AbstractSnapshotDataHandler.class),
    ;

    private final String number;
    private final MultiLangEnumBridge name;
    private final Class<? extends AbstractSnapshotDataHandler> createSnapshotHandler;

    DisSnapshotHandlerEnum(String number, MultiLangEnumBridge name, Class<? extends AbstractSnapshotDataHandler> createSnapshotHandler) {
        this.number = number;
        this.name = name;
        this.createSnapshotHandler = createSnapshotHandler;
    }

    public String getNumber() {
        return number;
    }

    /**
     * The display name is resolved through the multilingual bridge on every call.
     */
    public String getName() {
        return name.loadKDString();
    }

    /**
     * Case-insensitive linear scan. An unknown or null number returns null, so callers must check
     * the result before use.
     */
    public static DisSnapshotHandlerEnum getDisSnapshotHandlerEnumByNumber(String number) {
        for (DisSnapshotHandlerEnum e : DisSnapshotHandlerEnum.values()) {
            if (e.number.equalsIgnoreCase(number)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Returns the handler class rather than an instance, so building the handler is left to the
     * caller.
     */
    public Class<? extends AbstractSnapshotDataHandler> getCreateSnapshotHandler() {
        return createSnapshotHandler;
    }
}
