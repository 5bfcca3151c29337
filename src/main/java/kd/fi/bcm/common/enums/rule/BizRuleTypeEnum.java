/*
 * Declares only the CONFIG kind; its code is read through getType and compared with the stored
 * type field.
 */
package kd.fi.bcm.common.enums.rule;

/**
 * The kind of a business rule, with the code stored in its type field. CONFIG rules are built
 * from settings rather than written as scripts.
 */
public enum BizRuleTypeEnum {

    CONFIG("2");

    private final String type;

    BizRuleTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
