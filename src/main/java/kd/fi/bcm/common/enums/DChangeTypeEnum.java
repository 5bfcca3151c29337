/*
 * Maps a scenario's stored dchangetype code to its input way and display name; valueof resolves
 * "1" to YTD and "2" to CurrentPeriods.
 */
package kd.fi.bcm.common.enums;

/**
 * How a scenario takes input of changes, with the code stored as its dchangetype: year to date,
 * or the current period's amount.
 */
public enum DChangeTypeEnum {

    YTD("1", new MultiLangEnumBridge("本年累计", "DChangeTypeEnum_0", "fi-bcm-common")),
    CurrentPeriods("2", new MultiLangEnumBridge("本期发生", "DChangeTypeEnum_1", "fi-bcm-common"));

    private final String index;

    private final MultiLangEnumBridge bridge;

    DChangeTypeEnum(String index, MultiLangEnumBridge bridge) {
        this.index = index;
        this.bridge = bridge;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The input way with this code, or null. */
    public static DChangeTypeEnum valueof(String index) {
        // Compares the code as exact text, so null or any code other than "1" and "2", such as
        // "3", returns null and callers get no input way.
        for (DChangeTypeEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }
}
