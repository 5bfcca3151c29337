/*
 * Pairs each last-period source with its stored number and localised name. getEnumByValue maps
 * stored text back to a constant.
 */
package kd.fi.bcm.common.enums.dimension;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Where a change type member takes its amount from in the last period, with the number stored in
 * its datafrom field.
 */
public enum DataFromEnum {

    /**
     * NULL is an ordinary constant with number 0, meaning no source. It is distinct from the null
     * that getEnumByValue returns for unknown text.
     */
    NULL(0, new MultiLangEnumBridge("无", "DataFromEnum_0", "fi-bcm-common")),
    LSP_YTD(1, new MultiLangEnumBridge("上期本年累计", "DataFromEnum_1", "fi-bcm-common")),
    LSP_CURRENTPERIOD(2, new MultiLangEnumBridge("上期本期发生", "DataFromEnum_2", "fi-bcm-common")),
    LSP_ENDBALANCE(3, new MultiLangEnumBridge("上期期末余额", "DataFromEnum_3", "fi-bcm-common"));

    private final int value;

    private final MultiLangEnumBridge bridge;

    DataFromEnum(int value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The source with this number (as stored text), or null. */
    public static DataFromEnum getEnumByValue(String value) {
        for (DataFromEnum e : values()) {
            // Each number is turned into text before comparing, so "2" finds LSP_CURRENTPERIOD.
            // "02", " 2" or null find nothing.
            if (String.valueOf(e.value).equals(value)) {
                return e;
            }
        }
        return null;
    }
}
