/*
 * Holds fixed lookup values for business rules: the execute types that belong to object-mounted
 * rules and the edit form for each logic type.
 */
package kd.fi.bcm.common.bizrule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;

/**
 * Values of business rules.
 */
public class BizRuleConstant {

    /** The execute types of rules mounted on business objects rather than on processes. */
    public static final List<BizRuleExecuteTypeEnum> EXECUTE_TYPES = Collections.unmodifiableList(Arrays.asList(
            BizRuleExecuteTypeEnum.EQUITY_ONLY, BizRuleExecuteTypeEnum.INTR_ONLY, BizRuleExecuteTypeEnum.INVEST_ONLY,
            BizRuleExecuteTypeEnum.CHECKTMPL_ONLY, BizRuleExecuteTypeEnum.EXTCONV_ONLY, BizRuleExecuteTypeEnum.INT_ONLY));

    /** The form that edits a rule's logic, by logic type. */
    public static final Map<String, Object> LOGIC_FORM_MAP = Collections.singletonMap("logicalcal", "bcm_bizrulelogicalcal");

    /**
     * Not instantiable; both values are wrapped unmodifiable, so adding to the list or map throws
     * UnsupportedOperationException, and a logic type without an entry maps to null.
     */
    private BizRuleConstant() {
    }
}
