/*
 * Hides or disables manual-adjustment controls according to the adjustment's workflow status. The
 * status is resolved once from the model, then each control type gets its own rules. Buttons get a
 * per-status hide list, plus permission-based hiding in the audit, commit and ratify states. Text
 * and basedata controls are all disabled in those same three states.
 */
package kd.fi.bcm.business.adjust.controller.newstrategy.manual;

import java.util.Map;

import kd.fi.bcm.business.adjust.controller.newstrategy.AbstractNewAdjustStrategy;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustControlTypeEnum;

/*
    手工调整业务单元控制
    1、流程状态控制
    2、来源控制
    3、配置控制
 */
public class ManualAdjustFlowStatusStrategy extends AbstractNewAdjustStrategy<AdjustModel> {


    @Override
    public void check(Map<String, Integer> getPageControls) {

        AdjustModel adjustModel = getDataModel();
        // This single status value drives the locked-state checks and the switch in every branch.
        RptAdjustStatusEnum status = RptAdjustStatusEnum.getStatusEnumBy(adjustModel.getStatus());

        if (AdjustControlTypeEnum.BTN_CONTROL == _ctx().getControlType()) {

            //行权限和主业务单元都没有行权限，查看状态
            if (status == RptAdjustStatusEnum.AUDIT || status == RptAdjustStatusEnum.COMMIT || status == RptAdjustStatusEnum.RATIFY) {
                getPageControls.forEach((controlKey, permType) -> {
                    if (permType == 1) {
                        hideControl(controlKey);
                    }
                });
            }

            // Each case only adds keys, so anything hidden by the permission loop above stays
            // hidden.
            switch (status) {
                // TEMPSAVE has no break, so it hides submit and then also runs the SAVE and BACK
                // rules.
                case TEMPSAVE:
                    hideControl("btn_submit");
                    // 暂存状态同样执行保存状态的控制
                case SAVE:
                case BACK:
                    hideControl("btn_ratify");
                    // In save, back or temp-save state, the audit button stays visible only when
                    // the model's CM046 parameter is true.
                    if (!ConfigServiceHelper.getBoolParam(Long.valueOf(_ctx().getModelId()),"CM046")){
                        hideControl("btn_audit");
                    }
                    hideControl("btn_cancel_submit");
                    hideControl("btn_cancel_ratify");
                    hideControl("btn_back");
                    hideControl("btn_elim"); //应用抵消和外币折算按钮屏蔽
                    hideControl("btn_continue");
                    hideControl("btn_entrysearch"); // 共享按钮隐藏
                    hideControl("btn_shareentrysearch");
                    hideControl("btn_sharesetting");
                    break;
                // Commit disables save rather than hiding it, and unlike ratify it hides cancel
                // ratify but keeps the back button.
                case COMMIT:
                    hideControl("btn_spiltscrean");
                    hideControl("btn_tempsave");
                    hideControl("btn_submit");
                    hideControl("btn_cancel_ratify");
                    hideControl("btn_ratify");
                    hideControl("btn_cancel_submit");
                    disableControl("btn_save");
                    hideControl("btn_elim"); //应用抵消和外币折算按钮屏蔽
                    hideControl("btn_continue");
                    hideControl("btn_createlinkage");
                    hideControl("btn_addentry");
                    hideControl("btn_adddiffentry");
                    hideControl("btn_layout");
                    hideControl("btn_entrysearch"); // 共享按钮隐藏
                    hideControl("btn_shareentrysearch");
                    hideControl("btn_sharesetting");
                    break;
                // Ratify matches commit except that it hides back and leaves cancel ratify
                // visible.
                case RATIFY:
                    hideControl("btn_spiltscrean");
                    hideControl("btn_tempsave");
                    hideControl("btn_submit");
                    hideControl("btn_cancel_submit");
                    hideControl("btn_ratify");
                    hideControl("btn_back");
                    disableControl("btn_save");
                    hideControl("btn_elim"); //应用抵消和外币折算按钮屏蔽
                    hideControl("btn_continue");
                    hideControl("btn_createlinkage");
                    hideControl("btn_addentry");
                    hideControl("btn_adddiffentry");
                    hideControl("btn_layout");
                    hideControl("btn_entrysearch"); // 共享按钮隐藏
                    hideControl("btn_shareentrysearch");
                    hideControl("btn_sharesetting");
                    break;
                // Audit hides audit and cancel ratify. Unlike commit and ratify, it leaves back,
                // elim, continue and the share buttons visible.
                case AUDIT:
                    hideControl("btn_spiltscrean");
                    hideControl("btn_tempsave");
                    hideControl("btn_submit");
                    hideControl("btn_cancel_submit");
                    hideControl("btn_ratify");
                    hideControl("btn_cancel_ratify");
                    hideControl("btn_audit");
                    hideControl("btn_createlinkage");
                    hideControl("btn_addentry");
                    hideControl("btn_adddiffentry");
                    hideControl("btn_layout");
                    disableControl("btn_save");
                    break;
                // Any other status adds no status-specific rules.
                default:
                    break;
            }

        } else if (AdjustControlTypeEnum.TEXT_CONTROL == _ctx().getControlType()) {

            // In the locked states every listed text control is disabled, whatever its permission
            // type.
            if (status == RptAdjustStatusEnum.AUDIT || status == RptAdjustStatusEnum.COMMIT || status == RptAdjustStatusEnum.RATIFY) {
                getPageControls.forEach((controlKey, permType) -> {
                    disableControl(controlKey);
                });
            }

            // This runs for every status, outside the locked-state check.
            hideControl("balancetext"); // 平衡分录直接隐藏
        }else if(AdjustControlTypeEnum.BASEDATA_CONTROL == _ctx().getControlType()){

            // Basedata controls follow the same locked-state rule as text controls but get no
            // extra hidden field.
            if (status == RptAdjustStatusEnum.AUDIT || status == RptAdjustStatusEnum.COMMIT || status == RptAdjustStatusEnum.RATIFY) {
                getPageControls.forEach((controlKey, permType) -> {
                    disableControl(controlKey);
                });
            }

        }
    }
}
