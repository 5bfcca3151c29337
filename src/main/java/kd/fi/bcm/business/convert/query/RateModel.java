/*
 * Wraps one rate row and its direction, and reads rates from it by field. getRateByNumber maps a
 * rate account number to a row field through ExchageRateServiceHelper and returns null when
 * anything is missing. getPeriodendRate and getAverageRate read fixed fields and return zero
 * instead, so callers must know which convention they rely on.
 */
package kd.fi.bcm.business.convert.query;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;

/**
 * One rate row of a rate scheme for a source and a target currency. A row kept as source -> target
 * is applied by multiplying; a row found only as target -> source is applied by dividing
 * ({@link #isMultiply()} false).
 */
public class RateModel {

    /** No rate for the pair; compared by identity. */
    public static final RateModel EMPTY_RATE_MODEL = new RateModel(null, true);

    private final DynamicObject rateRow;
    private final boolean multiply;

    public RateModel(DynamicObject rateRow, boolean multiply) {
        this.rateRow = rateRow;
        this.multiply = multiply;
    }

    public boolean isMultiply() {
        return multiply;
    }

    /** Identifies the rate row and its direction, for caches keyed by rate. */
    public String getTag() {
        // For example, a row with id 1001 that was found only the other way round gives
        // "1001|false"; the empty model gives "empty".
        return rateRow == null ? "empty" : rateRow.get("id") + "|" + multiply;
    }

    /**
     * The stored rate of a rate account number (ClosingRate, AverageRate, UserdefinedRate, BOYRate,
     * ...), or null when the row has no such rate.
     */
    public BigDecimal getRateByNumber(String rateNumber) {
        if (rateRow == null || rateNumber == null) {
            return null;
        }
        // A rate number that has no mapped field, or whose field the row lacks, gives null rather
        // than an error.
        String field = ExchageRateServiceHelper.getRateAccountField(rateNumber);
        if (field == null || !rateRow.containsProperty(field)) {
            return null;
        }
        return rateRow.getBigDecimal(field);
    }

    public BigDecimal getPeriodendRate() {
        return rateValue("periodend");
    }

    public BigDecimal getAverageRate() {
        return rateValue("average");
    }

    private BigDecimal rateValue(String field) {
        // A null row, an absent field and a null value all give zero, so this path never returns
        // null.
        if (rateRow == null || !rateRow.containsProperty(field) || rateRow.getBigDecimal(field) == null) {
            return BigDecimal.ZERO;
        }
        return rateRow.getBigDecimal(field);
    }
}
