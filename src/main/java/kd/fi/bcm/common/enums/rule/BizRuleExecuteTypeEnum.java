/*
 * Pairs each rule execution scope with three views of it: the stored code, a short English number
 * for display, and a localized description. The codes run from "0" for ALL to "8" for INT_ONLY,
 * one per constant. The class has no lookup by code, so callers that start from a stored value
 * have to match it against getCode themselves.
 */
package kd.fi.bcm.common.enums.rule;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Which work a business rule runs in: the code stored in the rule's executetype field, the number
 * shown for it and its description.
 */
public enum BizRuleExecuteTypeEnum {

    ALL("0", "All", new MultiLangEnumBridge("全部", "BizRuleExecuteTypeEnum_0", "fi-bcm-common")),
    RPT_ONLY("1", "Rpt", new MultiLangEnumBridge("仅报表", "BizRuleExecuteTypeEnum_1", "fi-bcm-common")),
    ADJEJE_ONLY("2", "AdjEje", new MultiLangEnumBridge("仅调整抵销", "BizRuleExecuteTypeEnum_2", "fi-bcm-common")),
    EQUITY_ONLY("3", "Equity", new MultiLangEnumBridge("仅权益", "BizRuleExecuteTypeEnum_3", "fi-bcm-common")),
    INTR_ONLY("4", "Intr", new MultiLangEnumBridge("仅内部交易", "BizRuleExecuteTypeEnum_4", "fi-bcm-common")),
    INVEST_ONLY("5", "Invest", new MultiLangEnumBridge("仅投资", "BizRuleExecuteTypeEnum_5", "fi-bcm-common")),
    CHECKTMPL_ONLY("6", "CheckTmpl", new MultiLangEnumBridge("仅对账模板", "BizRuleExecuteTypeEnum_6", "fi-bcm-common")),
    EXTCONV_ONLY("7", "ExtConv", new MultiLangEnumBridge("仅拓展折算", "BizRuleExecuteTypeEnum_7", "fi-bcm-common")),
    INT_ONLY("8", "Int", new MultiLangEnumBridge("仅集成", "BizRuleExecuteTypeEnum_8", "fi-bcm-common"));

    private final String code;

    private final String showNumber;

    private final MultiLangEnumBridge bridge;

    BizRuleExecuteTypeEnum(String code, String showNumber, MultiLangEnumBridge bridge) {
        this.code = code;
        this.showNumber = showNumber;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    public String getShowNumber() {
        return showNumber;
    }

    /**
     * The text is resolved through MultiLangEnumBridge.loadKDString on every call; the enum caches
     * nothing.
     */
    public String getDescription() {
        return bridge.loadKDString();
    }
}
