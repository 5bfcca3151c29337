/*
 * Static helpers for adjustment records: the signed amount of an entry from its debit and credit,
 * and a deep copy of an adjustment object made with the platform's CloneUtils.
 */
package kd.fi.bcm.common.adjust;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Small steps of adjustment operations.
 */
public class AdjustOperationUtils {

    private AdjustOperationUtils() {
    }

    /** The amount of an entry: its debit less its credit (a missing side counts as 0). */
    public static BigDecimal handleSummoney(BigDecimal debit, BigDecimal credit) {
        // Example: debit 100 and credit 30 give 70; debit null and credit 30 give -30; both null
        // give 0.
        return (debit == null ? BigDecimal.ZERO : debit).subtract(credit == null ? BigDecimal.ZERO : credit);
    }

    /**
     * A deep copy of the adjustment or entry (with its entry rows), read from the store
     * (isOrmCopy) or not: the copy and its rows have no ids, so saving it makes new records.
     */
    public static DynamicObject copyDynamicObject(DynamicObject object, boolean isOrmCopy) {
        return (DynamicObject) new CloneUtils(false, true).clone(object);
    }
}
