/*
 * Parses and serialises an upload scheme's JSON config and derives lookup data from it.
 * getModelDimensionInfo loads a model's dimensions ordered by dseq and records the table column
 * each dimension is read from. getDimensionFilterMap resolves the configured member scopes into
 * sets of member numbers per dimension, combining the scheme's own scopes with a common filter.
 * For the Entity dimension it adds "parent_member" numbers, the same form the receiving side
 * splits on "_".
 */
package kd.fi.bcm.business.erp.upload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.util.JSONUtils;
import kd.fi.bcm.business.adjust.model.scope.DimensionVersionScope;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.adjust.ExceptEnum;
import kd.fi.bcm.common.erp.upload.ErpUploadDimensionInfoBean;
import kd.fi.bcm.common.erp.upload.ErpUploadMemberScopeBean;
import kd.fi.bcm.common.erp.upload.ErpUploadModelDimensionInfoBean;
import kd.fi.bcm.common.erp.upload.ErpUploadSchemeConfigBean;
import kd.fi.bcm.fel.common.StringUtils;

public class ErpUploadSchemeConfigHelper {

    protected final static Log logger = LogFactory.getLog(ErpUploadSchemeConfigHelper.class);

    /**
     * Prefixes meant for the filedPrefix argument of getModelDimensionInfo, which distinguishes
     * sub-model columns from master-model columns.
     */
    public static final String ERP_DATA_TABLE_FILED_PRE_SUB = "sub";
    public static final String ERP_DATA_TABLE_FILED_PRE_MASTER = "master";

    public static ErpUploadSchemeConfigBean getConfigBean(String config) {
        return JSONUtils.parse(config, ErpUploadSchemeConfigBean.class);
    }

    public static String getConfigString(ErpUploadSchemeConfigBean configBean) {
        return configBean.toJsonString();
    }

    /**
     * Builds one bean per dimension of the model, in dseq order, carrying its number, short
     * number, column name, localised names and sequence.
     */
    public static ErpUploadModelDimensionInfoBean getModelDimensionInfo(long modelId, String filedPrefix) {
        ErpUploadModelDimensionInfoBean modelDimensionInfo = new ErpUploadModelDimensionInfoBean();
        modelDimensionInfo.setModelId(modelId);
        modelDimensionInfo.setModelNumber(MemberReader.findModelNumberById(modelId));
        modelDimensionInfo.setFiledPrefix(filedPrefix);
        List<ErpUploadDimensionInfoBean> dimensionInfoBeans = new ArrayList<>(16);
        DynamicObject[] dimObjArray = BusinessDataServiceHelper.load("bcm_dimension"
                , "number,shortnumber,fieldmapped,name,dseq"
                , new QFilter("model", "=", modelId).toArray(), "dseq");
        for (DynamicObject dimObj : dimObjArray) {
            ErpUploadDimensionInfoBean dimensionInfoBean = new ErpUploadDimensionInfoBean();
            dimensionInfoBean.setNumber(dimObj.getString("number"));
            dimensionInfoBean.setShortNumber(dimObj.getString("shortnumber"));
            String fieldMapped = dimObj.getString("fieldmapped");
            // The column name is fieldmapped in lower case, or the dimension number in lower case
            // when no mapping is set. For example, a dimension numbered "Entity" with no mapping
            // gives "entity".
            dimensionInfoBean.setFieldName(StringUtils.isEmpty(fieldMapped) ? dimObj.getString("number").toLowerCase() : fieldMapped.toLowerCase());
            ILocaleString name = dimObj.getLocaleString("name");
            // Copies the localised name into a plain HashMap so the bean holds a map keyed by
            // locale.
            Map<String, String> nameMap = new HashMap<>(name);
            dimensionInfoBean.setName(nameMap);
            dimensionInfoBean.setSeq(dimObj.getInt("dseq"));
            dimensionInfoBeans.add(dimensionInfoBean);
        }
        modelDimensionInfo.setDimensionInfoBeans(dimensionInfoBeans);
        return modelDimensionInfo;
    }

    /**
     * The common filter is resolved second and put over the scheme's own result. For a dimension
     * present in both, the common filter's set replaces the other one rather than being merged
     * with it.
     */
    public static Map<String, Set<String>> getDimensionFilterMap(ErpUploadSchemeConfigBean configBean) {
        Long modelId = configBean.getModelId();
        Map<String, Set<String>> dimensionFilterMap = getDimensionFilterMap(modelId, configBean.getConfig());
        dimensionFilterMap.putAll(getDimensionFilterMap(modelId,configBean.getCommonFilter()));
        return dimensionFilterMap;
    }

    /**
     * Returns an empty, mutable map for a null list. Each listed member is added as an APPLICABLE
     * range, and the dimension's scope is resolved into member numbers.
     */
    private static Map<String, Set<String>> getDimensionFilterMap(Long modelId, List<ErpUploadMemberScopeBean> memberScopeBeans) {
        Map<String, Set<String>> dimensionFilterMap = new HashMap<>(16);
        if (memberScopeBeans == null) {
            return dimensionFilterMap;
        }
        for (ErpUploadMemberScopeBean dimenScope : memberScopeBeans) {
            DimensionVersionScope dimensionVersionScope = new DimensionVersionScope(modelId, dimenScope.getDimensionId());
            dimenScope.getMemberScope().forEach(scope ->
                    dimensionVersionScope.addDimMemRange(scope.getMemberId(), scope.getScope(), ExceptEnum.APPLICABLE));
            Set<String> memNumSet = dimensionVersionScope.getResolveScopeMemNumSet(null);
            // 如果是组织维度，父级在范围内的成员，需要增加对应的"父级_成员"编码
            if ("Entity".equals(dimensionVersionScope.getDimension().getNumber())) {
                Set<Long> resolveScopeMemIdSet = dimensionVersionScope.getResolveScopeMemIdSet(null);
                // Resolves every member id in scope to its entity node. Where the node's parent
                // number is already in the set, it adds the node's composite parent_son number to
                // that same set, which is the set stored in the map below.
                resolveScopeMemIdSet.stream().map(org -> MemberReader.findEntityMemberById(modelId, org))
                        .filter(org -> org.getParent() != null && memNumSet.contains(org.getParent().getNumber()))
                        .forEach(org -> {
                            memNumSet.add(org.getParent_SonNumber());
                        });
            }
            // The map is keyed by the scope's dimension, so a later scope bean for the same
            // dimension replaces the set of an earlier one.
            dimensionFilterMap.put(dimenScope.getDimension(),memNumSet);
        }
        return dimensionFilterMap;
    }
}
