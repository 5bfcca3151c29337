/*
 * Resolves a preset dimension from its number or its short number and maps one to the other.
 * getShortNumberByNumber and include both build on getDimTypesEnumByNumber, so the number lookup
 * decides what counts as preset. Every match is exact with letter case kept, and null or unknown
 * input gives null or false.
 */
package kd.fi.bcm.common.enums;

/**
 * The preset dimensions of a model: number (as stored in the dimension table and the cube), short
 * number (as used in member strings and formulas) and display name.
 */
public enum DimTypesEnum {

    ENTITY("Entity", "E", new MultiLangEnumBridge("组织", "DimTypesEnum_0", "fi-bcm-common")),
    ACCOUNT("Account", "A", new MultiLangEnumBridge("科目", "DimTypesEnum_1", "fi-bcm-common")),
    SCENARIO("Scenario", "S", new MultiLangEnumBridge("情景", "DimTypesEnum_2", "fi-bcm-common")),
    YEAR("Year", "FY", new MultiLangEnumBridge("财年", "DimTypesEnum_3", "fi-bcm-common")),
    PERIOD("Period", "P", new MultiLangEnumBridge("期间", "DimTypesEnum_4", "fi-bcm-common")),
    PROCESS("Process", "BP", new MultiLangEnumBridge("过程", "DimTypesEnum_5", "fi-bcm-common")),
    CURRENCY("Currency", "C", new MultiLangEnumBridge("币种", "DimTypesEnum_6", "fi-bcm-common")),
    AUDITTRIAL("AuditTrail", "AT", new MultiLangEnumBridge("审计线索", "DimTypesEnum_7", "fi-bcm-common")),
    CHANGETYPE("ChangeType", "CT", new MultiLangEnumBridge("变动类型", "DimTypesEnum_8", "fi-bcm-common")),
    INTERCOMPANY("InternalCompany", "IC", new MultiLangEnumBridge("往来组织", "DimTypesEnum_9", "fi-bcm-common")),
    MULTIGAAP("MultiGAAP", "MG", new MultiLangEnumBridge("多准则", "DimTypesEnum_10", "fi-bcm-common")),
    DATASORT("DataSort", "DS", new MultiLangEnumBridge("数据分类", "DimTypesEnum_11", "fi-bcm-common")),
    MYCOMPANY("MyCompany", "MC", new MultiLangEnumBridge("我方组织", "DimTypesEnum_12", "fi-bcm-common")),
    /**
     * VERSION and DATATYPE have no constant in DimEntityNumEnum, so getEntieyNumByNumber maps
     * their numbers to bcm_userdefinedmembertree.
     */
    VERSION("Version", "V", new MultiLangEnumBridge("版本", "DimTypesEnum_13", "fi-bcm-common")),
    DATATYPE("DataType", "DT", new MultiLangEnumBridge("数据类型", "DimTypesEnum_14", "fi-bcm-common"));

    private final String number;

    private final String shortNumber;

    private final MultiLangEnumBridge bridge;

    DimTypesEnum(String number, String shortNumber, MultiLangEnumBridge bridge) {
        this.number = number;
        this.shortNumber = shortNumber;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The dimension with this number, or null. */
    public static DimTypesEnum getDimTypesEnumByNumber(String number) {
        // Example: "Account" returns ACCOUNT, but "account" returns null because the match keeps
        // letter case.
        for (DimTypesEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }

    /** The dimension with this short number, or null. */
    public static DimTypesEnum getDimTypesEnumByShowNumber(String shortNumber) {
        // Short numbers differ across the constants, so at most one matches; "FY" gives YEAR,
        // while "Y" gives null.
        for (DimTypesEnum e : values()) {
            if (e.shortNumber.equals(shortNumber)) {
                return e;
            }
        }
        return null;
    }

    /** The short number of the dimension with this number, or null when it is not a preset one. */
    public static String getShortNumberByNumber(String number) {
        // Example: "Period" yields "P" and "Version" yields "V"; a user-defined dimension's number
        // yields null.
        DimTypesEnum e = getDimTypesEnumByNumber(number);
        return e == null ? null : e.shortNumber;
    }

    /** Whether the number is that of a preset dimension. */
    public static boolean include(String number) {
        // Example: include("DataType") is true and include("datatype") is false.
        return getDimTypesEnumByNumber(number) != null;
    }
}
