/*
 * Static factory for CvtFactor; a null member array becomes an empty one, which gives a key of the
 * type name followed by a bar.
 */
package kd.fi.bcm.business.convert.factor;

import kd.fi.bcm.common.enums.CvtFactorEnum;

/** Makes the factor of a cell; the members are copied, so later changes of the row do not reach it. */
public class CvtFactorFactory {

    private CvtFactorFactory() {
    }

    public static CvtFactor instance(CvtFactorEnum type, String[] params) {
        return new CvtFactor(type, params == null ? new String[0] : params.clone());
    }
}
