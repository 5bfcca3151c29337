/*
 * Translates in both directions between a preset dimension's number and the entity holding its
 * members, and tells which member entities take part in merging. The lookups scan the constants in
 * order with exact text matches, except getNumberByLowercaseNumber, which ignores letter case.
 */
package kd.fi.bcm.common.enums;

/**
 * The preset dimensions with the entity (form) that holds their members. Any other dimension
 * keeps its members in bcm_userdefinedmembertree.
 */
public enum DimEntityNumEnum {

    ENTITY("Entity", "bcm_entitymembertree"),
    ACCOUNT("Account", "bcm_accountmembertree"),
    YEAR("Year", "bcm_fymembertree"),
    PERIOD("Period", "bcm_periodmembertree"),
    SCENARIO("Scenario", "bcm_scenemembertree"),
    PROCESS("Process", "bcm_processmembertree"),
    CURRENCY("Currency", "bcm_currencymembertree"),
    AUDITTRIAL("AuditTrail", "bcm_audittrialmembertree"),
    CHANGETYPE("ChangeType", "bcm_changetypemembertree"),
    INTERCOMPANY("InternalCompany", "bcm_icmembertree"),
    MULTIGAAP("MultiGAAP", "bcm_rulemembertree"),
    DATASORT("DataSort", "bcm_datasortmembertree"),
    MYCOMPANY("MyCompany", "bcm_mycompanymembertree"),
    EXTENDS("Extends", "bcm_structofextend");

    /**
     * The fallback entity of getEntieyNumByNumber, which isMergeDim also counts as a merge entity.
     */
    private static final String USERDEFINED_ENTITY = "bcm_userdefinedmembertree";

    private final String number;

    private final String entityNum;

    DimEntityNumEnum(String number, String entityNum) {
        this.number = number;
        this.entityNum = entityNum;
    }

    public String getNumber() {
        return number;
    }

    public String getEntityNum() {
        return entityNum;
    }

    /** The member entity of the dimension with this number; user-defined ones for any other. */
    public static String getEntieyNumByNumber(String number) {
        // Any number that is not a preset one, including null, falls through to the user-defined
        // entity, so the result is never null. Example: "Account" gives bcm_accountmembertree and
        // "Version" gives bcm_userdefinedmembertree.
        for (DimEntityNumEnum e : values()) {
            if (e.number.equals(number)) {
                return e.entityNum;
            }
        }
        return USERDEFINED_ENTITY;
    }

    /** The number of the preset dimension whose members this entity holds, or null. */
    public static String getNumberByEntieyNum(String entityNum) {
        // Not the inverse for user-defined dimensions: no constant holds
        // bcm_userdefinedmembertree, so that entity returns null.
        for (DimEntityNumEnum e : values()) {
            if (e.entityNum.equals(entityNum)) {
                return e.number;
            }
        }
        return null;
    }

    /** The dimension number written in any letter case (as in lower-case field names), or null. */
    public static String getNumberByLowercaseNumber(String number) {
        // Example: "internalcompany" returns "InternalCompany"; null returns null because
        // equalsIgnoreCase(null) is false.
        for (DimEntityNumEnum e : values()) {
            if (e.number.equalsIgnoreCase(number)) {
                return e.number;
            }
        }
        return null;
    }

    /**
     * Whether the members of this entity take part in merging: account, change type, multi-GAAP,
     * data sort and user-defined dimensions.
     */
    public static boolean isMergeDim(String entityNum) {
        // Compares entity numbers, not dimension numbers: isMergeDim("Account") is false, while
        // isMergeDim("bcm_accountmembertree") is true.
        return ACCOUNT.entityNum.equals(entityNum) || CHANGETYPE.entityNum.equals(entityNum)
                || MULTIGAAP.entityNum.equals(entityNum) || DATASORT.entityNum.equals(entityNum)
                || USERDEFINED_ENTITY.equals(entityNum);
    }
}
