/*
 * An immutable key for one investment relation on a paper, made of six strings that are set once
 * by the constructor and read through getters. equals and hashCode both compare all six fields
 * with the null-tolerant Objects helpers, so two keys built from the same strings, nulls included,
 * are interchangeable as HashMap keys or HashSet members.
 */
package kd.fi.bcm.business.invest.sheet;

import java.util.Objects;

/**
 * The key of an investment relation on a paper: the org the paper belongs to, the unit (merge)
 * org, shareholder, invested company, relation type and its category. Equal keys name the same
 * relation.
 */
public class InvShareRelationInfo {

    /**
     * All fields are final, so the hash code of a key cannot change while it sits in a hash-based
     * collection.
     */
    private final String belongOrgNumber;
    private final String unitOrgNumber;
    private final String shareholderNumber;
    private final String investedCompanyNumber;
    private final String relationType;
    private final String categorized;

    public InvShareRelationInfo(String belongOrgNumber, String unitOrgNumber, String shareholderNumber,
            String investedCompanyNumber, String relationType, String categorized) {
        this.belongOrgNumber = belongOrgNumber;
        this.unitOrgNumber = unitOrgNumber;
        this.shareholderNumber = shareholderNumber;
        this.investedCompanyNumber = investedCompanyNumber;
        this.relationType = relationType;
        this.categorized = categorized;
    }

    public String getBelongOrgNumber() {
        return belongOrgNumber;
    }

    public String getUnitOrgNumber() {
        return unitOrgNumber;
    }

    public String getShareholderNumber() {
        return shareholderNumber;
    }

    public String getInvestedCompanyNumber() {
        return investedCompanyNumber;
    }

    public String getRelationType() {
        return relationType;
    }

    public String getCategorized() {
        return categorized;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A null argument fails this instanceof test and yields false, and a subclass instance can
        // compare equal when its six fields match.
        if (!(o instanceof InvShareRelationInfo)) {
            return false;
        }
        InvShareRelationInfo that = (InvShareRelationInfo) o;
        // Each pair is compared with Objects.equals, so two null fields count as equal; for
        // example, two keys that differ only in categorized being null and "" are not equal.
        return Objects.equals(belongOrgNumber, that.belongOrgNumber) && Objects.equals(unitOrgNumber, that.unitOrgNumber)
                && Objects.equals(shareholderNumber, that.shareholderNumber)
                && Objects.equals(investedCompanyNumber, that.investedCompanyNumber)
                && Objects.equals(relationType, that.relationType) && Objects.equals(categorized, that.categorized);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the six fields equals compares, keeping equal keys in the same bucket;
        // null fields contribute 0 to the hash.
        return Objects.hash(belongOrgNumber, unitOrgNumber, shareholderNumber, investedCompanyNumber, relationType,
                categorized);
    }
}
