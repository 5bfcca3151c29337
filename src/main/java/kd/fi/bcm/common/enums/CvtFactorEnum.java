/*
 * Resolves the factor names written in a translation formula to constants with a display name;
 * lookup is by the constant's Java name, so renaming a constant changes which formula text it
 * matches.
 */
package kd.fi.bcm.common.enums;

/**
 * The factors a user-defined translation formula can use, by their English name as written in
 * the formula.
 */
public enum CvtFactorEnum {

    CurrInputCvtAmount(new MultiLangEnumBridge("本期录入折算金额", "CvtFactorEnum_0", "fi-bcm-common")),
    CurYearAvgRate(new MultiLangEnumBridge("本年平均汇率", "CvtFactorEnum_1", "fi-bcm-common"));

    private final MultiLangEnumBridge bridge;

    CvtFactorEnum(MultiLangEnumBridge bridge) {
        this.bridge = bridge;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The factor with this English name, or null. */
    public static CvtFactorEnum getCvtFactorEnumByName(String englishName) {
        // Matches name() exactly and with letter case kept, so "curyearavgrate" and null both
        // return null.
        for (CvtFactorEnum e : values()) {
            if (e.name().equals(englishName)) {
                return e;
            }
        }
        return null;
    }
}
