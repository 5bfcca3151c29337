/*
 * Plain data holder for one condition of a rule's logic configuration. It has no behaviour of its
 * own, and every field is read and written only through its getter and setter.
 */
package kd.fi.bcm.business.bizrule.logicconfig.expression;

import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.rule.CheckMethodEnum;

/**
 * 业务规则逻辑配置中的一个判断条件：维度、判断的属性（如 number）、比较方式与比较值；
 * 包含、不包含时比较值为逗号分隔的多个成员。
 */
public class BizRuleIfCondition {

    /**
     * dimension and method stay null until set, and no default is applied to either.
     */
    private SysDimensionEnum dimension;
    private String conditionNumber;
    private CheckMethodEnum method;
    /**
     * Both the single and the multi content numbers are kept as raw strings, and nothing in this
     * class splits or checks them.
     */
    private String conditionContentNumber;
    private String multiConditionContentNumber;
    /**
     * modelId is a primitive long, so a condition whose model was never set reports 0 rather than
     * null.
     */
    private long modelId;

    public SysDimensionEnum getDimension() {
        return dimension;
    }

    public void setDimension(SysDimensionEnum dimension) {
        this.dimension = dimension;
    }

    public String getConditionNumber() {
        return conditionNumber;
    }

    public void setConditionNumber(String conditionNumber) {
        this.conditionNumber = conditionNumber;
    }

    public CheckMethodEnum getMethod() {
        return method;
    }

    public void setMethod(CheckMethodEnum method) {
        this.method = method;
    }

    public String getConditionContentNumber() {
        return conditionContentNumber;
    }

    public void setConditionContentNumber(String conditionContentNumber) {
        this.conditionContentNumber = conditionContentNumber;
    }

    public String getMultiConditionContentNumber() {
        return multiConditionContentNumber;
    }

    public void setMultiConditionContentNumber(String multiConditionContentNumber) {
        this.multiConditionContentNumber = multiConditionContentNumber;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }
}
