/*
 * Hides the same-column view button when the adjustment's model has its CM051 boolean parameter
 * turned off.
 */
package kd.fi.bcm.business.adjust.controller.strategy;

import kd.fi.bcm.business.adjust.controller.AdjustStyleContext;
import kd.fi.bcm.business.adjust.controller.model.IControlModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

/** Buttons of the adjustment list that the model's settings switch off. */
public class AdjustConfigStrategy extends AbstractAdjustStrategy {

    @Override
    protected void checkBtnControl(AdjustStyleContext context, IControlModel controlModel) {
        // The same-column view needs model parameter CM051.
        if (context.getModelId() != null && !ConfigServiceHelper.getBoolParam(context.getModelId(), "CM051")) {
            hideControl("btn_showsamecolmun");
        }
    }
}
