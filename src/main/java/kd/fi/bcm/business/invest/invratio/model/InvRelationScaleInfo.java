/*
 * Mutable carrier of one share ratio: model, scenario, year and period ids; relation type and
 * category; and org unit, shareholder and invested company, each held by number and by id. Rules
 * fill it through setters and write confirmed values into the map, keyed by codes such as those of
 * InvConfirmScaleEnum. Every field but the map starts null.
 */
package kd.fi.bcm.business.invest.invratio.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 一条股比（投资对在某体系、情景、年、期间、组织单位下的确认比例），供规则写入或删除。
 */
public class InvRelationScaleInfo {

    private Long model;
    private Long scenario;
    private Long year;
    private Long period;
    /** 股比类型编码 */
    private String relationType;
    /** 类型分类：关系类股比或变动类型股比 */
    private String categorized;
    /** 组织单位编码 */
    private String orgUnit;
    /**
     * Ids sit beside the numbers and are set separately; nothing in this class keeps the two in
     * step.
     */
    private Long orgUnitId;
    /** 投资单位（股东）编码 */
    private String shareholder;
    private Long shareholderId;
    /** 被投资单位编码 */
    private String investCompany;
    private Long investCompanyId;
    /** 确认比例：比例编码 -> 百分比值 */
    private Map<String, BigDecimal> confirmScaleMap = new HashMap<>(8);
    /** 计算方式：1 重算，2 重算保留手工修改 */
    private String calcType;

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getScenario() {
        return scenario;
    }

    public void setScenario(Long scenario) {
        this.scenario = scenario;
    }

    public Long getYear() {
        return year;
    }

    public void setYear(Long year) {
        this.year = year;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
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

    public String getOrgUnit() {
        return orgUnit;
    }

    public void setOrgUnit(String orgUnit) {
        this.orgUnit = orgUnit;
    }

    public Long getOrgUnitId() {
        return orgUnitId;
    }

    public void setOrgUnitId(Long orgUnitId) {
        this.orgUnitId = orgUnitId;
    }

    public String getShareholder() {
        return shareholder;
    }

    public void setShareholder(String shareholder) {
        this.shareholder = shareholder;
    }

    public Long getShareholderId() {
        return shareholderId;
    }

    public void setShareholderId(Long shareholderId) {
        this.shareholderId = shareholderId;
    }

    public String getInvestCompany() {
        return investCompany;
    }

    public void setInvestCompany(String investCompany) {
        this.investCompany = investCompany;
    }

    public Long getInvestCompanyId() {
        return investCompanyId;
    }

    public void setInvestCompanyId(Long investCompanyId) {
        this.investCompanyId = investCompanyId;
    }

    /**
     * Returns the map itself, not a copy, so callers write ratios straight into it.
     */
    public Map<String, BigDecimal> getConfirmScaleMap() {
        return confirmScaleMap;
    }

    /**
     * Replaces the whole map, and accepts null, after which getConfirmScaleMap returns null.
     */
    public void setConfirmScaleMap(Map<String, BigDecimal> confirmScaleMap) {
        this.confirmScaleMap = confirmScaleMap;
    }

    public String getCalcType() {
        return calcType;
    }

    /**
     * A String here, unlike the int of InvRelationRuleContext, so copying a calc type between the
     * two needs a conversion.
     */
    public void setCalcType(String calcType) {
        this.calcType = calcType;
    }
}
