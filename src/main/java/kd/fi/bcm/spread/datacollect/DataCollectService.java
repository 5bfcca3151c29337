/*
 * Turns a queued collection request into one run per entity. The JSON context is parsed once, and
 * the model number and the template list are resolved once. Then, for each org id, an OrgDCContext
 * is built, handed to OrgDataCollectService and run, and the success and failure counts of that
 * entity are logged. Every entity of the request shares the same template list.
 */
package kd.fi.bcm.spread.datacollect;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Runs the data collection of entities that an MQ message asks for.
 */
public class DataCollectService {

    private static final Log LOG = LogFactory.getLog(DataCollectService.class);

    /**
     * Collects the data of each entity in orgIds. ctx is the JSON of the run:
     * {"modelId", "scenarioId", "fyId", "periodId"} and, optionally, "templateIds" (the templates
     * to run; all templates of the model when absent), "group" (the collect-record group),
     * "sort" and "needClearData".
     */
    public static void excuteFromMQ(List<Long> orgIds, String ctx) {
        // With no entities or no context, nothing is parsed or queried.
        if (orgIds == null || orgIds.isEmpty() || ctx == null) {
            return;
        }
        JSONObject json = JSON.parseObject(ctx);
        // fastjson's getLongValue returns 0 for a missing key, so an absent model id reads as 0.
        long modelId = json.getLongValue("modelId");
        String modelNum = MemberReader.findModelNumberById(modelId);
        List<Long> templateIds = new ArrayList<>(16);
        JSONArray tids = json.getJSONArray("templateIds");
        if (tids != null) {
            for (int i = 0; i < tids.size(); i++) {
                templateIds.add(tids.getLong(i));
            }
        } else {
            // Without "templateIds", every template entity of the model is queried and run.
            for (DynamicObject t : QueryServiceHelper.query("bcm_templateentity", "id",
                    new QFilter[]{new QFilter("model", "=", modelId)})) {
                templateIds.add(t.getLong("id"));
            }
        }
        for (Long orgId : orgIds) {
            IDNumberTreeNode org = MemberReader.findEntityMemberById(modelNum, orgId);
            OrgDCContext dc = new OrgDCContext(SimpleItem.newOne(modelId, modelNum),
                    SimpleItem.newOne(json.getLongValue("scenarioId"), null),
                    SimpleItem.newOne(json.getLongValue("fyId"), null),
                    SimpleItem.newOne(json.getLongValue("periodId"), null),
                    SimpleItem.newOne(orgId, org.getNumber()));
            // Replaces the constructor's default, which took the org id itself as the base member.
            dc.setBaseOrgId(TreeStructureServiceHelper.getEntityBaseMemberId(orgId));
            // A missing "group" reads as 0, the context's value for no group, and missing flags
            // read as false.
            dc.setGroup(json.getLongValue("group"));
            dc.setSort(json.getBooleanValue("sort"));
            dc.setNeedClearData(json.getBooleanValue("needClearData"));
            // Each context gets its own copies of the template list, as a list and as a set, so
            // one run cannot change what the next entity sees. Setting the list also drops any
            // cached common members.
            dc.setAllExcuteTempIds(new ArrayList<>(templateIds));
            dc.setRealselectTmp(new HashSet<>(templateIds));
            OrgDataCollectService service = new OrgDataCollectService(dc);
            service.excute();
            // The counts are read from the service after excute returns, so they cover this entity
            // alone.
            LOG.info(String.format("data collect of entity %s: %d succeeded, %d failed", org.getNumber(),
                    service.getSuccessacctSum(), service.getFailacctSum()));
        }
    }
}
