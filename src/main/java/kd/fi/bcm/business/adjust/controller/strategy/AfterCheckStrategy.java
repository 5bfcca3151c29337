/*
 * Copies a control model's visible and enable flags onto the page view under the model's key; it
 * reads them at call time, so a strategy that changes the model after this one has no effect on
 * the page.
 */
package kd.fi.bcm.business.adjust.controller.strategy;

import kd.fi.bcm.business.adjust.controller.AdjustStyleContext;
import kd.fi.bcm.business.adjust.controller.model.IControlModel;

/** Runs last: shows, hides, enables and disables the control on the page as decided before. */
public class AfterCheckStrategy implements IAdjustStrategy {

    @Override
    public void check(AdjustStyleContext context, IControlModel controlModel) {
        context.getView().setVisible(controlModel.isVisible(), controlModel.getKey());
        context.getView().setEnable(controlModel.isEnable(), controlModel.getKey());
    }
}
