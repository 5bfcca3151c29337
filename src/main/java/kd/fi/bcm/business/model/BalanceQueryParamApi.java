/*
 * Bean of query parameters for an account balance lookup: selectors, organisation(s), book,
 * period, currency, account table, per-account assistant combinations and group-by fields. Callers
 * build it with setters and add-methods, and toString turns it into a JSON string. The add-methods
 * skip duplicates, while the setters replace whole collections.
 */
package kd.fi.bcm.business.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.integration.util.IntergrationUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 科目余额表查询参数
 */
public class BalanceQueryParamApi {

    /**
     * Starts as an empty list so addSelector works without setup; setSelectors swaps in the
     * caller's list instead.
     */
    private List<String> selectors = new ArrayList<>();
    private String orgNumber;
    /**
     * Unlike the list and map fields, this stays null until setOrgNumbers is called.
     */
    private Set<String> orgNumbers;
    private String bookTypeNumber;
    private String bookNumber;

    public String getBookNumber() {
        return bookNumber;
    }

    public void setBookNumber(String bookNumber) {
        this.bookNumber = bookNumber;
    }

    private String periodNumber;

    private String currencyNumber;

    private String accountTableNumber;

    /**
     * Maps an account number to the distinct assistant type-to-value maps added for it through
     * addAccountAssgrp.
     */
    private Map<String, List<Map<String, String>>> accountAssgrp = new HashMap<>();

    /**
     * Empty by default; toString drops this key from the JSON while the map is empty.
     */
    private Map<String, List<String>> comassist = new HashMap(1);

    private List<String> groupBys = new ArrayList<>();

    /**
     * 穿透调整分录 合并到损益表项 : true
     **/
    private boolean isSubstractPL = false;

    /**
     * 是否查询特殊科目标记，默认true
     */
    private boolean isSpecialAccount = true;

    /**
     * Returns the same live list as getSelectors, so changes the caller makes to it change this
     * object.
     */
    public List<String> getSelector() {
        return selectors;
    }

    public void addSelector(String selector) {
        this.selectors.add(selector);
    }

    public List<String> getSelectors() {
        return selectors;
    }

    @SdkDeprecated
    public void setSelectors(List<String> selectors) {
        this.selectors = selectors;
    }

    public String getOrgNumber() {
        return orgNumber;
    }


    @SdkDeprecated
    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public Set<String> getOrgNumbers() {
        return orgNumbers;
    }

    public void setOrgNumbers(Set<String> orgNumbers) {
        this.orgNumbers = orgNumbers;
    }

    public String getBookTypeNumber() {
        return bookTypeNumber;
    }

    @SdkDeprecated
    public void setBookTypeNumber(String bookTypeNumber) {
        this.bookTypeNumber = bookTypeNumber;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    @SdkDeprecated
    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public String getAccountTableNumber() {
        return accountTableNumber;
    }

    public void setAccountTableNumber(String accountTableNumber) {
        this.accountTableNumber = accountTableNumber;
    }

    public Map<String, List<Map<String, String>>> getAccountAssgrp() {
        return accountAssgrp;
    }

    /**
     * 该字段废弃，请用addAccountAssgrp方法
     * @param accountAssgrp
     */
    @SdkDeprecated
    public void setAccountAssgrp(Map<String, List<Map<String, String>>> accountAssgrp) {
        this.accountAssgrp = accountAssgrp;
    }

    /**
     * Looks up the account's list or starts a new one. An empty map adds nothing but still
     * registers the account: adding ("1001", {}) gives "1001" -> []; adding ("1001", {dept=D1})
     * twice then gives one entry. A null map throws NullPointerException at isEmpty.
     */
    public void addAccountAssgrp(String account,Map<String,String> asstTypeValue){
        List<Map<String,String>> list=  accountAssgrp.getOrDefault(account,new ArrayList(10));
        if(!asstTypeValue.isEmpty()){
            if(!hasExit(list,asstTypeValue)){
                list.add(asstTypeValue);
            }
        }
        accountAssgrp.put(account, list);
    }

    /**
     * A linear scan using Map.equals, so two maps match when their keys and values are equal, even
     * if they are different objects.
     */
    private boolean hasExit(List<Map<String,String>> list,Map<String,String> asstTypeValue){
        for(Map<String,String> map:list){
            if(map.equals(asstTypeValue))return true;
        }
        return false;
    }

    public List<String> getGroupBy() {
        return groupBys;
    }

    @SdkDeprecated
    public void addGroupBy(String group) {
        // The contains check drops duplicates and keeps first-insertion order.
        if (!groupBys.contains(group)){
            groupBys.add(group);
        }
    }

    @Override
    public String toString() {
        // Serialises this bean to JSON, reads the JSON back as a Map to prune keys, then
        // serialises the Map again; the removed keys must match the property names JSONUtils
        // produces.
        try {
            String json= JSONUtils.toString(this);
            Map map = JSONUtils.cast(json,Map.class);
            if(((Map) map.get("comassist")).size()==0){
                map.remove("comassist");
            }
            // bookNumber goes into the output only when IntergrationUtil.isXkEpm() returns true.
            if (!IntergrationUtil.isXkEpm()) {
                map.remove("bookNumber");
            }
            return JSONUtils.toString(map);
        } catch (Exception e) {
            // Any serialisation failure becomes an unchecked KDException with systemError, so
            // toString throws rather than returning partial text.
            throw new KDException(BosErrorCode.systemError,e);
        }
    }

    public boolean isSubstractPL() {
        return isSubstractPL;
    }

    public void setSubstractPL(boolean substractPL) {
        isSubstractPL = substractPL;
    }

    public boolean isSpecialAccount() {
        return isSpecialAccount;
    }

    public void setSpecialAccount(boolean specialAccount) {
        isSpecialAccount = specialAccount;
    }

    public Map<String, List<String>> getComassist() {
        return comassist;
    }

    public void setComassist(Map<String, List<String>> comassist) {
        this.comassist = comassist;
    }
}
