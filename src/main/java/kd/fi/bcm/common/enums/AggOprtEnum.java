/*
 * Each operator carries its stored code twice, as sign and as name, and a lookup by either field
 * scans the constants in declaration order. Because SKIP and NONE share code 0, a lookup of 0
 * always returns SKIP.
 */
package kd.fi.bcm.common.enums;

/**
 * How a member adds into its parent, with the code stored in its aggoprt field. The code is also
 * the factor given to the cube.
 */
public enum AggOprtEnum {

    ADD("1", new MultiLangEnumBridge("加", "AggOprtEnum_0", "fi-bcm-common")),
    SUBSTRACT("-1", new MultiLangEnumBridge("减", "AggOprtEnum_1", "fi-bcm-common")),
    SKIP("0", new MultiLangEnumBridge("忽略", "AggOprtEnum_2", "fi-bcm-common")),
    NONE("0", new MultiLangEnumBridge("无", "AggOprtEnum_3", "fi-bcm-common"));

    /** The stored code. */
    public final String sign;

    /** The stored code, as members read from the cache carry it. */
    public final String name;

    private final MultiLangEnumBridge bridge;

    AggOprtEnum(String sign, MultiLangEnumBridge bridge) {
        this.sign = sign;
        // name is set to the same code as sign, so both lookups accept the same codes.
        this.name = sign;
        this.bridge = bridge;
    }

    public String getSign() {
        return sign;
    }

    public int getIntSign() {
        // Gives 1 for ADD, -1 for SUBSTRACT, and 0 for SKIP and NONE.
        return Integer.parseInt(sign);
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The operator with this stored code, or null. */
    public static AggOprtEnum getAggOprtEnumBySign(String sign) {
        for (AggOprtEnum e : values()) {
            if (e.sign.equals(sign)) {
                return e;
            }
        }
        return null;
    }

    /** The operator with this code as a cached member carries it; an unknown code is an error. */
    public static AggOprtEnum getAggOprtEnumByname(String name) {
        AggOprtEnum e = getAggOprtEnumBynameNoThrow(name);
        // Unlike the NoThrow variant, an unknown or null code is an error here rather than a null
        // result.
        if (e == null) {
            throw new IllegalArgumentException("unknown aggregation operator: " + name);
        }
        return e;
    }

    /** The operator with this code as a cached member carries it, or null. */
    public static AggOprtEnum getAggOprtEnumBynameNoThrow(String name) {
        for (AggOprtEnum e : values()) {
            // The first match wins, and e.name is never null, so a null argument gives null.
            if (e.name.equals(name)) {
                return e;
            }
        }
        return null;
    }
}
