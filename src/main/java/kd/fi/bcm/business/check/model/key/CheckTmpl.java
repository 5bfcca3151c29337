/*
 * Holds one check template in memory. It has scalar settings such as number, name, difference mode
 * and method, elimination type and formulas, plus ordered lists of Entry rows, common-member rows
 * and spread-member rows. Each Entry carries account numbers, change types and dimension details
 * grouped by sign in EntryDetailWithSign objects, for both the normal and the elimination side.
 * Identity rests on id alone: equals, hashCode and compareTo ignore every other field, so two
 * templates with the same id collide in sets and maps. An untyped property map lets callers attach
 * extra values by string key, and the group DC flag is kept there under "balance".
 */
package kd.fi.bcm.business.check.model.key;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.check.entrydetail.CheckTmplEntryDetail;
import kd.fi.bcm.common.Pair;

public class CheckTmpl implements Comparable<CheckTmpl> {

    /**
     * This is the only field read by equals, hashCode and compareTo. Changing it after the
     * template has been put in a hash set or map leaves the template filed under the old hash.
     */
    private Long id;
    private String number;
    private String name;
    private int diffMode;
    private int diffMethod;//差异处理方式
    private int elimType;
    private boolean isSingleDc;

    private int isLinkage;//联动标识

    private String diffModeFormula;//差异值公式
    private String resolvedFormula; //确认值公式
    private String journalType; // 调整日记账类型
    private Long adjustCatalogId; // 调整日记账类型目录ID

    /**
     * Stays null until setEntries runs. The getter hands back this same list object, so a caller
     * who changes the returned list changes the template.
     */
    private List<Entry> entries;

    private List<ComMembEntry> comMembEntries;

    private List<SpreadMembEntry> spreadMembEntries;

    private String checkconfig; //核对配置

    private Long diffAuditTrail;

    private Long templatecatalogId;

    //通用属性
    private Map<String, Object> property = new HashMap<>();

    /**
     * Overwrites any value already stored under the key. The key space is shared with isGroupDC
     * and setGroupDC, which use "balance", so putting "balance" here also changes the group DC
     * flag.
     */
    public void put(String key, Object value) {
        this.property.put(key, value);
    }

    /**
     * The cast is unchecked, so T is whatever the caller assigns the result to. A stored value of
     * another type fails with ClassCastException at the caller's assignment, not here, and a
     * missing key yields null.
     */
    public <T> T get(String key) {
        return (T) this.property.get(key);
    }

    /**
     * Casts and unboxes the "balance" property, so setGroupDC, or put with a Boolean, must run
     * first. A missing value throws NullPointerException and a non-Boolean value throws
     * ClassCastException, instead of returning false.
     */
    public boolean isGroupDC() {
        return (Boolean) this.get("balance");
    }

    /**
     * Stores the flag in the property map rather than in a field, boxed to Boolean so that
     * isGroupDC can cast it back. The single DC flag, by contrast, lives in its own field.
     */
    public void setGroupDC(boolean v) {
        this.put("balance", v);
    }

    public boolean isSingleDc() {
        return isSingleDc;
    }

    public void setSingleDc(boolean singleDc) {
        isSingleDc = singleDc;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public int getDiffMode() {
        return diffMode;
    }

    public int getElimType() {
        return elimType;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public List<ComMembEntry> getComMembEntries() {
        return comMembEntries;
    }

    public List<SpreadMembEntry> getSpreadMembEntries() {
        return spreadMembEntries;
    }

    public String getCheckconfig() {
        return checkconfig;
    }

    /**
     * Returns the raw int flag, not a boolean, so callers must compare it against a value rather
     * than test it directly.
     */
    public int isLinkage() {
        return isLinkage;
    }

    public void setCheckconfig(String checkconfig) {
        this.checkconfig = checkconfig;
    }

    public Long getDiffAuditTrail() {
        return diffAuditTrail;
    }

    public void setDiffAuditTrail(Long diffAuditTrail) {
        this.diffAuditTrail = diffAuditTrail;
    }

    public Long getTemplatecatalogId() {
        return templatecatalogId;
    }

    public void setTemplatecatalogId(Long templatecatalogId) {
        this.templatecatalogId = templatecatalogId;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDiffMode(int diffMode) {
        this.diffMode = diffMode;
    }

    public void setElimType(int elimType) {
        this.elimType = elimType;
    }

    public void setEntries(List<Entry> entries) {
        this.entries = entries;
    }

    public void setComMembEntries(List<ComMembEntry> comMembEntries) {
        this.comMembEntries = comMembEntries;
    }

    public void setSpreadMembEntries(List<SpreadMembEntry> spreadMembEntries) {
        this.spreadMembEntries = spreadMembEntries;
    }

    public void setLinkage(int linkage) {
        isLinkage = linkage;
    }

    public String getDiffModeFormula() {
        return diffModeFormula;
    }

    public void setDiffModeFormula(String diffModeFormula) {
        this.diffModeFormula = diffModeFormula;
    }

    public String getResolvedFormula() {
        return resolvedFormula;
    }

    public void setResolvedFormula(String resolvedFormula) {
        this.resolvedFormula = resolvedFormula;
    }

    public String getJournalType() {
        return journalType;
    }

    public void setJournalType(String journalType) {
        this.journalType = journalType;
    }

    public Long getAdjustCatalogId() {
        return adjustCatalogId;
    }

    public void setAdjustCatalogId(Long adjustCatalogId) {
        this.adjustCatalogId = adjustCatalogId;
    }

    public int getDiffMethod() {
        return diffMethod;
    }

    public void setDiffMethod(int diffMethod) {
        this.diffMethod = diffMethod;
    }

    /**
     * Orders by id, ascending. When this template has no id the result is 0 whatever the argument
     * holds. The argument must not be null, because its id field is read.
     */
    @Override
    public int compareTo(CheckTmpl o) {
        return this.id != null ? this.id.compareTo(o.id) : 0;
    }

    /**
     * Lists id, number, name, the two mode fields and all three entry lists, each through its own
     * toString. Formulas, journal fields, the linkage flag and the property map are left out.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("id=").append(this.id).append(',');
        sb.append("number=").append(this.number).append(',');
        sb.append("name=").append(this.name).append(',');
        sb.append("diffMode").append(this.diffMode).append(',');
        sb.append("elimType").append(this.elimType).append(',');
        sb.append("entries").append(this.entries).append(',');
        sb.append("comMembEntries").append(this.comMembEntries).append(',');
        sb.append("spreadMembEntries").append(this.spreadMembEntries);
        return sb.toString();
    }

    /**
     * A null id hashes like id 0. This keeps hashCode consistent with equals, where two templates
     * without ids count as equal.
     */
    @Override
    public int hashCode() {
        if (this.id == null) {
            return Long.hashCode(0L);
        }
        return Long.hashCode(this.id.longValue());
    }

    /**
     * Matches any CheckTmpl instance with the same id, including subclasses. Two templates without
     * ids are equal to each other, while a template with an id never equals one without.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CheckTmpl)) {
            return false;
        }
        Long oid = ((CheckTmpl) o).id;
        if (oid == null && this.id == null) {
            return true;
        }
        return oid != null && oid.equals(this.id);
    }

    /**
     * One row of the template. It keeps account numbers, change type and dimension details for the
     * normal side next to their elimination counterparts, and its two dimension lists hold
     * sign-grouped details. Every field starts at null, 0 or false until its setter runs, and the
     * getters return the stored collections themselves, not copies.
     */
    public static class Entry {

        private int dc;
        private int accountdc;
        private int seq;
        private String entrymyop;
        private String entrygroup;
        private Long mappingAccountId;
        /**
         * Held as sets, so a number given twice is kept once. Iteration order depends on the Set
         * implementation the caller passes in.
         */
        private Set<String> accountNumbers;
        private Set<String> elimAccountNumbers;
        private Long changetype;
        private String changetypeNumber;
        private Long elimChangetype;
        private String elimChangetypeNumber;
        private Set<String> ruleNumbers;
        private Set<String> datasortNumbers;
        private Long mycompany;
        private String mycompanyNumber;
        private List<EntryDetailWithSign> dims;
        private List<EntryDetailWithSign> elimDims;
        /**
         * These two fields are protected rather than private, so subclasses and code in this
         * package can reach them directly, not only through the accessors.
         */
        protected boolean diffitem;
        protected Long entryId;


        public int getAccountdc() {
            return accountdc;
        }

        public void setAccountdc(int accountdc) {
            this.accountdc = accountdc;
        }


        public Long getMappingAccountId() {
            return mappingAccountId;
        }

        public void setMappingAccountId(Long mappingAccountId) {
            this.mappingAccountId = mappingAccountId;
        }

        public Set<String> getAccountNumbers() {
            return accountNumbers;
        }

        public void setAccountNumbers(Set<String> accountNumbers) {
            this.accountNumbers = accountNumbers;
        }

        public Set<String> getElimAccountNumbers() {
            return elimAccountNumbers;
        }

        public void setElimAccountNumbers(Set<String> elimAccountNumbers) {
            this.elimAccountNumbers = elimAccountNumbers;
        }

        public List<EntryDetailWithSign> getDims() {
            return dims;
        }

        public void setDims(List<EntryDetailWithSign> dims) {
            this.dims = dims;
        }

        public List<EntryDetailWithSign> getElimDims() {
            return elimDims;
        }

        public void setElimDims(List<EntryDetailWithSign> elimDims) {
            this.elimDims = elimDims;
        }

        public int getSeq() {
            return seq;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }

        public String getEntrymyop() {
            return entrymyop;
        }

        public void setEntrymyop(String entrymyop) {
            this.entrymyop = entrymyop;
        }

        public String getEntrygroup() {
            return entrygroup;
        }

        public void setEntrygroup(String entrygroup) {
            this.entrygroup = entrygroup;
        }

        /**
         * Prints every field, including the nested dimension lists through
         * EntryDetailWithSign.toString.
         */
        @Override
        public String toString() {
            return "Entry{" +
                    "dc=" + dc +
                    ", accountdc=" + accountdc +
                    ", seq=" + seq +
                    ", entrymyop='" + entrymyop + '\'' +
                    ", entrygroup='" + entrygroup + '\'' +
                    ", mappingAccountId=" + mappingAccountId +
                    ", accountNumbers=" + accountNumbers +
                    ", elimAccountNumbers=" + elimAccountNumbers +
                    ", changetype=" + changetype +
                    ", changetypeNumber='" + changetypeNumber + '\'' +
                    ", elimChangetype=" + elimChangetype +
                    ", elimChangetypeNumber='" + elimChangetypeNumber + '\'' +
                    ", ruleNumbers=" + ruleNumbers +
                    ", datasortNumbers=" + datasortNumbers +
                    ", mycompany=" + mycompany +
                    ", mycompanyNumber='" + mycompanyNumber + '\'' +
                    ", dims=" + dims +
                    ", elimDims=" + elimDims +
                    ", diffitem=" + diffitem +
                    ", entryId=" + entryId +
                    '}';
        }

        public int getDc() {
            return dc;
        }

        public Long getChangetype() {
            return changetype;
        }

        public String getChangetypeNumber() {
            return changetypeNumber;
        }

        public Long getElimChangetype() {
            return elimChangetype;
        }

        public String getElimChangetypeNumber() {
            return elimChangetypeNumber;
        }


        public void setElimChangetype(Long elimChangetype) {
            this.elimChangetype = elimChangetype;
        }

        public void setElimChangetypeNumber(String elimChangetypeNumber) {
            this.elimChangetypeNumber = elimChangetypeNumber;
        }

        public Set<String> getRuleNumbers() {
            return ruleNumbers;
        }

        public void setRuleNumbers(Set<String> ruleNumbers) {
            this.ruleNumbers = ruleNumbers;
        }

        public Set<String> getDatasortNumbers() {
            return datasortNumbers;
        }

        public void setDatasortNumbers(Set<String> datasortNumbers) {
            this.datasortNumbers = datasortNumbers;
        }

        public boolean isDiffitem() {
            return diffitem;
        }

        public void setDc(int dc) {
            this.dc = dc;
        }

        public void setChangetype(Long changetype) {
            this.changetype = changetype;
        }

        public void setChangetypeNumber(String changetypeNumber) {
            this.changetypeNumber = changetypeNumber;
        }

        public Long getMycompany() {
            return mycompany;
        }

        public String getMycompanyNumber() {
            return mycompanyNumber;
        }

        public void setMycompany(Long mycompany) {
            this.mycompany = mycompany;
        }

        public void setMycompanyNumber(String mycompanyNumber) {
            this.mycompanyNumber = mycompanyNumber;
        }

        public void setDiffitem(boolean diffitem) {
            this.diffitem = diffitem;
        }

        public Long getEntryId() {
            return entryId;
        }

        public void setEntryId(Long entryId) {
            this.entryId = entryId;
        }
    }

    /**
     * Groups a list of template entry details under one sign string. The constructor fills only
     * sign and details, so numberSet and numberIdMap stay null until their setters run. toString
     * leaves numberIdMap out.
     */
    public static class EntryDetailWithSign {

        protected String sign;
        protected Set<String> numberSet;
        protected Map<String, Pair<Boolean, Long>> numberIdMap;
        protected List<CheckTmplEntryDetail> details;

        public EntryDetailWithSign(String sign, List<CheckTmplEntryDetail> details) {
            this.sign = sign;
            this.details = details;
        }

        public String getSign() {
            return sign;
        }

        public void setSign(String sign) {
            this.sign = sign;
        }

        public Set<String> getNumberSet() {
            return numberSet;
        }

        public void setNumberSet(Set<String> numberSet) {
            this.numberSet = numberSet;
        }

        public Map<String, Pair<Boolean, Long>> getNumberIdMap() {
            return numberIdMap;
        }

        public void setNumberIdMap(Map<String, Pair<Boolean, Long>> numberIdMap) {
            this.numberIdMap = numberIdMap;
        }

        public List<CheckTmplEntryDetail> getDetails() {
            return details;
        }

        public void setDetails(List<CheckTmplEntryDetail> details) {
            this.details = details;
        }

        @Override
        public String toString() {
            return "EntryDetailWithSign{" +
                    "sign=" + sign +
                    ", numberSet=" + numberSet +
                    ", details=" + details +
                    '}';
        }
    }

    /**
     * Ties a member id to a dimension id with a sequence number. The constructor sets all three,
     * and the setters may replace any of them later.
     */
    public static class ComMembEntry {

        private Long membid;
        private Long dimid;
        private int seq;

        public ComMembEntry(Long membid, Long dimid, int seq) {
            this.membid = membid;
            this.dimid = dimid;
            this.seq = seq;
        }

        public Long getMembid() {
            return membid;
        }

        public Long getDimid() {
            return dimid;
        }

        public int getSeq() {
            return seq;
        }

        public void setMembid(Long membid) {
            this.membid = membid;
        }

        public void setDimid(Long dimid) {
            this.dimid = dimid;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }

    }

    /**
     * Has the same shape as ComMembEntry but is a separate type, so the template's common-member
     * list and spread-member list cannot be swapped at compile time.
     */
    public static class SpreadMembEntry {

        private Long membid;
        private Long dimid;
        private int seq;

        public SpreadMembEntry(Long membid, Long dimid, int seq) {
            this.membid = membid;
            this.dimid = dimid;
            this.seq = seq;
        }

        public Long getMembid() {
            return membid;
        }

        public Long getDimid() {
            return dimid;
        }

        public int getSeq() {
            return seq;
        }

        public void setMembid(Long membid) {
            this.membid = membid;
        }

        public void setDimid(Long dimid) {
            this.dimid = dimid;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }

    }

}
