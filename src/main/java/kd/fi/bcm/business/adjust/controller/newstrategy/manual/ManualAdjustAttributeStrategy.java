/*
 * Hides or disables manual-adjustment controls from the adjustment's own attributes and two
 * context flags. Button checks act on journal type, check record id, whether the page was opened
 * from the adjustment list, and base accessibility. Text checks act on process relation and
 * whether the page was opened as a link page.
 */
package kd.fi.bcm.business.adjust.controller.newstrategy.manual;

import java.util.Map;

import kd.fi.bcm.business.adjust.controller.newstrategy.AbstractNewAdjustStrategy;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustControlTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

/*
    手工调整业务单元控制
    1、流程状态控制
    2、来源控制
    3、配置控制
 */
public class ManualAdjustAttributeStrategy extends AbstractNewAdjustStrategy<AdjustModel> {


    @Override
    public void check(Map<String, Integer> getPageControls) {

        AdjustModel adjustModel = getDataModel();

        if (AdjustControlTypeEnum.BTN_CONTROL == _ctx().getControlType()) {

            // The journal type integer is turned into its string key to find the enum. Types other
            // than period, year and normal hide neither button group.
            JournalTypeEnum journalType = JournalTypeEnum.getEumByKey(Integer.toString(adjustModel.getJournaltype()));
            if (JournalTypeEnum.PERIOD == journalType || JournalTypeEnum.YEAR == journalType) {
                hideControl("btn_normal_to_period");
                hideControl("btn_normal_to_year");
            } else if (JournalTypeEnum.NORMAL == journalType) {
                hideControl("btn_continue_to_normal");
            }

            // With no valid check record id there is no record to view, so the view button is
            // hidden.
            if (!LongUtil.isvalidLong(adjustModel.getCheckrecordId())) {
                hideControl("btn_viewcheckrecord");
            }

            // The cast to a primitive boolean needs the showAdjustList property to hold a Boolean.
            boolean showAdjustList = (boolean) _ctx().getProperty("showAdjustList"); //是否通过调整单列表被打开
            if (!showAdjustList) {
                hideControl("btn_last");
                hideControl("btn_next");
            }

            if (adjustModel.isBaseAccessible()) {
                hideControl("btn_saveastmp");
            }

        } else if (AdjustControlTypeEnum.TEXT_CONTROL == _ctx().getControlType()) {

            // Entity and ischeckolaporg stay visible only for processes the pool treats as
            // related.
            if (!OrgRelaProcessMembPool.isRelaProcess(adjustModel.getProcess())) {
                hideControl("entity");
                hideControl("ischeckolaporg");
            }

            //是否通过关联数据打开，业务类型控制
            Boolean isLinkPage = (boolean) _ctx().getProperty("isLinkPage");  //是否是关联查询
            // There are three cases. A link page hides and disables bussnesstype and disables
            // balancetype. Otherwise a process other than CADJ or ADJ hides bussnesstype.
            // Otherwise, for CADJ or ADJ, bussnesstype stays and businesstypetext is hidden.
            if (Boolean.TRUE.equals(isLinkPage)) {
                disableControl("bussnesstype");
                hideControl("bussnesstype");
                disableControl("balancetype");
            } else if (!("CADJ".equals(adjustModel.getProcess()) || "ADJ".equals(adjustModel.getProcess()))) {
                hideControl("bussnesstype");
            } else {
                hideControl("businesstypetext");
            }

        }
    }
}
