/*
 * Holds one entry row of a check difference record as a mutable bean whose field names follow an
 * f-prefixed column style. Ids are boxed Longs and amounts are BigDecimal, so unset values are
 * null, except the ones the constructor and field initializers set to 0L. No method validates,
 * converts or derives anything; callers fill the bean through setters and read it back through
 * getters.
 */
package kd.fi.bcm.business.check.bizrule;

import java.math.BigDecimal;

/**
 * 差异记录分录字段bean
 */
public class CheckRecordEntryField {
    private Long fentryid;
    private Long fmodelid;
    private Long fsceneid;
    private Long fyearid;
    private Long fperiodid;
    private Long fprocessid;
    private Long faudittrailid;
    /**
     * Initialized here rather than in the constructor, like fmycompanyid. Either way, a freshly
     * built entry reads 0 for both, not null.
     */
    private Long forgid = 0L;
    private Long fcompanyid;
    private Long fchangetypeid;
    private Long fmultigaapid;
    private Long fcurrencyid;
    /**
     * Six fixed dimension slots, fdim1 to fdim6. The constructor sets each to 0L, so an unused
     * slot reads 0 rather than null.
     */
    private Long fdim1;
    private Long fdim2;
    private Long fdim3;
    private Long fdim4;
    private Long fdim5;
    private Long fdim6;
    /**
     * fdc, fmerge, fisdiffitem and fdifftype are plain Strings with no default, so they stay null
     * until set.
     */
    private String fdc;
    private String fmerge;
    private Long fid;
    /**
     * Debit and credit amounts are separate BigDecimal fields that both start null. Code that adds
     * or compares them must handle an amount that was never set.
     */
    private BigDecimal fdebelimvalue;
    private BigDecimal fcreelimvalue;
    private String fisdiffitem;
    private Long fdebitaccoutid;
    private Long fcreditaccoutid;
    /**
     * fseq is a String, not a number. Compared as text, "10" sorts before "9".
     */
    private String fseq;
    private Long fentrydatasort;
    private Long fmycompanyid = 0L;
    private Long fmyaccount;
    private Long fopaccount;
    private String fdifftype;
    /**
     * fgroupkey, fentrydiffmode and fentrydiffmethod are plain Strings, unlike the
     * DiffModeEnum/DiffMethodEnum pair in CheckParam. Any conversion between the two forms happens
     * outside this bean.
     */
    private String fgroupkey;
    private String fentrydiffmode;
    private String fentrydiffmethod;

    /**
     * Zeroes fcompanyid, the six fdim slots, fentrydatasort and fmultigaapid, so these read 0 on a
     * new entry. fentryid, fid, the model, scene, year, period, process and currency ids, the
     * accounts and both amounts stay null until set.
     */
    public CheckRecordEntryField() {
        this.fcompanyid = 0L;
        this.fdim1 = 0L;
        this.fdim2 = 0L;
        this.fdim3 = 0L;
        this.fdim4 = 0L;
        this.fdim5 = 0L;
        this.fdim6 = 0L;
        this.fentrydatasort = 0L;
        this.fmultigaapid = 0L;
    }

    public Long getFentryid() {
        return fentryid;
    }

    public void setFentryid(Long fentryid) {
        this.fentryid = fentryid;
    }

    public Long getFmodelid() {
        return fmodelid;
    }

    public void setFmodelid(Long fmodelid) {
        this.fmodelid = fmodelid;
    }

    public Long getFsceneid() {
        return fsceneid;
    }

    public void setFsceneid(Long fsceneid) {
        this.fsceneid = fsceneid;
    }

    public Long getFyearid() {
        return fyearid;
    }

    public void setFyearid(Long fyearid) {
        this.fyearid = fyearid;
    }

    public Long getFperiodid() {
        return fperiodid;
    }

    public void setFperiodid(Long fperiodid) {
        this.fperiodid = fperiodid;
    }

    public Long getFprocessid() {
        return fprocessid;
    }

    public void setFprocessid(Long fprocessid) {
        this.fprocessid = fprocessid;
    }

    public Long getFaudittrailid() {
        return faudittrailid;
    }

    public void setFaudittrailid(Long faudittrailid) {
        this.faudittrailid = faudittrailid;
    }

    public Long getForgid() {
        return forgid;
    }

    /**
     * Setters store the argument as given. Passing null here, or to any zero-defaulted field,
     * replaces the 0L default with null.
     */
    public void setForgid(Long forgid) {
        this.forgid = forgid;
    }

    public Long getFcompanyid() {
        return fcompanyid;
    }

    public void setFcompanyid(Long fcompanyid) {
        this.fcompanyid = fcompanyid;
    }

    public Long getFchangetypeid() {
        return fchangetypeid;
    }

    public void setFchangetypeid(Long fchangetypeid) {
        this.fchangetypeid = fchangetypeid;
    }

    public Long getFmultigaapid() {
        return fmultigaapid;
    }

    public void setFmultigaapid(Long fmultigaapid) {
        this.fmultigaapid = fmultigaapid;
    }

    public Long getFcurrencyid() {
        return fcurrencyid;
    }

    public void setFcurrencyid(Long fcurrencyid) {
        this.fcurrencyid = fcurrencyid;
    }

    public Long getFdim1() {
        return fdim1;
    }

    public void setFdim1(Long fdim1) {
        this.fdim1 = fdim1;
    }

    public Long getFdim2() {
        return fdim2;
    }

    public void setFdim2(Long fdim2) {
        this.fdim2 = fdim2;
    }

    public Long getFdim3() {
        return fdim3;
    }

    public void setFdim3(Long fdim3) {
        this.fdim3 = fdim3;
    }

    public Long getFdim4() {
        return fdim4;
    }

    public void setFdim4(Long fdim4) {
        this.fdim4 = fdim4;
    }

    public Long getFdim5() {
        return fdim5;
    }

    public void setFdim5(Long fdim5) {
        this.fdim5 = fdim5;
    }

    public Long getFdim6() {
        return fdim6;
    }

    public void setFdim6(Long fdim6) {
        this.fdim6 = fdim6;
    }

    public String getFdc() {
        return fdc;
    }

    public void setFdc(String fdc) {
        this.fdc = fdc;
    }

    public String getFmerge() {
        return fmerge;
    }

    public void setFmerge(String fmerge) {
        this.fmerge = fmerge;
    }

    public Long getFid() {
        return fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public BigDecimal getFdebelimvalue() {
        return fdebelimvalue;
    }

    public void setFdebelimvalue(BigDecimal fdebelimvalue) {
        this.fdebelimvalue = fdebelimvalue;
    }

    public BigDecimal getFcreelimvalue() {
        return fcreelimvalue;
    }

    public void setFcreelimvalue(BigDecimal fcreelimvalue) {
        this.fcreelimvalue = fcreelimvalue;
    }

    public String getFisdiffitem() {
        return fisdiffitem;
    }

    public void setFisdiffitem(String fisdiffitem) {
        this.fisdiffitem = fisdiffitem;
    }

    public Long getFdebitaccoutid() {
        return fdebitaccoutid;
    }

    public void setFdebitaccoutid(Long fdebitaccoutid) {
        this.fdebitaccoutid = fdebitaccoutid;
    }

    public Long getFcreditaccoutid() {
        return fcreditaccoutid;
    }

    public void setFcreditaccoutid(Long fcreditaccoutid) {
        this.fcreditaccoutid = fcreditaccoutid;
    }

    public String getFseq() {
        return fseq;
    }

    public void setFseq(String fseq) {
        this.fseq = fseq;
    }

    public Long getFentrydatasort() {
        return fentrydatasort;
    }

    public void setFentrydatasort(Long fentrydatasort) {
        this.fentrydatasort = fentrydatasort;
    }

    public Long getFmycompanyid() {
        return fmycompanyid;
    }

    public void setFmycompanyid(Long fmycompanyid) {
        this.fmycompanyid = fmycompanyid;
    }

    public Long getFmyaccount() {
        return fmyaccount;
    }

    public void setFmyaccount(Long fmyaccount) {
        this.fmyaccount = fmyaccount;
    }

    public Long getFopaccount() {
        return fopaccount;
    }

    public void setFopaccount(Long fopaccount) {
        this.fopaccount = fopaccount;
    }

    public String getFdifftype() {
        return fdifftype;
    }

    public void setFdifftype(String fdifftype) {
        this.fdifftype = fdifftype;
    }

    public String getFgroupkey() {
        return fgroupkey;
    }

    public void setFgroupkey(String fgroupkey) {
        this.fgroupkey = fgroupkey;
    }

    public String getFentrydiffmode() {
        return fentrydiffmode;
    }

    public void setFentrydiffmode(String fentrydiffmode) {
        this.fentrydiffmode = fentrydiffmode;
    }

    public String getFentrydiffmethod() {
        return fentrydiffmethod;
    }

    public void setFentrydiffmethod(String fentrydiffmethod) {
        this.fentrydiffmethod = fentrydiffmethod;
    }
}
