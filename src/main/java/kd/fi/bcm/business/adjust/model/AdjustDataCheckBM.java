/*
 * Copies a stored entry row into final fields once, in the constructor, so later changes to the
 * row are not seen. Balance checks then read the amounts through IAdjustDataModel, along with the
 * row's group number and org id.
 */
package kd.fi.bcm.business.adjust.model;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * An adjustment entry row as a balance check reads it: its group number, org and amounts, taken
 * from the stored row.
 */
public class AdjustDataCheckBM implements IAdjustDataModel {

    /**
     * Filled from the row's "groupnum" field.
     */
    private final String groumnum;
    private final long entity;
    private final boolean isdefaultcurrency;
    private final BigDecimal debit;
    private final BigDecimal credit;
    private final BigDecimal cvtbeforedebit;
    private final BigDecimal cvtbeforecredit;
    private final String entryrowtype;

    public AdjustDataCheckBM(DynamicObject entry) {
        this.groumnum = entry.getString("groupnum");
        Object org = entry.get("entity");
        // The org may be loaded as a referenced object or as a bare id. An object gives its "id",
        // a number is used as it is, and anything else, null included, becomes 0.
        this.entity = org instanceof DynamicObject ? ((DynamicObject) org).getLong("id")
                : org instanceof Number ? ((Number) org).longValue() : 0L;
        this.isdefaultcurrency = entry.getBoolean("isdefaultcurrency");
        this.debit = entry.getBigDecimal("debit");
        this.credit = entry.getBigDecimal("credit");
        this.cvtbeforedebit = entry.getBigDecimal("cvtbeforedebit");
        this.cvtbeforecredit = entry.getBigDecimal("cvtbeforecredit");
        Object rowType = entry.get("entryrowtype");
        // A stored "0" and a null both become null, so callers test a single value for an entered
        // row; for example "0" gives null while "1" stays "1".
        this.entryrowtype = rowType == null || "0".equals(rowType.toString()) ? null : rowType.toString();
    }

    public String getGroumnum() {
        return groumnum;
    }

    public long getEntity() {
        return entity;
    }

    @Override
    public boolean isdefaultcurrency() {
        return isdefaultcurrency;
    }

    @Override
    public BigDecimal getDebit() {
        return debit;
    }

    @Override
    public BigDecimal getCredit() {
        return credit;
    }

    @Override
    public BigDecimal getCvtbeforedebit() {
        return cvtbeforedebit;
    }

    @Override
    public BigDecimal getCvtbeforecredit() {
        return cvtbeforecredit;
    }

    @Override
    public String getEntryrowtype() {
        return entryrowtype;
    }
}
