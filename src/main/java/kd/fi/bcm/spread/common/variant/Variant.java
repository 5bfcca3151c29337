/*
 * Wraps one BigDecimal so that multiplying report values stays exact and never meets a null.
 */
package kd.fi.bcm.spread.common.variant;

import java.math.BigDecimal;

/**
 * A numeric cell value for report arithmetic, held exactly as a decimal.
 */
public class Variant {

    private final BigDecimal value;

    public Variant(double value) {
        // BigDecimal.valueOf goes through Double.toString, so 0.1 becomes exactly 0.1 rather than
        // the long binary expansion that new BigDecimal(0.1) would give.
        this.value = BigDecimal.valueOf(value);
    }

    public Variant(BigDecimal value) {
        // A null decimal is read as zero.
        this.value = value == null ? BigDecimal.ZERO : value;
    }

    public Variant multiply(Variant other) {
        return new Variant(value.multiply(other.value));
    }

    public BigDecimal toBigDecimal() {
        return value;
    }
}
