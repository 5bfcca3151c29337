/*
 * Describes each system dimension and offers three lookups: by number, by member tree entity, and
 * a tree entity by number that falls back to the user-defined tree. The lookups scan constants in
 * declaration order and compare case-sensitively, so "entity" does not find Entity.
 */
package kd.fi.bcm.common.enums.dimension;

/**
 * The system dimensions: number, short number, the field (sign) that holds the member in data
 * rows, the member tree entity and the member entity behind the tree.
 */
public enum SysDimensionEnum {

    Entity("Entity", "E", "entity", "bcm_entitymembertree", "bcm_entitymember"),
    Account("Account", "A", "account", "bcm_accountmembertree", "bcm_accountmember"),
    Scenario("Scenario", "S", "scenario", "bcm_scenemembertree", "bcm_scenemember"),
    Year("Year", "FY", "year", "bcm_fymembertree", "bcm_fymember"),
    Period("Period", "P", "period", "bcm_periodmembertree", "bcm_periodmember"),
    Process("Process", "BP", "process", "bcm_processmembertree", "bcm_processmember"),
    Currency("Currency", "C", "currency", "bcm_currencymembertree", "bcm_currencymember"),
    AuditTrail("AuditTrail", "AT", "audittrail", "bcm_audittrialmembertree", "bcm_audittrialmember"),
    ChangeType("ChangeType", "CT", "changetype", "bcm_changetypemembertree", "bcm_changetypemember"),
    InternalCompany("InternalCompany", "IC", "internalcompany", "bcm_icmembertree", "bcm_intercompanymember"),
    MultiGAAP("MultiGAAP", "MG", "multigaap", "bcm_rulemembertree", "bcm_rulemember"),
    DataSort("DataSort", "DS", "datasort", "bcm_datasortmembertree", "bcm_datasortmember"),
    MyCompany("MyCompany", "MC", "mycompany", "bcm_mycompanymembertree", "bcm_mycompanymember"),
    /** A preset dimension whose members live with the user-defined ones. */
    Project("Project", "PJ", "project", "bcm_userdefinedmembertree", "bcm_userdefinedmember");

    /**
     * Holds the same text as Project's tree entity. It is the fallback of
     * getMemberTreemodelByNumber for numbers that name no system dimension.
     */
    private static final String USERDEFINED_TREE = "bcm_userdefinedmembertree";

    private final String number;

    private final String shortnumber;

    /**
     * The lower-case field name, e.g. "internalcompany" for InternalCompany, unlike its short
     * number "IC".
     */
    private final String sign;

    private final String memberTreemodel;

    private final String memberMemberModel;

    SysDimensionEnum(String number, String shortnumber, String sign, String memberTreemodel, String memberMemberModel) {
        this.number = number;
        this.shortnumber = shortnumber;
        this.sign = sign;
        this.memberTreemodel = memberTreemodel;
        this.memberMemberModel = memberMemberModel;
    }

    public String getNumber() {
        return number;
    }

    public String getShortnumber() {
        return shortnumber;
    }

    public String getSign() {
        return sign;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    /** The entity of the member tree rows (the tree a view of the dimension is built from). */
    public String getMemberTreefrom() {
        // Returns the same field as getMemberTreemodel, so the two accessors always agree.
        return memberTreemodel;
    }

    public String getMemberMemberModel() {
        return memberMemberModel;
    }

    /** The system dimension with this number, or null. */
    public static SysDimensionEnum getEnumByNumber(String number) {
        for (SysDimensionEnum e : values()) {
            // A null number gives null rather than throwing, because equals is called on the
            // constant's number.
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }

    /** The first system dimension whose members live in this tree entity, or null. */
    public static SysDimensionEnum getEnumByMemberTreemodel(String memberTreemodel) {
        for (SysDimensionEnum e : values()) {
            // Project is the only constant on bcm_userdefinedmembertree, so that entity returns
            // Project. A null entity gives null.
            if (e.memberTreemodel.equals(memberTreemodel)) {
                return e;
            }
        }
        return null;
    }

    /** The member tree entity of the dimension with this number; user-defined ones for any other. */
    public static String getMemberTreemodelByNumber(String number) {
        SysDimensionEnum e = getEnumByNumber(number);
        // A user-defined number such as "Region" matches no constant and gets
        // bcm_userdefinedmembertree, as does null. "Account" gets bcm_accountmembertree.
        return e == null ? USERDEFINED_TREE : e.memberTreemodel;
    }
}
