/*
 * Lists the views of the ERP mapping page, each tied to the strategy number of its to-do rows and
 * to a localized name that is resolved on each getName call. There is no lookup by strategy
 * number, so a caller that starts from a row's number has to scan values() itself.
 */
package kd.fi.bcm.common.enums.twotier;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * The views of the ERP mapping page, by the strategy number their to-do rows carry (the number of
 * the matching distribution snapshot).
 */
public enum BcmERPMappingViewEnum {

    DIMENSION("bcm_dimension", new MultiLangEnumBridge("维度", "BcmERPMappingViewEnum_0", "fi-bcm-common")),
    MEMBER("bcm_member", new MultiLangEnumBridge("维度成员", "BcmERPMappingViewEnum_1", "fi-bcm-common")),
    DIM_PROPERTY("bcm_custom_property", new MultiLangEnumBridge("自定义属性", "BcmERPMappingViewEnum_2", "fi-bcm-common")),
    REPORT_TEMPLATE("bcm_report_template", new MultiLangEnumBridge("报表模板", "BcmERPMappingViewEnum_3", "fi-bcm-common")),
    CHK_SETTING("bcm_chk_setting", new MultiLangEnumBridge("勾稽设置", "BcmERPMappingViewEnum_4", "fi-bcm-common")),
    CHECK_TEMPLATE("bcm_check_template", new MultiLangEnumBridge("对账模板", "BcmERPMappingViewEnum_5", "fi-bcm-common")),
    BIZ_RULE("bcm_biz_rule", new MultiLangEnumBridge("业务规则", "BcmERPMappingViewEnum_6", "fi-bcm-common"));

    /**
     * The numbers are unique among the constants, so each one identifies a single view. They are
     * not ERPModuleEnum entity numbers: MEMBER uses bcm_member, while DIM_MEMBER's data sits in
     * bcm_userdefinedmembertree.
     */
    private final String strategyNumber;

    private final MultiLangEnumBridge bridge;

    BcmERPMappingViewEnum(String strategyNumber, MultiLangEnumBridge bridge) {
        this.strategyNumber = strategyNumber;
        this.bridge = bridge;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getStrategyNumber() {
        return strategyNumber;
    }
}
