/*
 * Maps the preset scenario numbers to constants that decide how periods are counted, and falls
 * back to Actual for any other scenario.
 */
package kd.fi.bcm.common.enums;

/**
 * The preset scenario members that set how periods are counted: actual and monthly reports by
 * month, budgets by year. Any other scenario counts as actual.
 */
public enum ScenarioMemberEnum {

    Actual("Actual"),
    MRpt("MRpt"),
    Budget("Budget");

    private final String number;

    ScenarioMemberEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /** The preset scenario with this number; Actual for any other scenario. */
    public static ScenarioMemberEnum getMemberByNumber(String number) {
        // Matching is exact; "Budget" gives Budget.
        for (ScenarioMemberEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        // Any number not listed, null included, resolves to Actual rather than null, so callers
        // never need a null check here.
        return Actual;
    }
}
