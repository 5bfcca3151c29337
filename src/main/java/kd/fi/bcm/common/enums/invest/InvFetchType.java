/*
 * Names which ratio a dynamic shareholding formula fetches and pairs each with display text.
 * getDescByName looks that text up from the name written in a formula.
 */
package kd.fi.bcm.common.enums.invest;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Which ratio a dynamic shareholding formula fetches, by the name written in the formula.
 */
public enum InvFetchType {

    Direct(new MultiLangEnumBridge("直接持股比例", "InvFetchType_0", "fi-bcm-common")),
    Indirect(new MultiLangEnumBridge("间接持股比例", "InvFetchType_1", "fi-bcm-common")),
    Multi(new MultiLangEnumBridge("综合持股比例", "InvFetchType_2", "fi-bcm-common"));

    private final MultiLangEnumBridge bridge;

    InvFetchType(MultiLangEnumBridge bridge) {
        this.bridge = bridge;
    }

    /** The description of the ratio with this name, or the name itself when it is unknown. */
    public static String getDescByName(String name) {
        for (InvFetchType e : values()) {
            // Ignores case, so "multi" finds Multi. A null or unknown name, such as "Total", is
            // handed back unchanged.
            if (e.name().equalsIgnoreCase(name)) {
                return e.bridge.loadKDString();
            }
        }
        return name;
    }
}
