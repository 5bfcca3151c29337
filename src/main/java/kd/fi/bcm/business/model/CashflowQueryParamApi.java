/*
 * Collects the conditions of one general ledger cash flow query and turns them into JSON through
 * toString. Callers set organisation, book type, period and currency, add the amount fields to
 * select and name the cash flow items. They then add one assist filter and one group-by per assist
 * type before calling toString.
 */
package kd.fi.bcm.business.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.JSONUtils;

/**
 * 现金流量表查询参数（总账现金流量接口）；服务读取 toString 的 JSON 文本
 */
public class CashflowQueryParamApi {

    /**
     * Starts empty rather than null and is only appended to; the getter returns this live list.
     */
    private List<String> selectors = new ArrayList<>();
    private String orgNumber;
    private String bookTypeNumber;
    private String periodNumber;
    private String currencyNumber;
    /**
     * The array is stored exactly as passed, without a copy.
     */
    private String[] cfitemNumbers;
    /** 核算维度类型 -> 取值（为空表示不限） */
    private Map<String, List<String>> assgrp = new LinkedHashMap<>();
    /**
     * Group-by dimensions in the order they were added; adding the same one twice keeps both.
     */
    private List<String> groupBys = new ArrayList<>();

    public List<String> getSelectors() {
        return selectors;
    }

    public void addSelector(String selector) {
        selectors.add(selector);
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getBookTypeNumber() {
        return bookTypeNumber;
    }

    public void setBookTypeNumber(String bookTypeNumber) {
        this.bookTypeNumber = bookTypeNumber;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public String[] getCfitemNumbers() {
        return cfitemNumbers;
    }

    public void setCfitemNumbers(String[] cfitemNumbers) {
        this.cfitemNumbers = cfitemNumbers;
    }

    public Map<String, List<String>> getAssgrp() {
        return assgrp;
    }

    /**
     * A second call with the same assist type replaces the earlier values. The position from the
     * first put is kept, because LinkedHashMap preserves insertion order.
     */
    public void setAssgrp(String asstType, List<String> values) {
        assgrp.put(asstType, values);
    }

    public List<String> getGroupBys() {
        return groupBys;
    }

    public void addGroupBy(String groupBy) {
        groupBys.add(groupBy);
    }

    @Override
    public String toString() {
        try {
            return JSONUtils.toString(this);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.systemError, e);
        }
    }
}
