/*
 * Immutable key for one cell of investment extension data: the extension member number plus six
 * relation fields, all final and set only through the constructors. The second constructor copies
 * the relation fields out of an InvShareRelationInfo, and toRelationInfo builds one back from
 * them, so a key can be split into account and relation. equals and hashCode cover all seven
 * fields and accept nulls through Objects, which lets the key work in hash maps such as the tables
 * of this package.
 */
package kd.fi.bcm.business.invest.extdim.model;

import java.util.Objects;

import kd.fi.bcm.business.invest.sheet.InvShareRelationInfo;

/**
 * The key of one value of investment extension data: the extension member (account), the org the
 * paper belongs to, the merge org, shareholder, invested company, relation type and its category.
 */
public class ExtendExtUniqueKey {

    private final String extendsNumber;
    private final String belongOrg;
    private final String mergeOrg;
    private final String holdCompanyNum;
    private final String invCompanyNum;
    private final String relationType;
    private final String categorized;

    public ExtendExtUniqueKey(String extendsNumber, String belongOrg, String mergeOrg, String holdCompanyNum,
            String invCompanyNum, String relationType, String categorized) {
        this.extendsNumber = extendsNumber;
        this.belongOrg = belongOrg;
        this.mergeOrg = mergeOrg;
        this.holdCompanyNum = holdCompanyNum;
        this.invCompanyNum = invCompanyNum;
        this.relationType = relationType;
        this.categorized = categorized;
    }

    /**
     * Maps the relation's unit org number to mergeOrg and its shareholder number to
     * holdCompanyNum. The order must match the seven-argument constructor, since every parameter
     * is a String and a swap would still compile.
     */
    public ExtendExtUniqueKey(String extendsNumber, InvShareRelationInfo relation) {
        this(extendsNumber, relation.getBelongOrgNumber(), relation.getUnitOrgNumber(),
                relation.getShareholderNumber(), relation.getInvestedCompanyNumber(), relation.getRelationType(),
                relation.getCategorized());
    }

    public String getExtendsNumber() {
        return extendsNumber;
    }

    public String getBelongOrg() {
        return belongOrg;
    }

    public String getMergeOrg() {
        return mergeOrg;
    }

    public String getHoldCompanyNum() {
        return holdCompanyNum;
    }

    public String getInvCompanyNum() {
        return invCompanyNum;
    }

    public String getRelationType() {
        return relationType;
    }

    public String getCategorized() {
        return categorized;
    }

    /**
     * The relation part of the key, without the account.
     */
    public InvShareRelationInfo toRelationInfo() {
        // extendsNumber is left out, so two keys that differ only in the account give relations
        // built from identical fields.
        return new InvShareRelationInfo(belongOrg, mergeOrg, holdCompanyNum, invCompanyNum, relationType, categorized);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ExtendExtUniqueKey)) {
            return false;
        }
        ExtendExtUniqueKey that = (ExtendExtUniqueKey) o;
        // Keys are equal only when all seven fields match, with null matching null.
        return Objects.equals(extendsNumber, that.extendsNumber) && Objects.equals(belongOrg, that.belongOrg)
                && Objects.equals(mergeOrg, that.mergeOrg) && Objects.equals(holdCompanyNum, that.holdCompanyNum)
                && Objects.equals(invCompanyNum, that.invCompanyNum) && Objects.equals(relationType, that.relationType)
                && Objects.equals(categorized, that.categorized);
    }

    @Override
    public int hashCode() {
        // Uses the same seven fields as equals, so equal keys always hash alike.
        return Objects.hash(extendsNumber, belongOrg, mergeOrg, holdCompanyNum, invCompanyNum, relationType,
                categorized);
    }

    @Override
    public String toString() {
        // A null field prints as the text null, e.g. a key with only the account A1 set prints
        // A1|null|null|null|null|null|null.
        return extendsNumber + "|" + belongOrg + "|" + mergeOrg + "|" + holdCompanyNum + "|" + invCompanyNum + "|"
                + relationType + "|" + categorized;
    }
}
