/*
 * Holds one parsed template row: fixed dimension members and other cell values keyed by column in
 * rowData, the debit or credit direction, a formula or literal amount, and any floating dimension
 * scopes. CommonAdjustTemplateModel fills it while reading the sheet, and clone lets callers copy
 * a row and change its rowData without touching the original.
 */
package kd.fi.bcm.business.adjust.model;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.adjust.formula.model.DimFloatScopePackage;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.util.CollectionUtil;

public class CommonTemplateEntry implements Serializable, Cloneable {

    private static final long serialVersionUID=1L;
    private Set<Long> floatScopeSet;
    private DimFloatScopePackage dimFloatScopePackage;
    private boolean isBalanceLine;
    private int row = 0;
    private DrCRDirectEnum dc;
    /**
     * Defaults to true, so an entry whose setHasFormula was never called counts as having a
     * formula.
     */
    private boolean hasFormula = true;
    private String orginFormula;
    private BigDecimal value;
    private List<String> floatFormulas;
    private Map<String, Object> rowData = Maps.newHashMap();

    public boolean isBalanceLine() {
        // A flagged row with a literal amount is not a balance line; both the flag and a formula
        // are required.
        return isBalanceLine && hasFormula;
    }

    public void setBalanceLine(boolean balanceLine) {
        isBalanceLine = balanceLine;
    }

    public DrCRDirectEnum getDc() {
        return dc;
    }

    public void setDc(DrCRDirectEnum dc) {
        this.dc = dc;
    }

    public Map<String, Object> getRowData() {
        return rowData;
    }

    public void setRowData(Map<String, Object> rowData) {
        this.rowData = rowData;
    }

    public boolean isHasFormula() {
        return hasFormula;
    }

    public void setHasFormula(boolean hasFormula) {
        this.hasFormula = hasFormula;
    }

    public String getOrginFormula() {
        return orginFormula;
    }

    public void setOrginFormula(String orginFormula) {
        this.orginFormula = orginFormula;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public List<String> getFloatFormulas() {
        if(floatFormulas == null) {
            // Without explicit float formulas this is a one-element list holding orginFormula,
            // which may itself be null.
            return Collections.singletonList(orginFormula);
        }
        return floatFormulas;
    }


    public void setRow(int row) {
        this.row = row;
    }

    public int getRow() {
        return row;
    }

    public void setDimFloatScopePackage(DimFloatScopePackage dimFloatScopePackage) {
        this.dimFloatScopePackage = dimFloatScopePackage;
    }

    public DimFloatScopePackage getDimFloatScopePackage() {
        return dimFloatScopePackage;
    }

    public void setFloatFormulas(List<String> floatFormulas) {
        this.floatFormulas = floatFormulas;
    }

    @Override
    public CommonTemplateEntry clone() {
        try {
            CommonTemplateEntry entry = (CommonTemplateEntry)super.clone();
            entry.setRowData((Map<String, Object>) ((HashMap)getRowData()).clone());
            return entry;
        } catch (CloneNotSupportedException e) {
            throw new KDBizException("CommonTemplateEntry.clone fail:" + e.getMessage());
        }
    }

    public void setFloatScopeSet(Set<Long> floatScopeSet) {
        this.floatScopeSet = floatScopeSet;
    }

    public boolean isFloat() {
        // True when the row's floatscope map had at least one entry.
        return !CollectionUtil.isEmpty(floatScopeSet);
    }

}
