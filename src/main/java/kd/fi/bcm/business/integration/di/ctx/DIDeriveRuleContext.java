/*
 * Holds the settings for one derive-rule run: a number and name, the derive rules (built from a
 * record's entry rows or set directly), the extracted table name kept in lower case, an execute id
 * and an add-from-id flag. Each value is filled in through a constructor or setter, and nothing
 * here checks that they agree with one another.
 */
package kd.fi.bcm.business.integration.di.ctx;

import java.util.Collection;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.integration.di.model.DIDeriveRule;

/**
 * description:推导规则设置上下文
 */
public class DIDeriveRuleContext {

    /**
     * 描述:推导规则列表
     */
    Collection<DIDeriveRule> diDeriveRuleList;

    /**
     * 描述:抽取的表名
     */
    private String tableName;

    private Long executeId;

    private String number;

    private String name;

    /**
     * Starts false and changes only through setAddFromId.
     */
    private boolean isAddFromId = false;

    /**
     * This constructor leaves the rule list null until setDiDeriveRuleList is called.
     */
    public DIDeriveRuleContext(String number, String name) {
        this.name = name;
        this.number = number;

    }

    /**
     * Number and name come from the record's fields, and the rules are built from its entryentity
     * rows with the field prefix "f" when needTableFieldPrefix is true, otherwise with no prefix.
     */
    public DIDeriveRuleContext(DynamicObject dy,boolean needTableFieldPrefix) {
        // Delegates to the two-argument constructor first, so number and name are set before the
        // rule list is built.
        this(dy.getString("number"),dy.getString("name"));
        diDeriveRuleList = DIDeriveRule.transform(dy.getDynamicObjectCollection("entryentity"),needTableFieldPrefix ? "f" : "");
    }

    public Collection<DIDeriveRule> getDiDeriveRuleList() {
        return diDeriveRuleList;
    }

    public void setDiDeriveRuleList(Collection<DIDeriveRule> diDeriveRuleList) {
        this.diDeriveRuleList = diDeriveRuleList;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        // Stored lower-cased with the English locale, so "T_ABC" becomes "t_abc" whatever the
        // default locale is. A null argument throws NullPointerException here.
        this.tableName = tableName.toLowerCase(Locale.ENGLISH);
    }

    public Long getExecuteId() {
        return executeId;
    }

    public void setExecuteId(Long executeId) {
        this.executeId = executeId;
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

    public boolean isAddFromId() {
        return isAddFromId;
    }

    public void setAddFromId(boolean addFromId) {
        isAddFromId = addFromId;
    }

}
