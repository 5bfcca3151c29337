/*
 * A mutable holder for one adjustment built from one sheet row under one setting. Only the setting
 * is fixed, through the constructor; every other field starts null and is filled by setters, the
 * entries list included. Each Entry pairs one line of the setting with a debit amount and a credit
 * amount that start at zero.
 */
package kd.fi.bcm.business.innertrade.adjust;

import java.math.BigDecimal;
import java.util.List;

import kd.fi.bcm.business.innertrade.model.IntrRow;

/**
 * One adjustment made from a row of an intercompany sheet by a setting: the seller and the buyer,
 * the row's members and the amounts of the setting's lines.
 */
public class AdjustReportData {

    /**
     * Set once by the only constructor and never replaced.
     */
    private final AdjustTmplSetting tmplSetting;
    /**
     * row and reportRowId are set independently; nothing in this class keeps them consistent.
     */
    private IntrRow row;
    private Long reportRowId;
    private String adjname;
    /**
     * The seller and the buyer are each held as an id and a number, filled by separate setters, so
     * nothing here checks that the two match.
     */
    private Long salerOrgId;
    private String salerOrgNumber;
    private Long buyerOrgId;
    private String buyerOrgNumber;
    /**
     * account through multigaap, and dim1 to dim6, are text with one value per dimension, whereas
     * the setting line behind each Entry keeps a member id, a number and a class type.
     */
    private String account;
    private String audittrail;
    private String changetype;
    private String datasort;
    private String multigaap;
    private String dim1;
    private String dim2;
    private String dim3;
    private String dim4;
    private String dim5;
    private String dim6;
    /**
     * Null until setEntries; getEntries returns the stored list itself, so adding to it changes
     * this adjustment.
     */
    private List<Entry> entries;

    public AdjustTmplSetting getTmplSetting() {
        return tmplSetting;
    }


    public IntrRow getRow() {
        return row;
    }

    public void setRow(IntrRow row) {
        this.row = row;
    }

    public Long getReportRowId() {
        return reportRowId;
    }

    public void setReportRowId(Long reportRowId) {
        this.reportRowId = reportRowId;
    }

    public String getAdjname() {
        return adjname;
    }

    public void setAdjname(String adjname) {
        this.adjname = adjname;
    }

    public Long getSalerOrgId() {
        return salerOrgId;
    }

    public void setSalerOrgId(Long salerOrgId) {
        this.salerOrgId = salerOrgId;
    }

    public String getSalerOrgNumber() {
        return salerOrgNumber;
    }

    public void setSalerOrgNumber(String salerOrgNumber) {
        this.salerOrgNumber = salerOrgNumber;
    }

    public Long getBuyerOrgId() {
        return buyerOrgId;
    }

    public void setBuyerOrgId(Long buyerOrgId) {
        this.buyerOrgId = buyerOrgId;
    }

    public String getBuyerOrgNumber() {
        return buyerOrgNumber;
    }

    public void setBuyerOrgNumber(String buyerOrgNumber) {
        this.buyerOrgNumber = buyerOrgNumber;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getAudittrail() {
        return audittrail;
    }

    public void setAudittrail(String audittrail) {
        this.audittrail = audittrail;
    }

    public String getChangetype() {
        return changetype;
    }

    public void setChangetype(String changetype) {
        this.changetype = changetype;
    }

    public String getDatasort() {
        return datasort;
    }

    public void setDatasort(String datasort) {
        this.datasort = datasort;
    }

    public String getMultigaap() {
        return multigaap;
    }

    public void setMultigaap(String multigaap) {
        this.multigaap = multigaap;
    }

    public String getDim1() {
        return dim1;
    }

    public void setDim1(String dim1) {
        this.dim1 = dim1;
    }

    public String getDim2() {
        return dim2;
    }

    public void setDim2(String dim2) {
        this.dim2 = dim2;
    }

    public String getDim3() {
        return dim3;
    }

    public void setDim3(String dim3) {
        this.dim3 = dim3;
    }

    public String getDim4() {
        return dim4;
    }

    public void setDim4(String dim4) {
        this.dim4 = dim4;
    }

    public String getDim5() {
        return dim5;
    }

    public void setDim5(String dim5) {
        this.dim5 = dim5;
    }

    public String getDim6() {
        return dim6;
    }

    public void setDim6(String dim6) {
        this.dim6 = dim6;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public void setEntries(List<Entry> entries) {
        this.entries = entries;
    }

    public AdjustReportData(AdjustTmplSetting tmplSetting) {
        this.tmplSetting = tmplSetting;
    }

    /** The amounts of one line of the setting for this row. */
    public static class Entry {

        private final AdjustTmplSetting.Entry tmplSettingEntry;
        /**
         * Both amounts start at BigDecimal.ZERO, so an entry with only one side set still reads
         * zero on the other side; the setters accept null, which would undo that.
         */
        private BigDecimal debitAmount = BigDecimal.ZERO;
        private BigDecimal creditAmount = BigDecimal.ZERO;

        public BigDecimal getDebitAmount() {
            return debitAmount;
        }

        public void setDebitAmount(BigDecimal debitAmount) {
            this.debitAmount = debitAmount;
        }

        public BigDecimal getCreditAmount() {
            return creditAmount;
        }

        public void setCreditAmount(BigDecimal creditAmount) {
            this.creditAmount = creditAmount;
        }

        public Entry(AdjustTmplSetting.Entry tmplSettingEntry) {
            this.tmplSettingEntry = tmplSettingEntry;
        }

        /**
         * The setting line this entry was built for, fixed by the constructor.
         */
        public AdjustTmplSetting.Entry getTmplSettingEntry() {
            return tmplSettingEntry;
        }
    }
}
