/*
 * Opens the report list form for a set of dimension members, or brings forward the copy that is
 * already open. openReportList checks the required keys in the parameter map and builds a page id
 * from the current page id and the member values. If a view with that id exists, it is activated;
 * otherwise a ListShowParameter is filled with the model, consolidation scheme, members and tab
 * settings and shown from the parent view. getIdFromParams turns any map value into a Long.
 * getTemplateselectedNodeId keeps the selected template node id in step between the page cache and
 * the form's custom parameters.
 */
package kd.fi.bcm.business.reportlist;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.report.ReportLeftTreeTabEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.XkMergeUtils;

public class OpenReportListHelper {

    public static final String MODEL = "model";
    public static final String YEAR = "year";
    public static final String PERIOD = "period";
    public static final String SCENE = "scenario";
    public static final String ENTITY = "entity";
    public static final String CURRENCY = "currency";
    public static final String CSLSCHEME = "cslscheme";
    public static final String LEFTTREETYPE = "lefttreetype";
    public static final String TEMPLATESELECTEDNODEID = "templateselectedNodeId";

    /**
     * 打开编制列表
     */
    public static void openReportList(Map<String, Object> params, IFormView currentView) {
        // All six keys must be non-null. cslscheme, lefttreetype and templateselectedNodeId are
        // optional and only read further down.
        if (params.get(MODEL) == null ||
                params.get(SCENE) == null ||
                params.get(YEAR) == null ||
                params.get(PERIOD) == null ||
                params.get(CURRENCY) == null ||
                params.get(ENTITY) == null) {
            throw new KDBizException(ResManager.loadKDString("缺失打开报表编制列表界面所需的公共参数（体系、情景、财年、期间、币种和组织），请补全参数后再重试。", "OpenReportListHelper_0", "fi-bcm-business", new Object[0]));
        }
        // The model id is not part of the page id built below, so calls from the same page with
        // equal scenario, year, period, entity and currency reuse one page.
        IFormView mainPageView = currentView.getMainView();
        //编制列表打开页面逻辑（页面ID即：父表单拼接时间维度成员等）
        String pageId = currentView.getPageId() +
                "openReportList" +
                params.get(SCENE) +
                params.get(YEAR) +
                params.get(PERIOD) +
                params.get(ENTITY) +
                params.get(CURRENCY);
        //如果页面已经打开，则直接激活、刷新。
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
        	// The existing page keeps the custom parameters it was opened with. Nothing from
        	// params is applied to it again.
        	IFormView pageView = mainPageView.getView(pageId);
            pageView.activate();
            currentView.sendFormAction(pageView);
        } else {//未打开页面，则打开页面
            ListShowParameter formShowParameter = new ListShowParameter();
            formShowParameter.setFormId("bcm_report_list");

            formShowParameter.setPageId(pageId);
            // The same model id goes under both KEY_MODEL_ID and model, so the opened form can
            // read either key.
            long modelId = getIdFromParams(MODEL, params);
            formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
            formShowParameter.setCustomParam(MODEL, modelId);
            // This stays 0 when no scheme is passed and the entity node is missing from the
            // model's member tree.
            Long cslschemeId = 0L;
            Long orgId = getIdFromParams(ENTITY, params);
            // A passed cslscheme always wins over the tree lookup, even when it cannot be
            // converted and getIdFromParams yields 0.
            if(!Objects.isNull(params.get(CSLSCHEME))){//如果有穿附加标准方案参数以参数为准
                cslschemeId = getIdFromParams(CSLSCHEME, params);
            }else {
                //查询组织树 组织对应的附加标准标准方案
                IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, orgId);
                // The node property is cast straight to Long, so it must hold a Long or null.
                if (node != IDNumberTreeNode.NotFoundTreeNode) {
                    cslschemeId = (Long) node.getProperty("cslscheme.id");
                }
            }
            //关注页签信息数据传递
            if(!Objects.isNull(params.get(TEMPLATESELECTEDNODEID))) {
                formShowParameter.setCustomParam(TEMPLATESELECTEDNODEID, getIdFromParams(TEMPLATESELECTEDNODEID, params));
            }
            //穿参附加标准方案
            formShowParameter.setCustomParam(CSLSCHEME, cslschemeId);
            formShowParameter.setCustomParam(SCENE, params.get(SCENE));
            formShowParameter.setCustomParam(YEAR, params.get(YEAR));
            formShowParameter.setCustomParam(PERIOD, params.get(PERIOD));
            formShowParameter.setCustomParam(CURRENCY, params.get(CURRENCY));
            // This is copied from the calling form's own parameters and may be null there.
            formShowParameter.setCustomParam("common_guide_page", currentView.getFormShowParameter().getCustomParam("common_guide_page"));
            formShowParameter.setCustomParam(ENTITY, orgId);
            // The default tab is ENTITY. A lefttreetype value that is not a ReportLeftTreeTabEnum,
            // such as a plain String key, is ignored.
            ReportLeftTreeTabEnum tabpage = ReportLeftTreeTabEnum.ENTITY;//跟随指标组织树
            if(params.get(LEFTTREETYPE) instanceof ReportLeftTreeTabEnum) {
                tabpage  = (ReportLeftTreeTabEnum)params.get(LEFTTREETYPE);
            }
            formShowParameter.setBillFormId("bcm_reportlistentitylay");//编制主体参数
            // The enum's key is passed rather than the enum itself.
            formShowParameter.setCustomParam(LEFTTREETYPE, tabpage.getKey());
            formShowParameter.setCustomParam("used", "weavereport");

            // The form is shown from the parent view when one exists, otherwise from the current
            // view.
            IFormView pageView = currentView.getParentView();
            if(pageView==null) {
            	pageView = currentView;
            }
            // This runs before showForm, so it can still change formShowParameter.
            XkMergeUtils.setMainNewTabPage(currentView.getFormShowParameter().getAppId(),pageView,formShowParameter);
            pageView.showForm(formShowParameter);
            currentView.sendFormAction(pageView);
        }
    }

    /**
     * Any exception from LongUtil.toLong gives 0. A malformed value therefore looks the same as an
     * explicit 0 to callers, as in the cslscheme and node-id checks.
     */
    public static Long getIdFromParams(String key, Map<String, Object> customParams) {
        try {
            return LongUtil.toLong(customParams.get(key));
        } catch (Exception e) {
            return 0l;
        }
    }

    /**
     * 获取控制台选择的节点id
     * @return  节点id
     */
    public static String getTemplateselectedNodeId(IFormView currentView) {
        // The cached value is the fallback when no usable custom parameter is present.
        String selectnode = currentView.getPageCache().get(TEMPLATESELECTEDNODEID);
        //切换父报表 一致
        Map<String, Object> customParams = currentView.getFormShowParameter().getCustomParams();
        // For example, if the cache holds "5" and the parameter is 9, the result is "9" and the
        // cache becomes "9". If the parameter cannot be converted, id is 0, "5" is kept and
        // written back unchanged.
        if(customParams.get(TEMPLATESELECTEDNODEID) != null){
            long id = getIdFromParams(TEMPLATESELECTEDNODEID, customParams);
            if(id != 0){
                selectnode = Long.toString(id);
            }
            if(selectnode != null) {
                currentView.getPageCache().put(TEMPLATESELECTEDNODEID, selectnode);
            }
        }
        return selectnode;
    }
}
