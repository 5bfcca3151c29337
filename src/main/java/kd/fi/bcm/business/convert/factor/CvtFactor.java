/*
 * Value object naming one factor type for one cell's members; its key is the name CvtDataProvider
 * uses to look up the factor's prepared value.
 */
package kd.fi.bcm.business.convert.factor;

import java.util.Arrays;

import kd.fi.bcm.common.enums.CvtFactorEnum;

/** A conversion factor of one cell: which factor, for which members. */
public class CvtFactor {

    private final CvtFactorEnum type;
    private final String[] params;

    public CvtFactor(CvtFactorEnum type, String[] params) {
        this.type = type;
        this.params = params;
    }

    public CvtFactorEnum getType() {
        return type;
    }

    public String[] getParams() {
        return params;
    }

    /** Identifies the factor's value: its name and the cell's members. */
    public String getKey() {
        // Type name and members joined by a bar: type T with members A and B gives T|A|B, and with
        // no members it gives T|.
        return type.name() + "|" + String.join("|", params);
    }

    @Override
    public boolean equals(Object o) {
        // Compares the member arrays element by element, so two factors built from equal rows are
        // equal and appendOnlyFactor keeps only one of them.
        return o instanceof CvtFactor && type == ((CvtFactor) o).type && Arrays.equals(params, ((CvtFactor) o).params);
    }

    @Override
    public int hashCode() {
        return 31 * type.hashCode() + Arrays.hashCode(params);
    }

    @Override
    public String toString() {
        return getKey();
    }
}
