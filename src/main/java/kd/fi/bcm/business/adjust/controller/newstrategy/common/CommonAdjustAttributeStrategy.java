/*
 * For text-control checks, hides the ischeckolaporg and isbaseaccessible fields. Other control
 * types add nothing, and the control map is never read.
 */
package kd.fi.bcm.business.adjust.controller.newstrategy.common;

import java.util.Map;

import kd.fi.bcm.business.adjust.controller.newstrategy.AbstractNewAdjustStrategy;
import kd.fi.bcm.business.adjust.model.AdjustTemplateModel;
import kd.fi.bcm.common.enums.adjust.AdjustControlTypeEnum;

public class CommonAdjustAttributeStrategy extends AbstractNewAdjustStrategy<AdjustTemplateModel> {


    @Override
    public void check(Map<String, Integer> getPageControls) {
        if (AdjustControlTypeEnum.TEXT_CONTROL == _ctx().getControlType()) {
            hideControl("ischeckolaporg");
            hideControl("isbaseaccessible");
        }
    }


}
