/*
 * Adds to the extension save command the paper template number and the six relation fields of the
 * values being saved. The constructor passes model number, extension group and data model to
 * EDSaveComInfo. The added fields start null and must be filled through the setters before they
 * are read. As a subclass, it can be passed wherever an EDSaveComInfo is expected.
 */
package kd.fi.bcm.business.invest.extdim.model;

import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;

/**
 * A save command of investment extension data: the extension save command plus the paper template
 * and the relation the values belong to.
 */
public class InvEDSaveComInfo extends EDSaveComInfo {

    private static final long serialVersionUID = 1L;

    /**
     * Template number of the paper the values come from; it stays null until setTemplateNumber is
     * called.
     */
    private String templateNumber;
    private String belongOrg;
    private String merge;
    private String sharehold;
    private String investOrg;
    private String relationType;
    private String categorized;

    public InvEDSaveComInfo(String modelNumber, String extGroup, String datamodel) {
        super(modelNumber, extGroup, datamodel);
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public String getBelongOrg() {
        return belongOrg;
    }

    public void setBelongOrg(String belongOrg) {
        this.belongOrg = belongOrg;
    }

    public String getMerge() {
        return merge;
    }

    public void setMerge(String merge) {
        this.merge = merge;
    }

    public String getSharehold() {
        return sharehold;
    }

    public void setSharehold(String sharehold) {
        this.sharehold = sharehold;
    }

    public String getInvestOrg() {
        return investOrg;
    }

    public void setInvestOrg(String investOrg) {
        this.investOrg = investOrg;
    }

    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public String getCategorized() {
        return categorized;
    }

    public void setCategorized(String categorized) {
        this.categorized = categorized;
    }
}
