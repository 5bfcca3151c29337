/*
 * Sets each CVT formula's value from the context's external data provider. The first parameter
 * text is tried as the key, then the whole formula text, and the formula fails with an
 * EvalException when neither key is present.
 */
package kd.fi.bcm.business.formula.calculate.cvt;

import java.util.List;

import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.calculate.IExternalDataProvider;
import kd.fi.bcm.business.formula.model.cvt.CvtFormula;
import kd.fi.bcm.fel.exception.EvalException;

/**
 * CVT("prefix@Factor"): a conversion factor such as a rate, supplied by the conversion's data
 * provider under the parameter text, or else under the formula text.
 */
public class CvtCalculate extends AbstractCalculate<CvtFormula> {

    /**
     * The factors come from the conversion's provider; nothing to prepare.
     */
    @Override
    protected void initFormula() {
        // the provider is set on the context by the conversion
    }

    @Override
    protected void execCalculate(List<CvtFormula> formulas) {
        // Without a provider, every formula gets the not-found exception.
        IExternalDataProvider provider = _ctx.getExternalDataProvider();
        for (CvtFormula f : formulas) {
            String param = f.getParamList().isEmpty() ? "" : f.getParamList().get(0).toString();
            // containsKey is checked before get, so a key stored with a null value still counts as
            // found and sets null.
            if (provider != null && provider.containsKey(param)) {
                f.setValue(provider.get(param));
            } else if (provider != null && provider.containsKey(f.toString())) {
                f.setValue(provider.get(f.toString()));
            } else {
                f.setException(new EvalException(String.format("conversion factor %s not found.", param)));
            }
        }
    }
}
