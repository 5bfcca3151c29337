/*
 * Describes each shareholding ratio kind by three things: the type stored in a ratio's
 * invrelatype, the code a rule script uses, and display text. Types run from "1" to "25" in
 * declaration order. The five computed kinds take "1" to "5" and the user-defined UD1 to UD20 take
 * "6" to "25", so UDn has type n+5. Lookups go by type: findEnumByType returns null for an unknown
 * type, while valueof throws instead.
 */
package kd.fi.bcm.common.enums.invest;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * The kinds of shareholding ratio between two organisations, with the type stored as a ratio's
 * invrelatype and the code a rule script names it by: the five computed kinds, and the
 * user-defined ones.
 */
public enum InvRelaTypeEnum {

    /**
     * Types are strings compared with equals, so "01" or " 1" does not find DirectRelaType.
     */
    DirectRelaType("1", "D", new MultiLangEnumBridge("直接持股比例", "InvRelaTypeEnum_0", "fi-bcm-common")),
    INDirectRelaType("2", "A", new MultiLangEnumBridge("间接持股比例", "InvRelaTypeEnum_1", "fi-bcm-common")),
    MultiRelaType("3", "M", new MultiLangEnumBridge("综合持股比例", "InvRelaTypeEnum_2", "fi-bcm-common")),
    /**
     * Type "4" carries code DLU and type "5" carries code SLU.
     */
    MinRelaType("4", "DLU", new MultiLangEnumBridge("少数股东比例", "InvRelaTypeEnum_3", "fi-bcm-common")),
    SameLevelRelaType("5", "SLU", new MultiLangEnumBridge("同级持股比例", "InvRelaTypeEnum_4", "fi-bcm-common")),
    /**
     * Custom kinds follow one pattern: CustomRelaTypeN has type N+5 and code UDN, so
     * CustomRelaType12 is "17" and UD12. Lookups return the first entry whose type matches, so a
     * new kind needs a type no other entry has.
     */
    CustomRelaType1("6", "UD1", new MultiLangEnumBridge("自定义比例1", "InvRelaTypeEnum_5", "fi-bcm-common")),
    CustomRelaType2("7", "UD2", new MultiLangEnumBridge("自定义比例2", "InvRelaTypeEnum_6", "fi-bcm-common")),
    CustomRelaType3("8", "UD3", new MultiLangEnumBridge("自定义比例3", "InvRelaTypeEnum_7", "fi-bcm-common")),
    CustomRelaType4("9", "UD4", new MultiLangEnumBridge("自定义比例4", "InvRelaTypeEnum_8", "fi-bcm-common")),
    CustomRelaType5("10", "UD5", new MultiLangEnumBridge("自定义比例5", "InvRelaTypeEnum_9", "fi-bcm-common")),
    CustomRelaType6("11", "UD6", new MultiLangEnumBridge("自定义比例6", "InvRelaTypeEnum_10", "fi-bcm-common")),
    CustomRelaType7("12", "UD7", new MultiLangEnumBridge("自定义比例7", "InvRelaTypeEnum_11", "fi-bcm-common")),
    CustomRelaType8("13", "UD8", new MultiLangEnumBridge("自定义比例8", "InvRelaTypeEnum_12", "fi-bcm-common")),
    CustomRelaType9("14", "UD9", new MultiLangEnumBridge("自定义比例9", "InvRelaTypeEnum_13", "fi-bcm-common")),
    CustomRelaType10("15", "UD10", new MultiLangEnumBridge("自定义比例10", "InvRelaTypeEnum_14", "fi-bcm-common")),
    CustomRelaType11("16", "UD11", new MultiLangEnumBridge("自定义比例11", "InvRelaTypeEnum_15", "fi-bcm-common")),
    CustomRelaType12("17", "UD12", new MultiLangEnumBridge("自定义比例12", "InvRelaTypeEnum_16", "fi-bcm-common")),
    CustomRelaType13("18", "UD13", new MultiLangEnumBridge("自定义比例13", "InvRelaTypeEnum_17", "fi-bcm-common")),
    CustomRelaType14("19", "UD14", new MultiLangEnumBridge("自定义比例14", "InvRelaTypeEnum_18", "fi-bcm-common")),
    CustomRelaType15("20", "UD15", new MultiLangEnumBridge("自定义比例15", "InvRelaTypeEnum_19", "fi-bcm-common")),
    CustomRelaType16("21", "UD16", new MultiLangEnumBridge("自定义比例16", "InvRelaTypeEnum_20", "fi-bcm-common")),
    CustomRelaType17("22", "UD17", new MultiLangEnumBridge("自定义比例17", "InvRelaTypeEnum_21", "fi-bcm-common")),
    CustomRelaType18("23", "UD18", new MultiLangEnumBridge("自定义比例18", "InvRelaTypeEnum_22", "fi-bcm-common")),
    CustomRelaType19("24", "UD19", new MultiLangEnumBridge("自定义比例19", "InvRelaTypeEnum_23", "fi-bcm-common")),
    CustomRelaType20("25", "UD20", new MultiLangEnumBridge("自定义比例20", "InvRelaTypeEnum_24", "fi-bcm-common"));

    private final String type;

    private final String code;

    private final MultiLangEnumBridge bridge;

    InvRelaTypeEnum(String type, String code, MultiLangEnumBridge bridge) {
        this.type = type;
        this.code = code;
        this.bridge = bridge;
    }

    public String getType() {
        return type;
    }

    /** The code a rule script names the kind by (D, A, M, SLU, DLU, UD1..UD20). */
    public String getCode() {
        return code;
    }

    public String getDesc() {
        return bridge.loadKDString();
    }

    /** The kind with this code, or null. */
    public static InvRelaTypeEnum findEnumByType(String type) {
        for (InvRelaTypeEnum e : values()) {
            // Matches on type, so "6" gives CustomRelaType1. A code such as "UD1" matches nothing
            // and gives null, and so does null, because equals is called on the entry's type.
            if (e.type.equals(type)) {
                return e;
            }
        }
        return null;
    }

    /** The kind with this code; an unknown code is an error. */
    public static InvRelaTypeEnum valueof(String type) {
        // Differs from the built-in valueOf(String) only in letter case. valueOf takes a constant
        // name such as "DirectRelaType", while this method takes a type such as "1".
        InvRelaTypeEnum e = findEnumByType(type);
        if (e == null) {
            // Thrown for null as well: valueof(null) fails with "unknown relation type: null".
            throw new IllegalArgumentException("unknown relation type: " + type);
        }
        return e;
    }
}
