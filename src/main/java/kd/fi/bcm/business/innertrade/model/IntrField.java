/*
 * Holds the description of one sheet column, as IntrMergeContext builds it from an extension
 * model's dimensions and fields and as saveReport reads it when rows are stored. Number, name,
 * bound field and data type are fixed by the constructor. Show type, dimension, formula,
 * calculation order and the key and read-only flags are set afterwards, so they keep their
 * defaults (null, 0, false) until a caller sets them.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;

import kd.fi.bcm.common.Pair;

/**
 * A column of an intercompany sheet: its number and name, the stored column it is bound to, its
 * data type, how it is shown ("F7" for a member of a dimension), the dimension it takes members of,
 * the formula that fills it and the order formulas are calculated in, and whether it is part of
 * the key rows are matched by or cannot be edited.
 */
public class IntrField implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    /**
     * Name of the stored column a row value is written to; IntrReportHelper.saveReport sets each
     * value under this name, not under the number.
     */
    private String boundField;
    private String dataType;
    private String showType;
    private Pair<Long, String> dimInfo;
    private String formula;
    /**
     * Defaults to 0, so a formula column whose order was never set is grouped with order 0 when
     * formulas are ordered.
     */
    private int calcSeq;
    private boolean joinKey;
    private boolean readOnly;

    public IntrField(Long id, String number, String name, String boundField, String dataType) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.boundField = boundField;
        this.dataType = dataType;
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

    public String getBoundField() {
        return boundField;
    }

    public String getDataType() {
        return dataType;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    /** The dimension (id, number) whose members the field holds. */
    public Pair<Long, String> getDimInfo() {
        return dimInfo;
    }

    public void setDimInfo(Pair<Long, String> dimInfo) {
        this.dimInfo = dimInfo;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public int getCalcSeq() {
        return calcSeq;
    }

    public void setCalcSeq(int calcSeq) {
        this.calcSeq = calcSeq;
    }

    public boolean isJoinKey() {
        return joinKey;
    }

    public void setJoinKey(boolean joinKey) {
        this.joinKey = joinKey;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
