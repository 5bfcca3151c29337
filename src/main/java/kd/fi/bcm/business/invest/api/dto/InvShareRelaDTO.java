/*
 * Carries one shareholding relation's fields, from holder and investee numbers, share scale and
 * investment amount to creator and creation time, plus an open key-value map for extra properties.
 * Most members are plain getters and setters. Only the property map has behaviour: it is created
 * lazily by the first getProperty or setProperty call.
 */
package kd.fi.bcm.business.invest.api.dto;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * @Description 持股关系DTO
 */
public class InvShareRelaDTO {
    /**
     * All fields are wrapper or reference types, so each is null until set.
     */
    private Boolean saveFlag;
    private Long modelId;
    private String shareHolderNum;
    private String investeeCompanyNum;
    private String invChangeTypeNum;
    private Boolean iscontrol;
    private BigDecimal shareScale;
    private Date investDate;
    private BigDecimal investAmount;
    private String holderCurrencyNum;
    private String remark;
    private String shareCaseNum;
    private Long creatorId;
    private Date createTime;
    /**
     * Null until the first getProperty or setProperty call; after that, the same HashMap is used
     * by all three property methods.
     */
    private Map<String, Object> _properties;

    /**
     * The result is cast to whatever type the caller assigns it to, so a value of another type
     * fails with ClassCastException at the caller rather than here. A missing key gives null, and
     * even a read creates the empty map.
     */
    @SuppressWarnings("unchecked")
    public <T> T getProperty(final String key) {
        if (_properties == null) {
            _properties = new HashMap<String, Object>(5);
        }
        return (T) _properties.get(key);
    }

    /**
     * Putting an existing key replaces its earlier value; HashMap also accepts null keys and
     * values.
     */
    public void setProperty(final String key, Object value) {
        if (_properties == null) {
            _properties = new HashMap<String, Object>(5);
        }
        _properties.put(key, value);
    }

    /**
     * Returns null if no property method has run yet, and otherwise the live internal map, not a
     * copy.
     */
    public Map<String, Object> getProperties() {
        return _properties;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getShareHolderNum() {
        return shareHolderNum;
    }

    public void setShareHolderNum(String shareHolderNum) {
        this.shareHolderNum = shareHolderNum;
    }

    public String getInvesteeCompanyNum() {
        return investeeCompanyNum;
    }

    public void setInvesteeCompanyNum(String investeeCompanyNum) {
        this.investeeCompanyNum = investeeCompanyNum;
    }

    public String getInvChangeTypeNum() {
        return invChangeTypeNum;
    }

    public void setInvChangeTypeNum(String invChangeTypeNum) {
        this.invChangeTypeNum = invChangeTypeNum;
    }

    /**
     * Returns a Boolean that may be null, so callers must null-check it before using it as a
     * condition.
     */
    public Boolean isIscontrol() {
        return iscontrol;
    }

    public void setIscontrol(Boolean iscontrol) {
        this.iscontrol = iscontrol;
    }

    public BigDecimal getShareScale() {
        return shareScale;
    }

    public void setShareScale(BigDecimal shareScale) {
        this.shareScale = shareScale;
    }

    public Date getInvestDate() {
        return investDate;
    }

    public void setInvestDate(Date investDate) {
        this.investDate = investDate;
    }

    public BigDecimal getInvestAmount() {
        return investAmount;
    }

    public void setInvestAmount(BigDecimal investAmount) {
        this.investAmount = investAmount;
    }

    public String getHolderCurrencyNum() {
        return holderCurrencyNum;
    }

    public void setHolderCurrencyNum(String holderCurrencyNum) {
        this.holderCurrencyNum = holderCurrencyNum;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getShareCaseNum() {
        return shareCaseNum;
    }

    public void setShareCaseNum(String shareCaseNum) {
        this.shareCaseNum = shareCaseNum;
    }

    public Boolean getSaveFlag() {
        return saveFlag;
    }

    public void setSaveFlag(Boolean saveFlag) {
        this.saveFlag = saveFlag;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
