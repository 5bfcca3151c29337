/*
 * Lists the translation factors offered to a formula editor, each with a number used for lookup
 * and a display name; getCurrentUsage returns every constant, so a newly added constant is offered
 * too.
 */
package kd.fi.bcm.common.enums;

import java.util.Arrays;
import java.util.List;

/**
 * The translation factors offered when a formula is edited, by their number.
 */
public enum CvtFactorEnum4Edit {

    CurrInputCvtAmount("CurrInputCvtAmount", new MultiLangEnumBridge("本期录入折算金额", "CvtFactorEnum4Edit_0", "fi-bcm-common"));

    private final String number;

    private final MultiLangEnumBridge bridge;

    CvtFactorEnum4Edit(String number, MultiLangEnumBridge bridge) {
        this.number = number;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The factor with this number, or null. */
    public static CvtFactorEnum4Edit getCvtFactorEnum4EditByNumber(String number) {
        for (CvtFactorEnum4Edit e : values()) {
            // Exact match on the number with letter case kept; a null input returns null because
            // equals is called on the stored number.
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }

    /** The factors in use. */
    public static List<CvtFactorEnum4Edit> getCurrentUsage() {
        // A fixed-size list over a fresh values() array; adding or removing elements throws
        // UnsupportedOperationException.
        return Arrays.asList(values());
    }
}
