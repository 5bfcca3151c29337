/*
 * Disables controls of an adjustment opened from a working paper template: buttons and text fields
 * only when the context reports no data permission, basic-data member fields always. Each check
 * disables the control it is given, by that control's own key, rather than a fixed list of keys.
 */
package kd.fi.bcm.business.adjust.controller.strategy;

import kd.fi.bcm.business.adjust.controller.AdjustStyleContext;
import kd.fi.bcm.business.adjust.controller.model.IControlModel;

/**
 * An adjustment opened from a working paper template: without permission on its data nothing can
 * be changed; its common dimension members come from the template and stay as they are.
 */
public class AdjustPaperTemplateStrategy extends AbstractAdjustStrategy {

    @Override
    protected void checkBtnControl(AdjustStyleContext context, IControlModel controlModel) {
        if (!context.isDataPerm()) {
            disableControl(controlModel.getKey());
        }
    }

    @Override
    protected void checkTextControl(AdjustStyleContext context, IControlModel controlModel) {
        if (!context.isDataPerm()) {
            disableControl(controlModel.getKey());
        }
    }

    @Override
    protected void checkBaseDataControl(AdjustStyleContext context, IControlModel controlModel) {
        disableControl(controlModel.getKey());
    }
}
