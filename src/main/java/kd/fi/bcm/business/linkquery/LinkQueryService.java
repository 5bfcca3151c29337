/*
 * Opens a drill-down (linked query) page for a data cell and returns the new page's id. The model
 * id and form view are fixed at construction, and the optional plugin only matters for generic
 * trace sources. link picks the route from the trace source code. Output-type sources go through
 * linkDiByDataTrace, which checks that the referenced row still exists before showForm builds the
 * execution-detail report parameters. Every other source opens the form built by LinkFormulaUtil.
 */
package kd.fi.bcm.business.linkquery;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.report.ReportShowParameter;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTraceSourceEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.XkMergeUtils;

public class LinkQueryService {
    private long modelId;

    private IFormView view;

    private IFormPlugin plugin;

    public LinkQueryService(long modelId, IFormView view) {
        this.modelId = modelId;
        this.view = view;
    }

    public void setPlugin(IFormPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Sources other than DI_OUTPUT and DI_EX_OUTPUT take the first branch. The serialized trace,
     * the Entity, Year and Period members and the dimension-member trace string all go into the
     * generic linked-query form.
     */
    public String link(DataTraceFrom dtf, Map<String, String> memberMap, boolean isEntityTab, Map<String, Object> commParam) {
        if (!(DataTraceSourceEnum.DI_OUTPUT.getCode().equals(dtf.getF()) || DataTraceSourceEnum.DI_EX_OUTPUT.getCode().equals(dtf.getF()))) {
            String traceInfo = LinkQueryUtil.createDimMember(memberMap, modelId);
            FormShowParameter parameter = LinkFormulaUtil.getLinkQueryParameter(isEntityTab, JacksonUtils.toJson(dtf),
                    memberMap.get("Entity"), memberMap.get("Year"),
                    memberMap.get("Period"), commParam, traceInfo);
            // A fresh random page id is set on the parameter and returned, so the caller can tell
            // which opened page belongs to this request.
            String pageId = UUID.randomUUID().toString();
            parameter.setPageId(pageId);
            // The close callback is registered only when setPlugin was called earlier. Without a
            // plugin, closing the page notifies no one.
            if (plugin != null) {
                parameter.setCloseCallBack(new CloseCallBack(plugin, "closeLinkQuery"));
            }
            view.showForm(parameter);
            return pageId;
        } else {
            return linkDiByDataTrace(dtf, memberMap);
        }
    }


    /**
     * 表格模型联查
     */
    public String linkDiByDataTrace(DataTraceFrom dtf, Map<String, String> dimMembers) {
        //d：{数据采集任务方案ID,数据采集任务执行ID,数据采集任务ID}
        String d = dtf.getD();
        // The trace payload must be a JSON object with at least "table" and "id". showForm also
        // reads "currency", "scheme" and "executeId" from it.
        JSONObject json = JSON.parseObject(d);
        String table = json.getString("table");
        Long id = json.getLong("id");
        // The table's existence is checked first, so a dropped table gives the same business
        // message as a missing row.
        if(!DB.exitsTable(BCMConstant.DBROUTE, table)) {
            throw new KDBizException(ResManager.loadKDString("当前维度组合不存在联查数据，或联查数据已被清除，无法进行联查。",
                    "LinkQueryService_1","fi-bcm-business",new Object[]{}));
        }
        String sql = "select fidnew from " + table + " where fidnew = ?";
        // The query callback returns true as soon as one row matches fidnew = id. No match throws
        // before any form is opened.
        if(!DB.query(BCMConstant.DBROUTE, sql, new Object[]{id}, rs -> rs.next())) {
            throw new KDBizException(ResManager.loadKDString("当前维度组合不存在联查数据，或联查数据已被清除，无法进行联查。",
                    "LinkQueryService_1","fi-bcm-business",new Object[]{}));
        }
        return showForm(json, dimMembers);
    }

    public String showForm(JSONObject json, Map<String, String> dimMembers) {
        ReportShowParameter param = new ReportShowParameter();
        param.setStatus(OperationStatus.ADDNEW);
        param.setCaption(ResManager.loadKDString("执行详情", "DISchemeDataCollectListPlugin_39", "fi-bcm-formplugin", new Object[0]));
        param.setFormId("di_executdetailreport");
        param.setCustomParam("modelId", modelId);
        // 联查html报表需要用的参数
        // 场景
        param.setCustomParam("scenarioId", getMemberId("Scenario", dimMembers.get("Scenario")));
        // 年
        param.setCustomParam("yearId", getMemberId("Year", dimMembers.get("Year")));
        // Year and Period are passed both as member ids and as their raw member numbers, which
        // come straight from dimMembers.
        param.setCustomParam("yearNumber", dimMembers.get("Year"));
        // 期间
        param.setCustomParam("periodId", getMemberId("Period", dimMembers.get("Period")));
        param.setCustomParam("periodNumber", dimMembers.get("Period"));
        // 币种
        param.setCustomParam("currencyId", json.getLong("currency"));
        // 采集任务方案ID
        param.setCustomParam("schemeId", json.getLong("scheme"));
        // 组织
        long orgId = getMemberId("Entity", dimMembers.get("Entity"));
        param.setCustomParam("orgId", orgId);
        // 组织类型
        long cslScheme = (Long) MemberReader.findEntityMemberById(Long.valueOf(modelId), Long.valueOf(orgId))
                .getProperty("cslscheme.id");
        param.setCustomParam("cslschemeId", cslScheme);
        // 采集任务执行ID
        param.setCustomParam("executeId", json.getLong("executeId"));
        // linkId repeats the "id" that linkDiByDataTrace already confirmed exists in the trace
        // table.
        param.setCustomParam("linkId",json.getLong("id"));
        String pageId = UUID.randomUUID().toString();
        param.setPageId(pageId);
        XkMergeUtils.setMainNewTabPage(view.getFormShowParameter().getAppId(), view, param);
        view.showForm(param);
        return pageId;
    }

    /**
     * Resolves the model number from modelId on every call, then looks up the member by dimension
     * number and member number and returns its id.
     */
    private long getMemberId(String dimNum, String memberNum) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        return MemberReader.findMemberByNumber(modelNum, dimNum, memberNum).getId();
    }

}
