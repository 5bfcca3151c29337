/*
 * Maps year scopes to the code stored as the year scope and a localised name, with a lookup from
 * code to scope.
 */
package kd.fi.bcm.common.enums;

/**
 * Which years a setting applies to, relative to its effective year, with the code stored as its
 * year scope.
 */
public enum YearScopeEnum {

    /**
     * The codes skip "1", so getEnumByType("1") returns null, and the resource keys are numbered
     * apart from the codes.
     */
    ALLYEAR("0", new MultiLangEnumBridge("所有年度", "YearScopeEnum_0", "fi-bcm-common")),
    CUSTOMYEAR("2", new MultiLangEnumBridge("自定义年", "YearScopeEnum_3", "fi-bcm-common")),
    BEFOREYEAR("3", new MultiLangEnumBridge("之前年度", "YearScopeEnum_1", "fi-bcm-common")),
    AFTERYEAR("4", new MultiLangEnumBridge("之后年度", "YearScopeEnum_2", "fi-bcm-common"));

    private final String type;

    private final MultiLangEnumBridge bridge;

    YearScopeEnum(String type, MultiLangEnumBridge bridge) {
        this.type = type;
        this.bridge = bridge;
    }

    /**
     * Loads the name in the current language on each call.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    /** The scope with this code, or null. */
    public static YearScopeEnum getEnumByType(String type) {
        // Matches by string equality, so null or an unknown code returns null; "4" gives
        // AFTERYEAR.
        for (YearScopeEnum e : values()) {
            if (e.type.equals(type)) {
                return e;
            }
        }
        return null;
    }
}
