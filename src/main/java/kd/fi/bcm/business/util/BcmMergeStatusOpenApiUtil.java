/*
 * Asks a remote OpenAPI list endpoint which consolidation organizations have records for a given
 * scenario, year, period and set of common templates, and returns their numbers. The method first
 * converts each member id to its number through MemberReader and queries the model's enabled
 * common-type templates. It then pages through the endpoint 2000 rows at a time. Paging stops on
 * the last page, on a failed status or on an OpenApiException.
 */
package kd.fi.bcm.business.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.api.result.ApiQueryResult;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * bcm的合并状态openapi工具类
 */
public class  BcmMergeStatusOpenApiUtil {
    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(BcmMergeStatusOpenApiUtil.class);

    private static final String OPEN_API_AEF_SDK_URL = "/v2/aef/aef_acelre_rpt/getList";

    /**
     * 通过AEF的openapi分页查询，返回查询结果中的合并单位编码
     */
    public static Set<String> checkAefHasArchivedOrg(Long modelId, Long sceneId, Long yearId, Long periodId,
                                                     List<Long> orgIds) {
        // 组装请求参数
        Map<String, Object> paramRequest = new HashMap<>(16);
        Map<String, Object> data = new HashMap<>(16);
        Set<String> orgNumberSet = new HashSet<>(16);
        // Organization ids are sent as member numbers; the set removes duplicate numbers, and
        // empty orgIds sends an empty set.
        for (Long orgId : orgIds) {
            orgNumberSet.add(MemberReader.findEntityMemberById(modelId, orgId).getNumber());
        }
        data.put("bcmorgid_number", orgNumberSet);
        data.put("bcmscene_number", Collections.singletonList(MemberReader.findScenaMemberById(modelId, sceneId).getNumber()));
        data.put("bcmfy_number", Collections.singletonList(MemberReader.findFyMemberById(modelId, yearId).getNumber()));
        data.put("bcmperiod_number", Collections.singletonList(MemberReader.findPeriodMemberById(modelId, periodId).getNumber()));
        //获取模型下status=1的通用类型模板编码
        QFilter filter = new QFilter("model", "=", modelId);
        // Only templates with status "1" and a common template type are sent, as a set of their
        // numbers.
        filter.and("status", "=", "1");
        filter.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "id,number", filter.toArray());
        Set<String> templateNumberSet = templates.stream().map(r -> r.getString("number")).collect(Collectors.toSet());
        data.put("bcmtemplateid_number", templateNumberSet);
        data.put("type", "1");
        paramRequest.put("data", data);

        Set<String> archivingOrgNumberSet = new HashSet<>(16);
        int pageNo = 1;
        int pageSize = 2000;
        boolean toNextPage = true;
        while(toNextPage) {
            // Only the paging keys are overwritten in the same request map on each pass, so the
            // filter data is reused unchanged.
            paramRequest.put("pageSize", pageSize);
            paramRequest.put("pageNo", pageNo);
            OpenApiResult result;
            try {
                result = OpenApiSdkUtil.invoke(OPEN_API_AEF_SDK_URL, paramRequest, new HashMap<>());
                // A false status ends paging without an error and returns what earlier pages
                // collected.
                if (result.isStatus()) {
                    ApiQueryResult apiQueryResult = (ApiQueryResult) result.getData();
                    List<Map<String, Object>> rows = apiQueryResult.getRows();
                    for (Map<String, Object> row : rows) {
                        String orgNumber = (String) row.get("bcmorgid_number");
                        // Blank organization numbers are skipped, and the set merges numbers
                        // repeated across pages.
                        if(!StringUtils.isBlank(orgNumber)) {
                            archivingOrgNumberSet.add(orgNumber);
                        }
                    }
                    // Paging continues while getLastPage is false; for example, an endpoint
                    // holding 4500 matching rows is read as pages 1, 2 and 3.
                    toNextPage = !apiQueryResult.getLastPage();
                    if(toNextPage) {
                        pageNo++;
                    }
                } else {
                    toNextPage = false;
                }
            } catch (OpenApiException e) {
                // The exception is logged and not rethrown, so a partial set is returned; other
                // runtime exceptions still propagate.
                toNextPage = false;
                LOG.error("openapi aef error:" + e.getMessage());
            }
        }

        return archivingOrgNumberSet;
    }
}
