/*
 * Maps each trigger of an allocated rule to a string code, read through getCode; nothing here
 * turns a stored code back into a constant.
 */
package kd.fi.bcm.common.enums.rule;

/**
 * When an allocated business rule runs, with the code its allocation is kept under.
 */
public enum BizRuleExecMethodEnum {

    TEMP_OPEN("3"),
    TEMP_SAVE("4"),
    COLLECT_BEFORE("5"),
    EXEC_BUTTON("6"),
    CHECK_EXEC("7");

    private final String code;

    BizRuleExecMethodEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
