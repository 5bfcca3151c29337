/*
 * Applies restrictions that come from model configuration and platform features rather than from
 * the adjustment data. Button checks always hide a fixed group of buttons, then hide more
 * depending on the CM051 parameter and the CMLink feature. Text checks depend on isHwApp and the
 * isStockOrgModifiable child parameter.
 */
package kd.fi.bcm.business.adjust.controller.newstrategy.manual;

import java.util.Map;

import kd.fi.bcm.business.adjust.controller.newstrategy.AbstractNewAdjustStrategy;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.adjust.AdjustControlTypeEnum;
import kd.fi.bcm.common.util.BlackListUtils;

/*
    手工调整业务单元控制
    1、流程状态控制
    2、来源控制
    3、配置控制
 */
public class ManualAdjustConfigStrategy extends AbstractNewAdjustStrategy<AdjustModel> {


    @Override
    public void check(Map<String, Integer> getPageControls) {

        if (AdjustControlTypeEnum.BTN_CONTROL == _ctx().getControlType()) {
            // These seven buttons are hidden on every button check, before any configuration is
            // read.
            hideControl("btn_check");
            hideControl("btn_changeliststyle");
            hideControl("btn_changeorgstyle");
            hideControl("btn_compute");
            hideControl("btn_cancel_submit");
            hideControl("btn_cancel_ratify");
            hideControl("btn_ratify");
            // The model id is converted to a Long for the parameter lookup. When CM051 is false,
            // the same-column button is hidden.
            if (!ConfigServiceHelper.getBoolParam(Long.valueOf(_ctx().getModelId()), "CM051")) {
                hideControl("btn_showsamecolmun");
            }
            // When the CMLink feature is reported, the linkage buttons and the linkcreatetype key
            // are hidden together.
            if (BlackListUtils.hasFeatureInCm("CMLink")) {
                hideControl("btn_viewlinkage");
                hideControl("btn_checkTarLinkRepeat");
                hideControl("btn_entrysearch");
                hideControl("linkcreatetype");
            }

        } else if (AdjustControlTypeEnum.TEXT_CONTROL == _ctx().getControlType()) {
            if (ConfigServiceHelper.isHwApp()) {
                hideControl("linkcreatetype");
                hideControl("multiplecurrencytext");
                hideControl("foreigncurrencytext");
            }
            // The child parameter is read per model. When it is false, ischeckolaporg is hidden,
            // the same key other strategies may also hide.
            boolean isStockOrgModifiable = ConfigServiceHelper.getBoolChildParam(_ctx().getModelId(), "isStockOrgModifiable", "isStockOrgModifiable");
            if (!isStockOrgModifiable) {
                hideControl("ischeckolaporg");
            }
        }
    }
}
