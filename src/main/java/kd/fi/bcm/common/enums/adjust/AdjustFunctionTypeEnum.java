/*
 * Maps each adjustment function to the code its layout settings are kept under.
 */
package kd.fi.bcm.common.enums.adjust;

/**
 * The function an adjustment belongs to (manual, common, business-rule, intercompany,
 * reconciliation, investment and investment-paper adjustments), with the code its layout
 * settings are kept under.
 */
public enum AdjustFunctionTypeEnum {

    FUNC_MANUAL("1"),
    FUNC_COMMON("2"),
    FUNC_RULE("3"),
    FUNC_INTR("4"),
    FUNC_CHECK("5"),
    FUNC_INV("6"),
    FUNC_INVPAPER("7");

    /**
     * The settings code, from "1" for FUNC_MANUAL to "7" for FUNC_INVPAPER; there is no lookup
     * from code back to function.
     */
    private final String type;

    AdjustFunctionTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
