/*
 * Maps a stored currency scale code to its precision constant and display name. value(...) scans
 * the constants in declaration order, from "-4" up to "15", and matches the code exactly as text.
 */
package kd.fi.bcm.common.enums;

/**
 * The precision an amount in a currency is shown with, by the scale stored for the currency:
 * a positive scale keeps that many decimal places, zero or less rounds to a power of ten
 * (-3 to thousands).
 */
public enum CurrencyScaleEnum {

    TENTHOUSAND("-4", new MultiLangEnumBridge("万", "CurrencyScaleEnum_0", "fi-bcm-common")),
    THOUSAND("-3", new MultiLangEnumBridge("千", "CurrencyScaleEnum_1", "fi-bcm-common")),
    HUNDRED("-2", new MultiLangEnumBridge("百", "CurrencyScaleEnum_2", "fi-bcm-common")),
    TEN("-1", new MultiLangEnumBridge("十", "CurrencyScaleEnum_3", "fi-bcm-common")),
    ONE("0", new MultiLangEnumBridge("个位", "CurrencyScaleEnum_4", "fi-bcm-common")),
    ONESCALE("1", new MultiLangEnumBridge("1位小数", "CurrencyScaleEnum_5", "fi-bcm-common")),
    TWOSCALE("2", new MultiLangEnumBridge("2位小数", "CurrencyScaleEnum_6", "fi-bcm-common")),
    THIRDSCALE("3", new MultiLangEnumBridge("3位小数", "CurrencyScaleEnum_7", "fi-bcm-common")),
    FOURSCALE("4", new MultiLangEnumBridge("4位小数", "CurrencyScaleEnum_8", "fi-bcm-common")),
    FIVESCALE("5", new MultiLangEnumBridge("5位小数", "CurrencyScaleEnum_9", "fi-bcm-common")),
    SIXSCALE("6", new MultiLangEnumBridge("6位小数", "CurrencyScaleEnum_10", "fi-bcm-common")),
    SEVENSCALE("7", new MultiLangEnumBridge("7位小数", "CurrencyScaleEnum_11", "fi-bcm-common")),
    EIGHTSCALE("8", new MultiLangEnumBridge("8位小数", "CurrencyScaleEnum_12", "fi-bcm-common")),
    NINESCALE("9", new MultiLangEnumBridge("9位小数", "CurrencyScaleEnum_13", "fi-bcm-common")),
    TENSCALE("10", new MultiLangEnumBridge("10位小数", "CurrencyScaleEnum_14", "fi-bcm-common")),
    ELEVENSCALE("11", new MultiLangEnumBridge("11位小数", "CurrencyScaleEnum_15", "fi-bcm-common")),
    TWELVESCALE("12", new MultiLangEnumBridge("12位小数", "CurrencyScaleEnum_16", "fi-bcm-common")),
    THIRTYSCALE("13", new MultiLangEnumBridge("13位小数", "CurrencyScaleEnum_17", "fi-bcm-common")),
    FOURTYSCALE("14", new MultiLangEnumBridge("14位小数", "CurrencyScaleEnum_18", "fi-bcm-common")),
    FIFTYSCALE("15", new MultiLangEnumBridge("15位小数", "CurrencyScaleEnum_19", "fi-bcm-common"));

    /**
     * The stored scale as text, compared exactly, so "03" or " 3" match nothing; only the codes
     * "-4" through "15" are known.
     */
    public final String value;

    /**
     * getName asks this bridge for the display name on every call and keeps no copy of it.
     */
    private final MultiLangEnumBridge bridge;

    CurrencyScaleEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The precision with this stored scale, or null. */
    public static CurrencyScaleEnum value(String value) {
        for (CurrencyScaleEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
