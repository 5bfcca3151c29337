/*
 * Holds the numbers of the preset dimensions and the tag lists over which the internal company
 * totals sum.
 */
package kd.fi.bcm.common;

/**
 * Numbers of the preset dimensions and tags.
 */
public class PresetConstant {

    /**
     * Reused as the org field of internal trade sheets, so changing it changes that field too.
     */
    public static final String ENTITY_DIM = "Entity";
    public static final String ACCOUNT_DIM = "Account";
    public static final String SCENE_DIM = "Scenario";
    public static final String FY_DIM = "Year";
    public static final String PERIOD_DIM = "Period";
    public static final String PROCESS_DIM = "Process";
    public static final String CURRENCY_DIM = "Currency";
    public static final String AUDITTRIAL_DIM = "AuditTrail";
    public static final String CHANGETYPE_DIM = "ChangeType";
    /**
     * Reused as the counterparty field of internal trade sheets, so changing it changes that field
     * too.
     */
    public static final String INTERNALCOMPANY_DIM = "InternalCompany";
    /**
     * The constant named RULE_DIM holds the number MultiGAAP.
     */
    public static final String RULE_DIM = "MultiGAAP";
    public static final String DATASORT_DIM = "DataSort";
    public static final String MYCOMPANY_DIM = "MyCompany";

    /** The tags that the internal company total (ICTotal) sums: no company, internal and external ones. */
    public static final String[] TAG_IC_TOTAL = {"ICNone", "internal", "external"};
    /** The tags that the InternalCompany member sums: internal and external companies. */
    public static final String[] TAG_INTERNAL_COMPANY = {"internal", "external"};

    private PresetConstant() {
    }
}
