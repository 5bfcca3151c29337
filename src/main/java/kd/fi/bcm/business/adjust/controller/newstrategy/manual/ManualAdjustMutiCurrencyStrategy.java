/*
 * Hides currency-related controls when the adjustment is not multi-currency and has no
 * pre-conversion currency. The same two-part condition guards the button and text branches, so the
 * buttons and the fields are hidden under identical data.
 */
package kd.fi.bcm.business.adjust.controller.newstrategy.manual;

import java.util.Map;

import kd.fi.bcm.business.adjust.controller.newstrategy.AbstractNewAdjustStrategy;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.common.enums.adjust.AdjustControlTypeEnum;

/*
    手工调整业务单元控制
    1、流程状态控制
    2、来源控制
    3、配置控制
 */
public class ManualAdjustMutiCurrencyStrategy extends AbstractNewAdjustStrategy<AdjustModel> {


    @Override
    public void check(Map<String, Integer> getPageControls) {

        AdjustModel adjustModel = getDataModel();

        if (AdjustControlTypeEnum.BTN_CONTROL == _ctx().getControlType()) {
            // Both parts must hold: multiplecurrency is "0" and the pre-conversion currency id is
            // 0. For example, "0" with id 5 keeps all three buttons.
            if ("0".equals(adjustModel.getMultiplecurrency()) && adjustModel.getCvtBeforeCurrencyId() == 0) {
                hideControl("btn_cvtcurrencyset");
                hideControl("btn_adddiffentry");
                hideControl("btn_showmorecurrency");
            }
        } else if (AdjustControlTypeEnum.TEXT_CONTROL == _ctx().getControlType()) {
            // The condition repeats the button branch so the currency fields disappear exactly
            // when the currency buttons do.
            if ("0".equals(adjustModel.getMultiplecurrency()) && adjustModel.getCvtBeforeCurrencyId() == 0) {
                hideControl("multiplecurrencytext"); // 是否多币别参数
                hideControl("foreigncurrencytext"); // 原币／汇率参数
            }
        }
    }
}
