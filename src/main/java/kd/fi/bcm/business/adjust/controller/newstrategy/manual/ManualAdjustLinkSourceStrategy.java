/*
 * Adjusts controls according to whether the page was opened from linked data and how the
 * adjustment was created by linkage. The isLinkPage flag is read once from the context and drives
 * both the button and the text branch.
 */
package kd.fi.bcm.business.adjust.controller.newstrategy.manual;

import java.util.Map;

import kd.fi.bcm.business.adjust.controller.newstrategy.AbstractNewAdjustStrategy;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.common.enums.adjust.AdjustControlTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;

/*
    手工调整业务单元控制
    1、流程状态控制
    2、来源控制
    3、配置控制
 */
public class ManualAdjustLinkSourceStrategy extends AbstractNewAdjustStrategy<AdjustModel> {


    @Override
    public void check(Map<String, Integer> getPageControls) {

        AdjustModel adjustModel = getDataModel();
        // The cast to a primitive boolean needs the isLinkPage property to hold a Boolean.
        Boolean isLinkPage = (boolean) _ctx().getProperty("isLinkPage"); //是否是关联查询,判断是否通过关联数据进入
        if (AdjustControlTypeEnum.BTN_CONTROL == _ctx().getControlType()) {
            // A link page hides linkage viewing, difference entries and copying. Otherwise only
            // btn_viewadjust is hidden.
            if (isLinkPage) {
                hideControl("btn_viewlinkage");
                hideControl("btn_adddiffentry");
                hideControl("btn_copy");
            } else {
                hideControl("btn_viewadjust");
            }
            //关联调整隐藏，通过关联调整调整进入录入界面生成的，不支持再次生成
            if (AdjustLinkCreateEnum.COMMONADJUST.getStatus().equals(adjustModel.getLinkCreateType()) || isLinkPage) {
                hideControl("btn_createlinkage");
            }
        } else if (AdjustControlTypeEnum.TEXT_CONTROL == _ctx().getControlType()) {
            // On a link page, the link create type and journal type stay visible but read-only.
            if (isLinkPage) {
                disableControl("linkcreatetype");
                disableControl("journaltype");
            } else {
                //不是通过关联数据进入时隐藏关联信息
                hideControl("linkinfo");
            }
        }
    }
}
