/*
 * Accumulates the rows of one balance group with running debit and credit totals, then reports
 * their difference and whether it lies within a tolerance.
 */
package kd.fi.bcm.business.adjust.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One balance group of an adjustment (a group number, or an org): its rows and the totals of their
 * debit and credit.
 */
public class AdjustBalanceCheckModel {

    private final String groupKey;
    private final List<DynamicObject> rows = new ArrayList<>(10);
    /**
     * Totals start at zero, so a group with no rows, or with only null amounts, balances.
     */
    private BigDecimal debitSum = BigDecimal.ZERO;
    private BigDecimal creditSum = BigDecimal.ZERO;

    public AdjustBalanceCheckModel(String groupKey) {
        this.groupKey = groupKey;
    }

    public void addRow(DynamicObject row, BigDecimal debit, BigDecimal credit) {
        rows.add(row);
        // A null amount adds nothing, but the row is still kept.
        if (debit != null) {
            debitSum = debitSum.add(debit);
        }
        if (credit != null) {
            creditSum = creditSum.add(credit);
        }
    }

    public String getGroupKey() {
        return groupKey;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public BigDecimal getDebitSum() {
        return debitSum;
    }

    public BigDecimal getCreditSum() {
        return creditSum;
    }

    /** Debit less credit: what a credit line must add (or a debit line take away) to balance. */
    public BigDecimal getDiffSum() {
        return debitSum.subtract(creditSum);
    }

    /** Balanced when debit and credit differ by no more than the allowed tolerance. */
    public boolean isDataBalance(BigDecimal tolerance) {
        // Example: debit 100.00 and credit 99.99 differ by 0.01, which is balanced for tolerance
        // 0.01 and not for a null tolerance, since null counts as zero.
        BigDecimal allowed = tolerance == null ? BigDecimal.ZERO : tolerance;
        return getDiffSum().abs().compareTo(allowed) <= 0;
    }
}
