/*
 * Conversion context for an adjustment entry: it hands the model, target currency and fixed scope
 * to the base context and overrides willBeConvert so that standard conversion never runs for it.
 */
package kd.fi.bcm.business.convert.ctx;

/**
 * The context of an adjustment entry's conversion: only its members are used (to find the rate a
 * user-defined formula names); nothing is converted in the cube.
 */
public class CvtContext4Adjust extends CvtContext {

    public CvtContext4Adjust(SimpleVo model, SimpleVo cvtCurrency, FixScopeParameter fixScope) {
        super(model, cvtCurrency, fixScope, false);
    }

    @Override
    public boolean willBeConvert() {
        return false;
    }
}
