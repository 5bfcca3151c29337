/*
 * Models one check record for a pair of companies under a template, and carries the difference
 * logic for its rows. Entry rows hold signed amounts and belong to a group. diffProcess is called
 * once per group with the two sides' sums; it sets elimination values on data rows and writes the
 * group's difference to its DI row, or onto the largest data row under the maximum-row method.
 * dealRecordTypeEnum then marks the record and its groups; the remaining members are plain fields
 * carried with the record.
 */
package kd.fi.bcm.business.check.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.fi.bcm.business.check.diff.IDiff;
import kd.fi.bcm.business.check.diff.IDiffEntry;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.common.enums.CheckRecordTypeEnum;
import kd.fi.bcm.common.enums.DiffMethodEnum;

/**
 * 抵消对账记录：一对公司（我方、对方）在一张对账模板下的数据行与差额行。
 * 数据行金额借正贷负；同一分组的数据行之和即该分组差额，由分组的差额行（DI）承接。
 */
public class CheckRecord implements IDiff, Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    /**
     * Record-level difference mode and method; diffProcess does not read these but takes mode and
     * method as arguments and stamps them on each row of the group.
     */
    private int diffMode;
    private int diffMethod;
    private int elimType;
    private int status;
    private long modelid;
    private long sceneid;
    private long yearid;
    private long periodid;
    private Long currencyid;
    private Long audittrailid;
    private Long processid;
    private Long entityid;
    private Long creatorid;
    private Date createtime;
    private Long modifierid;
    private Date modifytime;
    /**
     * Set by callers through IDiff; diffProcess computes a group's difference but does not store
     * it here.
     */
    private BigDecimal difference;
    private BigDecimal difference2;
    private Long myentityid;
    private String myentityNum;
    private Long opentityid;
    private String opentityNum;
    private BigDecimal myecmoney;
    private BigDecimal opecmoney;
    private String mycvtpath;
    private String opcvtpath;
    private BigDecimal myrate;
    private BigDecimal oprate;
    private BigDecimal mycvtmoney;
    private BigDecimal opcvtmoney;
    private BigDecimal cvtdifmoney;
    private String checkconfig;
    private CheckTmpl tmpl;
    /**
     * Created lazily by getEntries, so the getter never returns null; setEntries(null) brings back
     * a fresh empty list on the next get.
     */
    private List<Entry> entries;
    private Map<String, String> orgmap;
    /**
     * Decides how diffProcess combines the two sums: added when true, subtracted when false.
     */
    private boolean singleDC;
    private boolean confirmByRule;
    /**
     * Null until dealRecordTypeEnum runs.
     */
    private CheckRecordTypeEnum recordTypeEnum;
    /**
     * Group key to record type, filled by dealRecordTypeEnum; a null map set through the setter is
     * skipped there.
     */
    private Map<String, CheckRecordTypeEnum> recordTypeEnumMap = new HashMap<>(4);
    /**
     * Group key to difference mode; a listed group uses this mode instead of the diffMode argument
     * of diffProcess.
     */
    private Map<String, Integer> groupDiffMap = new HashMap<>(4);
    private Map<String, Map<String, String>> paramMap = new HashMap<>(4);

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public long getModelid() {
        return modelid;
    }

    /**
     * Returns the live list, so rows a caller adds to it take part in diffProcess and sorting.
     */
    @Override
    public List<Entry> getEntries() {
        if (entries == null) {
            entries = new ArrayList<>(8);
        }
        return entries;
    }

    public void setEntries(List<Entry> entries) {
        this.entries = entries;
    }

    public Map<String, String> getOrgmap() {
        return orgmap;
    }

    public void setOrgmap(Map<String, String> orgmap) {
        this.orgmap = orgmap;
    }

    @Override
    public boolean isSingleDC() {
        return singleDC;
    }

    public void setSingleDC(boolean singleDC) {
        this.singleDC = singleDC;
    }

    public boolean isConfirmByRule() {
        return confirmByRule;
    }

    public void setConfirmByRule(boolean confirmByRule) {
        this.confirmByRule = confirmByRule;
    }

    public CheckRecordTypeEnum getRecordTypeEnum() {
        return recordTypeEnum;
    }

    public void setRecordTypeEnumMap(Map<String, CheckRecordTypeEnum> recordTypeEnumMap) {
        this.recordTypeEnumMap = recordTypeEnumMap;
    }

    @Override
    public void setGroupDiffMap(Map<String, Integer> groupDiffMap) {
        this.groupDiffMap = groupDiffMap;
    }

    @Override
    public void setParamMap(Map<String, Map<String, String>> paramMap) {
        this.paramMap = paramMap;
    }

    /**
     * 分组差额 d（该组数据行之和）写到差额行：差额行取 -d（正数记借方、负数记贷方）。
     * 数据行全额抵销；差异处理方式为 1、2 时差额由差额行一并抵销，否则差额保留。
     * 差异处理方法为“最大行替换”时差额不入差额行，改由该组金额最大的数据行少抵销 d。
     */
    @Override
    public void diffProcess(String groupKey, BigDecimal abSum, BigDecimal baSum, int diffMode, int diffMethod) {
        // With groupDiffMap {"G1@&&&&&&&&0": 1} and diffMode 3, that group uses mode 1 and every
        // other group mode 3; a null map means the argument always applies.
        int mode = groupDiffMap != null && groupDiffMap.containsKey(groupKey) ? groupDiffMap.get(groupKey) : diffMode;
        // Without singleDC, abSum 100 and baSum 80 give d = 20; with singleDC the sums are added,
        // so abSum 100 and baSum -80 give the same 20.
        BigDecimal d = singleDC ? abSum.add(baSum) : abSum.subtract(baSum);
        Entry di = null;
        Entry max = null;
        for (Entry e : getEntries()) {
            // Rows are matched by exact group string through Objects.equals, so a DI row's
            // explicit group must equal the key getGroup builds for its data rows.
            if (!Objects.equals(groupKey, e.getGroup())) {
                continue;
            }
            // Every row of the group, DI row included, gets the mode and method actually used.
            e.setEntryDiffMode(mode);
            e.setEntryDiffMethod(diffMethod);
            // If a group has several DI rows, the last one in list order is the one filled below.
            if (e.isDi()) {
                di = e;
                continue;
            }
            // Data rows are eliminated in full: their elimination values copy debit and credit,
            // with null counted as zero, before any maximum-row adjustment.
            e.setEntrydebelimvalue(nz(e.getEntrydebit()));
            e.setEntrycreelimvalue(nz(e.getEntrycredit()));
            // Difference type is 2 when the group balances (d is zero) and 1 otherwise; the DI row
            // gets the same value below.
            e.setDiffType(d.signum() == 0 ? 2 : 1);
            // Largest by absolute signed value; the strict comparison keeps the first row on ties.
            if (max == null || e.getValue().abs().compareTo(max.getValue().abs()) > 0) {
                max = e;
            }
        }
        // A group without a DI row keeps the full eliminations set above and records its
        // difference nowhere.
        if (di == null) {
            return;
        }
        di.setDiffType(d.signum() == 0 ? 2 : 1);
        // The DI row is reset to zero first, so a rerun with other settings keeps no amounts from
        // an earlier run.
        di.setEntrydebit(BigDecimal.ZERO);
        di.setEntrycredit(BigDecimal.ZERO);
        di.setEntrydebelimvalue(BigDecimal.ZERO);
        di.setEntrycreelimvalue(BigDecimal.ZERO);
        // A balanced group ends here with an all-zero DI row.
        if (d.signum() == 0) {
            return;
        }
        // Under the maximum-row method the DI row stays zero and the largest row absorbs d. A
        // debit row (dc 1) with value 100 and d = 20 gets debit elimination 80; a credit row with
        // value -100 and d = -20 has rest -80, stored as credit elimination 80. With no data row,
        // max is null and the DI path below is taken.
        if (diffMethod == DiffMethodEnum.MAXMAPPING.getValue() && max != null) {
            BigDecimal rest = max.getValue().subtract(d);
            if (max.getDc() == 1) {
                max.setEntrydebelimvalue(rest);
            } else {
                max.setEntrycreelimvalue(rest.negate());
            }
            return;
        }
        // The DI row takes the opposite of d, so exactly one side is non-zero: d = 20 gives offset
        // -20, written as credit 20, and d = -15 gives debit 15.
        BigDecimal offset = d.negate();
        if (offset.signum() > 0) {
            di.setEntrydebit(offset);
        } else {
            di.setEntrycredit(offset.negate());
        }
        // Modes 1 and 2 copy the DI amount into its elimination values, so the difference is
        // eliminated along with the rows; any other mode leaves them zero and the difference
        // stays.
        if (mode == 1 || mode == 2) {
            di.setEntrydebelimvalue(di.getEntrydebit());
            di.setEntrycreelimvalue(di.getEntrycredit());
        }
    }

    @Override
    public void dealRecordTypeEnum() {
        // Every distinct group among the rows, DI rows included, is put into the map as NORMAL;
        // map entries for groups no longer present are left as they were.
        this.recordTypeEnum = CheckRecordTypeEnum.NORMAL;
        if (recordTypeEnumMap != null) {
            getEntries().stream().map(Entry::getGroup).distinct().forEach(g -> recordTypeEnumMap.put(g, CheckRecordTypeEnum.NORMAL));
        }
    }

    /**
     * Lets a missing debit, credit or original-currency amount count as zero in the arithmetic.
     */
    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getDiffMode() {
        return diffMode;
    }

    public void setDiffMode(int diffMode) {
        this.diffMode = diffMode;
    }

    public int getDiffMethod() {
        return diffMethod;
    }

    public void setDiffMethod(int diffMethod) {
        this.diffMethod = diffMethod;
    }

    public int getElimType() {
        return elimType;
    }

    public void setElimType(int elimType) {
        this.elimType = elimType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setModelid(long modelid) {
        this.modelid = modelid;
    }

    public long getSceneid() {
        return sceneid;
    }

    public void setSceneid(long sceneid) {
        this.sceneid = sceneid;
    }

    public long getYearid() {
        return yearid;
    }

    public void setYearid(long yearid) {
        this.yearid = yearid;
    }

    public long getPeriodid() {
        return periodid;
    }

    public void setPeriodid(long periodid) {
        this.periodid = periodid;
    }

    public Long getCurrencyid() {
        return currencyid;
    }

    public void setCurrencyid(Long currencyid) {
        this.currencyid = currencyid;
    }

    public Long getAudittrailid() {
        return audittrailid;
    }

    public void setAudittrailid(Long audittrailid) {
        this.audittrailid = audittrailid;
    }

    public Long getProcessid() {
        return processid;
    }

    public void setProcessid(Long processid) {
        this.processid = processid;
    }

    public Long getEntityid() {
        return entityid;
    }

    public void setEntityid(Long entityid) {
        this.entityid = entityid;
    }

    public Long getCreatorid() {
        return creatorid;
    }

    public void setCreatorid(Long creatorid) {
        this.creatorid = creatorid;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public Long getModifierid() {
        return modifierid;
    }

    public void setModifierid(Long modifierid) {
        this.modifierid = modifierid;
    }

    public Date getModifytime() {
        return modifytime;
    }

    public void setModifytime(Date modifytime) {
        this.modifytime = modifytime;
    }

    public BigDecimal getDifference() {
        return difference;
    }

    public void setDifference(BigDecimal difference) {
        this.difference = difference;
    }

    public BigDecimal getDifference2() {
        return difference2;
    }

    public void setDifference2(BigDecimal difference2) {
        this.difference2 = difference2;
    }

    public Long getMyentityid() {
        return myentityid;
    }

    public void setMyentityid(Long myentityid) {
        this.myentityid = myentityid;
    }

    public void setMyentityNum(String myentityNum) {
        this.myentityNum = myentityNum;
    }

    public Long getOpentityid() {
        return opentityid;
    }

    public void setOpentityid(Long opentityid) {
        this.opentityid = opentityid;
    }

    public void setOpentityNum(String opentityNum) {
        this.opentityNum = opentityNum;
    }

    public BigDecimal getMyecmoney() {
        return myecmoney;
    }

    public void setMyecmoney(BigDecimal myecmoney) {
        this.myecmoney = myecmoney;
    }

    public BigDecimal getOpecmoney() {
        return opecmoney;
    }

    public void setOpecmoney(BigDecimal opecmoney) {
        this.opecmoney = opecmoney;
    }

    public String getMycvtpath() {
        return mycvtpath;
    }

    public void setMycvtpath(String mycvtpath) {
        this.mycvtpath = mycvtpath;
    }

    public String getOpcvtpath() {
        return opcvtpath;
    }

    public void setOpcvtpath(String opcvtpath) {
        this.opcvtpath = opcvtpath;
    }

    public BigDecimal getMyrate() {
        return myrate;
    }

    public void setMyrate(BigDecimal myrate) {
        this.myrate = myrate;
    }

    public BigDecimal getOprate() {
        return oprate;
    }

    public void setOprate(BigDecimal oprate) {
        this.oprate = oprate;
    }

    public BigDecimal getMycvtmoney() {
        return mycvtmoney;
    }

    public void setMycvtmoney(BigDecimal mycvtmoney) {
        this.mycvtmoney = mycvtmoney;
    }

    public BigDecimal getOpcvtmoney() {
        return opcvtmoney;
    }

    public void setOpcvtmoney(BigDecimal opcvtmoney) {
        this.opcvtmoney = opcvtmoney;
    }

    public BigDecimal getCvtdifmoney() {
        return cvtdifmoney;
    }

    public void setCvtdifmoney(BigDecimal cvtdifmoney) {
        this.cvtdifmoney = cvtdifmoney;
    }

    public void setCheckconfig(String checkconfig) {
        this.checkconfig = checkconfig;
    }

    public CheckTmpl getTmpl() {
        return tmpl;
    }

    public void setTmpl(CheckTmpl tmpl) {
        this.tmpl = tmpl;
    }


    /**
     * 对账记录的一行
     */
    public class Entry implements IDiffEntry, Comparable<Entry>, Serializable {
        /**
         * An Entry is a non-static inner class, so it is created through a CheckRecord instance
         * (record.new Entry()), it can call the record's nz, and serializing it also serializes
         * that record.
         */
        private static final long serialVersionUID = 1L;

        private long id;
        private int seq;
        private long entrymodel;
        /**
         * 1 marks a debit row; isDc, getOCValue and the maximum-row adjustment treat any other
         * value as credit.
         */
        private int dc;
        /**
         * Marks the group's difference row, which diffProcess fills instead of eliminating and
         * which getOCValue reports as zero.
         */
        private boolean di;
        /**
         * Our-side row; in the generated sort key these rows come before the other side's rows of
         * the same group.
         */
        private boolean ab;
        private boolean merge;
        private long entryscene;
        private long entryyear;
        private long entryperiod;
        private long entryprocess;
        private long entryaudittrail;
        private Long entryorg;
        private String entryorgnumber;
        private Long entrymycompany;
        private String entrymycompanynumber;
        private Long entrycompany;
        private String entrycompanynumber;
        private Long entrydebitaccout;
        private Long entrycreditaccout;
        private Long entrychangetype;
        private Long entrymultigaap;
        private Long entrydatasort;
        private long entrycurrency;
        private Long entrydim1;
        private Long entrydim2;
        private Long entrydim3;
        private Long entrydim4;
        private Long entrydim5;
        private Long entrydim6;
        private BigDecimal entrydebit;
        private BigDecimal entrycredit;
        /**
         * Elimination amounts written by diffProcess: the full debit and credit for data rows, and
         * the difference for a DI row in modes 1 and 2.
         */
        private BigDecimal entrydebelimvalue;
        private BigDecimal entrycreelimvalue;
        private BigDecimal myecmoney;
        private BigDecimal opecmoney;
        private String mycvtpath;
        private String opcvtpath;
        private BigDecimal myrate;
        private BigDecimal oprate;
        private BigDecimal mycvtmoney;
        private BigDecimal opcvtmoney;
        private BigDecimal cvtdifmoney;
        private Long myaccount;
        private Long opaccount;
        /**
         * Original-currency amount, unsigned; getOCValue applies the sign from dc.
         */
        private BigDecimal ocmoney;
        private int entryDiffMode;
        private int entryDiffMethod;
        /**
         * Written by diffProcess: 2 when the group's difference is zero, 1 otherwise.
         */
        private int diffType;
        /**
         * When set, compareTo uses it as it stands instead of building a key.
         */
        private String sortKey;
        private CheckTmpl.Entry tmplEntry;
        /**
         * Explicit group, used by DI rows; when null the group is derived from the template entry
         * and the row's fields.
         */
        private String group;

        public long getId() {
            return id;
        }

        public CheckTmpl.Entry getTmplEntry() {
            return tmplEntry;
        }

        /**
         * Null when no template entry is attached.
         */
        public Long getMappingAccountId() {
            return tmplEntry == null ? null : tmplEntry.getMappingAccountId();
        }

        /**
         * 借方科目的行为借方（dc=1）
         */
        public boolean isDc() {
            return dc == 1;
        }

        /**
         * 差额行的分组由创建时给定；数据行按模板分录的分组，加数据源与多准则：
         * 分组[@]dim1..dim6&账套&数据源&多准则（数据行不按自定义维与账套分组，这些位置为空）。
         */
        @Override
        public String getGroup() {
            if (group != null) {
                return group;
            }
            // With template group "G1", data source 5 and no multi-GAAP id the key is
            // "G1@&&&&&&&5&0"; a null data source leaves its slot empty, giving "G1@&&&&&&&&0",
            // while a null multi-GAAP id becomes "0".
            String prefix = tmplEntry == null || tmplEntry.getEntrygroup() == null ? "" : tmplEntry.getEntrygroup();
            return prefix + "@&&&&&&&" + (entrydatasort == null ? "" : entrydatasort) + "&"
                    + (entrymultigaap == null ? "0" : entrymultigaap);
        }

        public void setGroup(String group) {
            this.group = group;
        }

        /**
         * 借正贷负的金额
         */
        @Override
        public BigDecimal getValue() {
            // Debit 100 and credit 30 give 70; null sides count as zero, so a DI row's value is
            // whatever diffProcess wrote and a row with neither side is zero.
            return nz(entrydebit).subtract(nz(entrycredit));
        }

        /**
         * 原币金额，方向同 getValue
         */
        @Override
        public BigDecimal getOCValue() {
            // A DI row has no original-currency amount; for other rows, ocmoney 50 on a credit row
            // gives -50.
            if (di) {
                return BigDecimal.ZERO;
            }
            return dc == 1 ? nz(ocmoney) : nz(ocmoney).negate();
        }

        public String genSortKey() {
            // Fields are joined with '|': group, 0, 0 for our side or 1 for the other side, both
            // account ids padded to 20 digits and seq to 10. String order therefore follows
            // numeric order for non-negative values, and null accounts sort as 0. The DI key is
            // the group plus "|1", which puts the DI row after all data rows of the same group.
            return getGroup() + "|0|" + (ab ? "0" : "1") + "|" + String.format("%020d", entrydebitaccout == null ? 0L : entrydebitaccout)
                    + "|" + String.format("%020d", entrycreditaccout == null ? 0L : entrycreditaccout)
                    + "|" + String.format("%010d", seq);
        }

        public String genSortKey(String group) {
            return group + "|1";
        }

        @Override
        public int compareTo(Entry o) {
            // A row without a cached key rebuilds it on every comparison; a DI row uses its own
            // group in the short key.
            String k1 = sortKey == null ? (di ? genSortKey(getGroup()) : genSortKey()) : sortKey;
            String k2 = o.sortKey == null ? (o.di ? o.genSortKey(o.getGroup()) : o.genSortKey()) : o.sortKey;
            return k1.compareTo(k2);
        }

        public void setId(long id) {
            this.id = id;
        }

        public int getSeq() {
            return seq;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }

        public long getEntrymodel() {
            return entrymodel;
        }

        public void setEntrymodel(long entrymodel) {
            this.entrymodel = entrymodel;
        }

        public int getDc() {
            return dc;
        }

        public void setDc(int dc) {
            this.dc = dc;
        }

        public boolean isDi() {
            return di;
        }

        /**
         * A DI row is skipped when diffProcess copies eliminations and looks for the largest row.
         */
        public void setDi(boolean di) {
            this.di = di;
        }

        public boolean isAb() {
            return ab;
        }

        public void setAb(boolean ab) {
            this.ab = ab;
        }

        public boolean isMerge() {
            return merge;
        }

        public void setMerge(boolean merge) {
            this.merge = merge;
        }

        public long getEntryscene() {
            return entryscene;
        }

        public void setEntryscene(long entryscene) {
            this.entryscene = entryscene;
        }

        public long getEntryyear() {
            return entryyear;
        }

        public void setEntryyear(long entryyear) {
            this.entryyear = entryyear;
        }

        public long getEntryperiod() {
            return entryperiod;
        }

        public void setEntryperiod(long entryperiod) {
            this.entryperiod = entryperiod;
        }

        public long getEntryprocess() {
            return entryprocess;
        }

        public void setEntryprocess(long entryprocess) {
            this.entryprocess = entryprocess;
        }

        public long getEntryaudittrail() {
            return entryaudittrail;
        }

        public void setEntryaudittrail(long entryaudittrail) {
            this.entryaudittrail = entryaudittrail;
        }

        public Long getEntryorg() {
            return entryorg;
        }

        public void setEntryorg(Long entryorg) {
            this.entryorg = entryorg;
        }

        public String getEntryorgnumber() {
            return entryorgnumber;
        }

        public void setEntryorgnumber(String entryorgnumber) {
            this.entryorgnumber = entryorgnumber;
        }

        public Long getEntrymycompany() {
            return entrymycompany;
        }

        public void setEntrymycompany(Long entrymycompany) {
            this.entrymycompany = entrymycompany;
        }

        public String getEntrymycompanynumber() {
            return entrymycompanynumber;
        }

        public void setEntrymycompanynumber(String entrymycompanynumber) {
            this.entrymycompanynumber = entrymycompanynumber;
        }

        public Long getEntrycompany() {
            return entrycompany;
        }

        public void setEntrycompany(Long entrycompany) {
            this.entrycompany = entrycompany;
        }

        public String getEntrycompanynumber() {
            return entrycompanynumber;
        }

        public void setEntrycompanynumber(String entrycompanynumber) {
            this.entrycompanynumber = entrycompanynumber;
        }

        public Long getEntrydebitaccout() {
            return entrydebitaccout;
        }

        public void setEntrydebitaccout(Long entrydebitaccout) {
            this.entrydebitaccout = entrydebitaccout;
        }

        public Long getEntrycreditaccout() {
            return entrycreditaccout;
        }

        public void setEntrycreditaccout(Long entrycreditaccout) {
            this.entrycreditaccout = entrycreditaccout;
        }

        public Long getEntrychangetype() {
            return entrychangetype;
        }

        public void setEntrychangetype(Long entrychangetype) {
            this.entrychangetype = entrychangetype;
        }

        public Long getEntrymultigaap() {
            return entrymultigaap;
        }

        public void setEntrymultigaap(Long entrymultigaap) {
            this.entrymultigaap = entrymultigaap;
        }

        public Long getEntrydatasort() {
            return entrydatasort;
        }

        public void setEntrydatasort(Long entrydatasort) {
            this.entrydatasort = entrydatasort;
        }

        public long getEntrycurrency() {
            return entrycurrency;
        }

        public void setEntrycurrency(long entrycurrency) {
            this.entrycurrency = entrycurrency;
        }

        public Long getEntrydim1() {
            return entrydim1;
        }

        public void setEntrydim1(Long entrydim1) {
            this.entrydim1 = entrydim1;
        }

        public Long getEntrydim2() {
            return entrydim2;
        }

        public void setEntrydim2(Long entrydim2) {
            this.entrydim2 = entrydim2;
        }

        public Long getEntrydim3() {
            return entrydim3;
        }

        public void setEntrydim3(Long entrydim3) {
            this.entrydim3 = entrydim3;
        }

        public Long getEntrydim4() {
            return entrydim4;
        }

        public void setEntrydim4(Long entrydim4) {
            this.entrydim4 = entrydim4;
        }

        public Long getEntrydim5() {
            return entrydim5;
        }

        public void setEntrydim5(Long entrydim5) {
            this.entrydim5 = entrydim5;
        }

        public Long getEntrydim6() {
            return entrydim6;
        }

        public void setEntrydim6(Long entrydim6) {
            this.entrydim6 = entrydim6;
        }

        public BigDecimal getEntrydebit() {
            return entrydebit;
        }

        public void setEntrydebit(BigDecimal entrydebit) {
            this.entrydebit = entrydebit;
        }

        public BigDecimal getEntrycredit() {
            return entrycredit;
        }

        public void setEntrycredit(BigDecimal entrycredit) {
            this.entrycredit = entrycredit;
        }

        public BigDecimal getEntrydebelimvalue() {
            return entrydebelimvalue;
        }

        public void setEntrydebelimvalue(BigDecimal entrydebelimvalue) {
            this.entrydebelimvalue = entrydebelimvalue;
        }

        public BigDecimal getEntrycreelimvalue() {
            return entrycreelimvalue;
        }

        public void setEntrycreelimvalue(BigDecimal entrycreelimvalue) {
            this.entrycreelimvalue = entrycreelimvalue;
        }

        public BigDecimal getMyecmoney() {
            return myecmoney;
        }

        public void setMyecmoney(BigDecimal myecmoney) {
            this.myecmoney = myecmoney;
        }

        public BigDecimal getOpecmoney() {
            return opecmoney;
        }

        public void setOpecmoney(BigDecimal opecmoney) {
            this.opecmoney = opecmoney;
        }

        public String getMycvtpath() {
            return mycvtpath;
        }

        public void setMycvtpath(String mycvtpath) {
            this.mycvtpath = mycvtpath;
        }

        public String getOpcvtpath() {
            return opcvtpath;
        }

        public void setOpcvtpath(String opcvtpath) {
            this.opcvtpath = opcvtpath;
        }

        public BigDecimal getMyrate() {
            return myrate;
        }

        public void setMyrate(BigDecimal myrate) {
            this.myrate = myrate;
        }

        public BigDecimal getOprate() {
            return oprate;
        }

        public void setOprate(BigDecimal oprate) {
            this.oprate = oprate;
        }

        public BigDecimal getMycvtmoney() {
            return mycvtmoney;
        }

        public void setMycvtmoney(BigDecimal mycvtmoney) {
            this.mycvtmoney = mycvtmoney;
        }

        public BigDecimal getOpcvtmoney() {
            return opcvtmoney;
        }

        public void setOpcvtmoney(BigDecimal opcvtmoney) {
            this.opcvtmoney = opcvtmoney;
        }

        public BigDecimal getCvtdifmoney() {
            return cvtdifmoney;
        }

        public void setCvtdifmoney(BigDecimal cvtdifmoney) {
            this.cvtdifmoney = cvtdifmoney;
        }

        public Long getMyaccount() {
            return myaccount;
        }

        public void setMyaccount(Long myaccount) {
            this.myaccount = myaccount;
        }

        public Long getOpaccount() {
            return opaccount;
        }

        public void setOpaccount(Long opaccount) {
            this.opaccount = opaccount;
        }

        public BigDecimal getOcmoney() {
            return ocmoney;
        }

        public void setOcmoney(BigDecimal ocmoney) {
            this.ocmoney = ocmoney;
        }

        public int getEntryDiffMode() {
            return entryDiffMode;
        }

        /**
         * Written by diffProcess with the mode actually used for the group, which may come from
         * the group map rather than from the argument.
         */
        public void setEntryDiffMode(int entryDiffMode) {
            this.entryDiffMode = entryDiffMode;
        }

        public int getEntryDiffMethod() {
            return entryDiffMethod;
        }

        public void setEntryDiffMethod(int entryDiffMethod) {
            this.entryDiffMethod = entryDiffMethod;
        }

        public int getDiffType() {
            return diffType;
        }

        public void setDiffType(int diffType) {
            this.diffType = diffType;
        }

        /**
         * Overrides the generated key in compareTo; this row is then compared by this string
         * against the other row's cached or generated key.
         */
        public void setSortKey(String sortKey) {
            this.sortKey = sortKey;
        }

        /**
         * The template entry supplies the group prefix in getGroup and the mapping account id.
         */
        public void setTmplEntry(CheckTmpl.Entry tmplEntry) {
            this.tmplEntry = tmplEntry;
        }

    }
}
