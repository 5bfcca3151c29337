/*
 * Value object for one relation row of an investment elimination paper head. The relation type and
 * category are fixed at construction. The unit org, shareholder and invested company are each set
 * as id, number and name in a single call. toString renders the whole row on one line.
 */
package kd.fi.bcm.business.invest.sheet;

/**
 * One relation row of an investment elimination paper head: the unit org, shareholder and
 * invested company (id, number, name), with the relation type and its category.
 */
public class InvLimSheetHeadInfo {

    private final String relationType;
    private final String categorized;
    /**
     * Set after construction and not part of toString.
     */
    private String relationTypeName;
    private long unitOrgId;
    private String unitOrgNumber;
    private String unitOrgName;
    private long shareholderId;
    private String shareholderNumber;
    private String shareholderName;
    private long investedCompanyId;
    private String investedCompanyNumber;
    private String investedCompanyName;

    public InvLimSheetHeadInfo(String relationType, String categorized) {
        this.relationType = relationType;
        this.categorized = categorized;
    }

    public String getRelationType() {
        return relationType;
    }

    public String getCategorized() {
        return categorized;
    }

    public String getRelationTypeName() {
        return relationTypeName;
    }

    public void setRelationTypeName(String relationTypeName) {
        this.relationTypeName = relationTypeName;
    }

    /**
     * Of the unit org, only the id has a getter; its number and name are read only by toString.
     */
    public void setUnitOrg(long id, String number, String name) {
        this.unitOrgId = id;
        this.unitOrgNumber = number;
        this.unitOrgName = name;
    }

    public long getUnitOrgId() {
        return unitOrgId;
    }

    public void setShareholder(long id, String number, String name) {
        this.shareholderId = id;
        this.shareholderNumber = number;
        this.shareholderName = name;
    }

    public long getShareholderId() {
        return shareholderId;
    }

    public String getShareholderNumber() {
        return shareholderNumber;
    }

    public void setInvestedCompany(long id, String number, String name) {
        this.investedCompanyId = id;
        this.investedCompanyNumber = number;
        this.investedCompanyName = name;
    }

    public long getInvestedCompanyId() {
        return investedCompanyId;
    }

    public String getInvestedCompanyNumber() {
        return investedCompanyNumber;
    }

    @Override
    public String toString() {
        // Format is unit(name):holder(name)->invested(name)[category#type]; parts never set print
        // as null.
        return unitOrgNumber + "(" + unitOrgName + "):" + shareholderNumber + "(" + shareholderName + ")->"
                + investedCompanyNumber + "(" + investedCompanyName + ")[" + categorized + "#" + relationType + "]";
    }
}
