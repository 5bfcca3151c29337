/*
 * Hides the conversion buttons and the multiple- and foreign-currency text fields when the
 * adjustment uses one currency and has no conversion; the button check and the text check share
 * the same single-currency test.
 */
package kd.fi.bcm.business.adjust.controller.strategy;

import kd.fi.bcm.business.adjust.controller.AdjustStyleContext;
import kd.fi.bcm.business.adjust.controller.model.IControlModel;
import kd.fi.bcm.business.adjust.model.AdjustModel;

/** An adjustment in one currency without conversion has no currency settings to show. */
public class AdjustMutiCurrencyStrategy extends AbstractAdjustStrategy {

    @Override
    protected void checkBtnControl(AdjustStyleContext context, IControlModel controlModel) {
        if (isSingleCurrency(context)) {
            hideControl("btn_cvtcurrencyset");
            hideControl("btn_adddiffentry");
            hideControl("btn_showmorecurrency");
        }
    }

    @Override
    protected void checkTextControl(AdjustStyleContext context, IControlModel controlModel) {
        if (isSingleCurrency(context)) {
            hideControl("multiplecurrencytext");
            hideControl("foreigncurrencytext");
        }
    }

    /**
     * Single currency means the multiple-currency flag is the string "0" and the
     * currency-before-conversion id is 0; with no adjustment in the context the result is false
     * and nothing is hidden.
     */
    private static boolean isSingleCurrency(AdjustStyleContext context) {
        AdjustModel adjust = context.getAdjust();
        return adjust != null && "0".equals(adjust.getMultiplecurrency()) && adjust.getCvtBeforeCurrencyId() == 0;
    }
}
