/*
 * Expression text with the distinct factors it reads, in the order they were first added;
 * CvtDataProvider looks factors up here by type name.
 */
package kd.fi.bcm.business.convert.factor;

import java.util.ArrayList;
import java.util.List;

/** The right side of a conversion: a formula and the factors it reads. */
public class CvtFactorExpress {

    private final String express;
    private final List<CvtFactor> factors = new ArrayList<>(4);

    public CvtFactorExpress(String express) {
        this.express = express;
    }

    /** Adds a factor the formula reads, once. */
    public void appendOnlyFactor(CvtFactor factor) {
        // Relies on CvtFactor.equals, so the same type with other members is added as a second
        // factor.
        if (!factors.contains(factor)) {
            factors.add(factor);
        }
    }

    public String getExpress() {
        return express;
    }

    public List<CvtFactor> getFactors() {
        return factors;
    }

    /** The factor of the given name the formula reads, or null. */
    public CvtFactor getFactor(String name) {
        // Returns the first factor whose type name matches, so when two factors share a type only
        // the one added first is ever found by name.
        for (CvtFactor factor : factors) {
            if (factor.getType().name().equals(name)) {
                return factor;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return express;
    }
}
