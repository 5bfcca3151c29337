/*
 * A plain mutable bean for an adjustment setting and its lines; isLinkDim is its only logic. Every
 * field of the setting is a boxed type that stays null until its setter runs, so a getter can
 * return null, and unboxing that result throws NullPointerException. The lines are kept in
 * entryCol, a Set whose implementation the caller picks; Entry defines neither equals nor
 * hashCode, so the set tells lines apart by identity. Each dimension of a line is held as three
 * fields, member id, member number and class type, and the class type is what isLinkDim tests.
 */
package kd.fi.bcm.business.innertrade.adjust;

import java.util.Set;

/**
 * An adjustment setting of an intercompany template (bcm_adjsetting): what adjustments are made from
 * the sheet rows (process, journal and business type, catalog), for which unit, year, period and
 * currency, and its lines.
 */
public class AdjustTmplSetting {

    /**
     * Compare two ids with equals: == on two Long objects compares references, so it can be false
     * for equal ids outside the boxing cache of -128 to 127.
     */
    private Long id;
    private Long modelId;
    /**
     * templateId and templateNumber are set independently, and nothing here checks that the number
     * belongs to the id, so both should be filled from the same template record.
     */
    private Long templateId;
    private String templateNumber;
    private Long scenarioId;
    private String status;
    private String number;
    private String name;
    private String businessType;
    private String journalType;
    /**
     * One process per setting, while a run's AdjustICContext.getProcessIds holds a collection of
     * them, which can be empty.
     */
    private Long processId;
    private String description;
    /**
     * yearId, periodId, mergeOrgId and currencyId are boxed counterparts of AdjustICContext's long
     * ids. Check for null before comparing, because ctx.getYearId() == setting.getYearId() unboxes
     * the Long and throws on null.
     */
    private Long yearId;
    private Long periodId;
    private Long mergeOrgId;
    private Long currencyId;
    /**
     * An Integer, so an unset linkage type is null and differs from 0; a switch on it unboxes the
     * value and throws on null.
     */
    private Integer linkageType;
    /**
     * The setting's own catalog, audit trail, data sort and multi-GAAP ids. Each Entry carries
     * audit trail, data sort and multi-GAAP again as id, number and class type, and nothing here
     * decides which of the two applies.
     */
    private Long adjustCatalogId;
    private Long audittrailId;
    private Long datasortId;
    private Long multigaapId;
    /**
     * Null until setEntryCol. The setter stores the given set itself and the getter returns it, so
     * adding or removing lines through either reference changes this setting.
     */
    private Set<Entry> entryCol;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public Long getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(Long scenarioId) {
        this.scenarioId = scenarioId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getJournalType() {
        return journalType;
    }

    public void setJournalType(String journalType) {
        this.journalType = journalType;
    }

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getYearId() {
        return yearId;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getMergeOrgId() {
        return mergeOrgId;
    }

    public void setMergeOrgId(Long mergeOrgId) {
        this.mergeOrgId = mergeOrgId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Integer getLinkageType() {
        return linkageType;
    }

    public void setLinkageType(Integer linkageType) {
        this.linkageType = linkageType;
    }

    public Long getAdjustCatalogId() {
        return adjustCatalogId;
    }

    public void setAdjustCatalogId(Long adjustCatalogId) {
        this.adjustCatalogId = adjustCatalogId;
    }

    public Long getAudittrailId() {
        return audittrailId;
    }

    public void setAudittrailId(Long audittrailId) {
        this.audittrailId = audittrailId;
    }

    public Long getDatasortId() {
        return datasortId;
    }

    public void setDatasortId(Long datasortId) {
        this.datasortId = datasortId;
    }

    public Long getMultigaapId() {
        return multigaapId;
    }

    public void setMultigaapId(Long multigaapId) {
        this.multigaapId = multigaapId;
    }

    public Set<Entry> getEntryCol() {
        return entryCol;
    }

    public void setEntryCol(Set<Entry> entryCol) {
        this.entryCol = entryCol;
    }

    /**
     * A line of the setting: the members of its dimensions, each fixed (the member), the current
     * one ("$Cur", the sheet row's) or linked (class type "1": the member named in a sheet column),
     * which org it is for, and the sheet column its amount comes from (debit or credit side); a Bn()
     * line balances the adjustment.
     */
    public static class Entry {

        /**
         * Since Entry has no equals, removing a line from entryCol needs the very same object, not
         * another Entry with the same id.
         */
        private Long id;
        private String entryDes;
        /**
         * A primitive, so an unset line reads 0 and several unset lines tie. Iterating entryCol
         * follows the set's own order, so code that needs line order sorts by getSeq first: lines
         * with seq 2, 1 and 3 then come out as 1, 2, 3.
         */
        private int seq;
        /**
         * entity, mycompany and opcompany are plain text with no id beside them, unlike the
         * dimensions below, so any lookup of the org happens outside this class.
         */
        private String entity;
        private String mycompany;
        private String opcompany;
        /**
         * Text naming where the amount comes from, not the amount itself; the amounts made for a
         * row sit on AdjustReportData.Entry as debitAmount and creditAmount, which start at zero.
         */
        private String debit;
        private String credit;
        /**
         * A primitive boolean, so a line whose flag was never set counts as not balancing.
         */
        private boolean bn;
        /**
         * Null until setFieldIds and stored as given, so a caller iterating it must handle the
         * unset case.
         */
        private Set<String> fieldIds;
        /**
         * The account as member id, member number and class type; the type string is what a caller
         * passes to isLinkDim. The same three-field scheme repeats for audit trail, dim1 to dim6,
         * data sort, multi-GAAP and change type.
         */
        private Long account;
        private String accountNum;
        private String accountType;
        /**
         * Each of the three audit trail fields has its own setter, so the number is not derived
         * from the id here.
         */
        private Long audittrail;
        private String audittrailNum;
        private String audittrailType;
        /**
         * dim1 to dim6 correspond to AdjustReportData's six text fields of the same names, where a
         * finished adjustment keeps one text value per dimension instead of this id, number and
         * type.
         */
        private Long dim1;
        private String dim1Num;
        private String dim1Type;
        private Long dim2;
        private String dim2Num;
        private String dim2Type;
        private Long dim3;
        private String dim3Num;
        private String dim3Type;
        private Long dim4;
        private String dim4Num;
        private String dim4Type;
        private Long dim5;
        private String dim5Num;
        private String dim5Type;
        private Long dim6;
        private String dim6Num;
        private String dim6Type;
        /**
         * Data sort, multi-GAAP and change type use the same triple; AdjustReportData keeps
         * datasort, multigaap and changetype as single text values.
         */
        private Long datasort;
        private String datasortNum;
        private String datasortType;
        private Long multigaap;
        private String multigaapNum;
        private String multigaapType;
        private Long changetype;
        private String changetypeNum;
        private String changetypeType;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getEntryDes() {
            return entryDes;
        }

        public void setEntryDes(String entryDes) {
            this.entryDes = entryDes;
        }

        public int getSeq() {
            return seq;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }

        public String getEntity() {
            return entity;
        }

        public void setEntity(String entity) {
            this.entity = entity;
        }

        public String getMycompany() {
            return mycompany;
        }

        public void setMycompany(String mycompany) {
            this.mycompany = mycompany;
        }

        public String getOpcompany() {
            return opcompany;
        }

        public void setOpcompany(String opcompany) {
            this.opcompany = opcompany;
        }

        public String getDebit() {
            return debit;
        }

        public void setDebit(String debit) {
            this.debit = debit;
        }

        public String getCredit() {
            return credit;
        }

        public void setCredit(String credit) {
            this.credit = credit;
        }

        public boolean isBn() {
            return bn;
        }

        public void setBn(boolean bn) {
            this.bn = bn;
        }

        public Set<String> getFieldIds() {
            return fieldIds;
        }

        public void setFieldIds(Set<String> fieldIds) {
            this.fieldIds = fieldIds;
        }

        public Long getAccount() {
            return account;
        }

        public void setAccount(Long account) {
            this.account = account;
        }

        public String getAccountNum() {
            return accountNum;
        }

        public void setAccountNum(String accountNum) {
            this.accountNum = accountNum;
        }

        /**
         * Meant to be passed to isLinkDim: isLinkDim(getAccountType()) is true only when the type
         * is exactly "1".
         */
        public String getAccountType() {
            return accountType;
        }

        public void setAccountType(String accountType) {
            this.accountType = accountType;
        }

        public Long getAudittrail() {
            return audittrail;
        }

        public void setAudittrail(Long audittrail) {
            this.audittrail = audittrail;
        }

        public String getAudittrailNum() {
            return audittrailNum;
        }

        public void setAudittrailNum(String audittrailNum) {
            this.audittrailNum = audittrailNum;
        }

        public String getAudittrailType() {
            return audittrailType;
        }

        public void setAudittrailType(String audittrailType) {
            this.audittrailType = audittrailType;
        }

        public Long getDim1() {
            return dim1;
        }

        public void setDim1(Long dim1) {
            this.dim1 = dim1;
        }

        public String getDim1Num() {
            return dim1Num;
        }

        public void setDim1Num(String dim1Num) {
            this.dim1Num = dim1Num;
        }

        public String getDim1Type() {
            return dim1Type;
        }

        public void setDim1Type(String dim1Type) {
            this.dim1Type = dim1Type;
        }

        public Long getDim2() {
            return dim2;
        }

        public void setDim2(Long dim2) {
            this.dim2 = dim2;
        }

        public String getDim2Num() {
            return dim2Num;
        }

        public void setDim2Num(String dim2Num) {
            this.dim2Num = dim2Num;
        }

        public String getDim2Type() {
            return dim2Type;
        }

        public void setDim2Type(String dim2Type) {
            this.dim2Type = dim2Type;
        }

        public Long getDim3() {
            return dim3;
        }

        public void setDim3(Long dim3) {
            this.dim3 = dim3;
        }

        public String getDim3Num() {
            return dim3Num;
        }

        public void setDim3Num(String dim3Num) {
            this.dim3Num = dim3Num;
        }

        public String getDim3Type() {
            return dim3Type;
        }

        public void setDim3Type(String dim3Type) {
            this.dim3Type = dim3Type;
        }

        public Long getDim4() {
            return dim4;
        }

        public void setDim4(Long dim4) {
            this.dim4 = dim4;
        }

        public String getDim4Num() {
            return dim4Num;
        }

        public void setDim4Num(String dim4Num) {
            this.dim4Num = dim4Num;
        }

        public String getDim4Type() {
            return dim4Type;
        }

        public void setDim4Type(String dim4Type) {
            this.dim4Type = dim4Type;
        }

        public Long getDim5() {
            return dim5;
        }

        public void setDim5(Long dim5) {
            this.dim5 = dim5;
        }

        public String getDim5Num() {
            return dim5Num;
        }

        public void setDim5Num(String dim5Num) {
            this.dim5Num = dim5Num;
        }

        public String getDim5Type() {
            return dim5Type;
        }

        public void setDim5Type(String dim5Type) {
            this.dim5Type = dim5Type;
        }

        public Long getDim6() {
            return dim6;
        }

        public void setDim6(Long dim6) {
            this.dim6 = dim6;
        }

        public String getDim6Num() {
            return dim6Num;
        }

        public void setDim6Num(String dim6Num) {
            this.dim6Num = dim6Num;
        }

        public String getDim6Type() {
            return dim6Type;
        }

        public void setDim6Type(String dim6Type) {
            this.dim6Type = dim6Type;
        }

        public Long getDatasort() {
            return datasort;
        }

        public void setDatasort(Long datasort) {
            this.datasort = datasort;
        }

        public String getDatasortNum() {
            return datasortNum;
        }

        public void setDatasortNum(String datasortNum) {
            this.datasortNum = datasortNum;
        }

        public String getDatasortType() {
            return datasortType;
        }

        public void setDatasortType(String datasortType) {
            this.datasortType = datasortType;
        }

        public Long getMultigaap() {
            return multigaap;
        }

        public void setMultigaap(Long multigaap) {
            this.multigaap = multigaap;
        }

        public String getMultigaapNum() {
            return multigaapNum;
        }

        public void setMultigaapNum(String multigaapNum) {
            this.multigaapNum = multigaapNum;
        }

        public String getMultigaapType() {
            return multigaapType;
        }

        public void setMultigaapType(String multigaapType) {
            this.multigaapType = multigaapType;
        }

        public Long getChangetype() {
            return changetype;
        }

        public void setChangetype(Long changetype) {
            this.changetype = changetype;
        }

        public String getChangetypeNum() {
            return changetypeNum;
        }

        public void setChangetypeNum(String changetypeNum) {
            this.changetypeNum = changetypeNum;
        }

        public String getChangetypeType() {
            return changetypeType;
        }

        public void setChangetypeType(String changetypeType) {
            this.changetypeType = changetypeType;
        }

        /** Whether a dimension of the line takes its member from a sheet column. */
        public boolean isLinkDim(String classType) {
            // Reads no field of the line, so it acts as a test on whatever type is passed. "1"
            // gives true, while null, "0", " 1" or any other text gives false, and writing
            // "1".equals keeps a null type from throwing.
            return "1".equals(classType);
        }
    }
}
