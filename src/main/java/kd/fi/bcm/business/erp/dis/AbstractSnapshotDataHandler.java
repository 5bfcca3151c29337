/*
 * Turns a distribution scheme's detail beans into snapshot rows on a McSnapshotDynamicBuilder.
 * handle() takes the entity number from the first bean and resolves the business ids to snapshot.
 * For member and custom-attribute strategies it expands ranges into member ids or property
 * subtrees; for other strategies it takes each bean's biz id. It then loads all those records once
 * into dataMap, cuts the ids into batches of getBatchSize(), and calls transform on each batch.
 * transform picks a snapshot service by strategy number, feeds it the batch's preloaded records,
 * and writes the resulting remark, data and number as a new row on the builder. entityNumber,
 * bizIds, dataMap and bcmSnapshotData are shared state, written by these steps in that order.
 */
package kd.fi.bcm.business.erp.dis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailBean;
import kd.epm.epbs.business.erp.bean.McSchemeBean;
import kd.epm.epbs.business.erp.bean.McSnapshotDynamicBuilder;
import kd.epm.epbs.business.erp.service.McSchemeService;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.fi.bcm.business.adjust.model.scope.DimensionVersionScope;
import kd.fi.bcm.business.erp.transform.AbstractBcmGenerateSnapshotService;
import kd.fi.bcm.business.erp.transform.BizRuleBcmGenerateSnapshotService;
import kd.fi.bcm.business.erp.transform.CheckSettingBcmGenerateSnapshotService;
import kd.fi.bcm.business.erp.transform.CheckTemplateBcmGenerateSnapshotService;
import kd.fi.bcm.business.erp.transform.DimensionBcmGenerateSnapshotService;
import kd.fi.bcm.business.erp.transform.MemberBcmGenerateSnapshotService;
import kd.fi.bcm.business.erp.transform.PropertyBcmGenerateSnapshotService;
import kd.fi.bcm.business.erp.transform.ReportTemplateBcmGenerateSnapshotService;
import kd.fi.bcm.business.erp.transform.model.BcmSnapshotData;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.adjust.ExceptEnum;
import kd.fi.bcm.spread.common.util.StringUtil;

public class AbstractSnapshotDataHandler {
    private final static Log logger = LogFactory.getLog(AbstractSnapshotDataHandler.class);

    /**
     * Receives every row that transform writes, and supplies the scheme id and batch id that scope
     * analysis and the snapshot services read.
     */
    protected McSnapshotDynamicBuilder mcSnapshotDynamicBuilder;
    protected List<McDisSchemeDetailBean> dataBeans;
    /**
     * Holds the preloaded records keyed by their "id" field. preLoadDynamicObject replaces it, and
     * getBizDynamicObjectMap reads it once per batch.
     */
    protected Map<Long, DynamicObject> dataMap = new HashMap<>(16);
    protected String strategyNumber;
    /**
     * May carry a "#" suffix. getLoadEntityNumber strips the suffix for loading, but the snapshot
     * services and the detail bean receive the value unchanged.
     */
    protected String entityNumber;
    /**
     * Holds the result of the latest generateSnapshot call; it is not cleared between batches.
     */
    protected BcmSnapshotData bcmSnapshotData;
    protected EpbsOperationResult operationResult = new EpbsOperationResult();
    /**
     * Filled by preAnalysisMemberScope. These ids, not the beans' own biz ids, drive loading and
     * batching.
     */
    protected List<Long> bizIds = new ArrayList<>(10);

    public AbstractSnapshotDataHandler(McSnapshotDynamicBuilder mcSnapshotDynamicBuilder,
                                       List<McDisSchemeDetailBean> dataBeans, String strategyNumber) {
        this.mcSnapshotDynamicBuilder = mcSnapshotDynamicBuilder;
        this.dataBeans = dataBeans;
        this.strategyNumber = strategyNumber;
    }

    /**
     * The order of steps matters. entityNumber must be set before loading because
     * getLoadEntityNumber reads it, and scope analysis must run before loading because loading
     * reads bizIds. A null or empty bean list returns without writing any row.
     */
    public void handle() {
        if (dataBeans == null || dataBeans.size() <= 0) {
            return;
        }
        // Only the first bean's entity number is used, so one call relies on all its beans sharing
        // it; CustomPropertySnapshotDataHandler splits beans by entity number before calling this.
        entityNumber = dataBeans.get(0).getEntityNumber();
        preAnalysisMemberScope();
        preLoadDynamicObject();
        List<Long> ids = new ArrayList<>(10);
        // For example, with a batch size of 3 and 7 ids, transform gets 3 ids, then 3 more, and
        // the remaining 1 is sent after the loop.
        for (Long bizId : bizIds) {
            ids.add(bizId);
            if (ids.size() == getBatchSize()) {
                transform(ids);
                ids.clear();
            }
        }
        // Fewer than a full batch can remain after the loop, and this step sends that tail. With
        // the default size of 1, nothing is ever left over.
        if (ids.size() > 0 && ids.size() < getBatchSize()) {
            transform(ids);
            ids.clear();
        }
    }

    /**
     * Fills bizIds according to the strategy. For the member strategy, each bean names a member
     * and a range, and a DimensionVersionScope per dimension entity expands them to member ids.
     * For custom attributes, each bean's property is expanded by its range. For any other
     * strategy, the beans' biz ids are used as they are, in bean order.
     */
    protected void preAnalysisMemberScope() {
        if (dataBeans == null || dataBeans.isEmpty()) {
            return;
        }
        Long schemeId = mcSnapshotDynamicBuilder.getSchemeId();
        // The scheme's model id drives every dimension and property lookup below.
        McSchemeBean mcSchemeBean = McSchemeService.getInstance().queryOne(schemeId);
        long modelId = mcSchemeBean.getModelId();
        if (DisSnapshotHandlerEnum.MEMBER.getNumber().equals(strategyNumber)) {
            Map<String, String> dimNumberMapName = MemberReader.getDimensionNumber2nameMap(MemberReader.findModelNumberById(modelId));
            Map<String, Long> dimShortNumber2IdMap = new HashMap<>(dimNumberMapName.size());
            // A value that splits on ";" into exactly three parts maps part 0 to the id parsed
            // from part 2; for example, "a;b;42" maps "a" to 42. Values of any other shape are
            // skipped.
            for (Map.Entry<String, String> entry : dimNumberMapName.entrySet()) {
                String value = entry.getValue();
                String[] split = value.split(";");
                if (split.length == 3) {
                    dimShortNumber2IdMap.put(split[0], Long.parseLong(split[2]));
                }
            }

            Map<String, Long> dimEntityNumber2IdMap = getModelDimInfoMap(modelId);
            Map<String, DimensionVersionScope> memScopeMap = new HashMap<>(dataBeans.size());
            Long dimensionId = 0L;
            for (McDisSchemeDetailBean dataBean : dataBeans) {
                String dimEntityNumber = dataBean.getEntityNumber();
                // An entity number such as "abc#d" means entity "abc" in the dimension whose short
                // number is "d". Without "#", the dimension id comes from the model dimension
                // whose membermodel equals the entity number.
                if (dimEntityNumber.contains("#")) {
                    String[] split = dimEntityNumber.split("#");
                    if (split.length == 2) {
                        dimensionId = dimShortNumber2IdMap.get(split[1]);
                        dimEntityNumber = split[0];
                    }
                } else {
                    dimensionId = dimEntityNumber2IdMap.get(dimEntityNumber);
                }
                // Beans whose dimension id is null or not positive are skipped and contribute no
                // ids.
                if (dimensionId != null && dimensionId > 0) {
                    Long finalDimensionId = dimensionId;
                    // Creates one scope per entity number, using the dimension id of the first
                    // bean seen for it; later beans for the same entity only add ranges.
                    DimensionVersionScope dimensionVersionScope = memScopeMap.computeIfAbsent(dimEntityNumber, key ->
                            new DimensionVersionScope(modelId, finalDimensionId));
                    String config = dataBean.getConfig();
                    int scope = getMemeberScope(config);
                    if (DisSnapshotHandlerEnum.MEMBER.getNumber().equals(strategyNumber)) {
                        dimensionVersionScope.addSelectMemberRange(dataBean.getBizId(), scope, ExceptEnum.APPLICABLE);
                    } else {
                        dimensionVersionScope.addDimPropertyRange(dataBean.getBizId(), scope, ExceptEnum.APPLICABLE);
                    }
                }
            }
            // The set drops members reached by more than one bean. The resulting bizIds follow
            // HashSet iteration order and are not sorted.
            Set<Long> allMemIds = new HashSet<>(16);
            for (Map.Entry<String, DimensionVersionScope> stringDimensionVersionScopeEntry : memScopeMap.entrySet()) {
                DimensionVersionScope dimensionVersionScope = stringDimensionVersionScopeEntry.getValue();
                allMemIds.addAll(dimensionVersionScope.getResolveScopeMemIdSet(null));
            }
            bizIds = new ArrayList<>(allMemIds);
        } else if (DisSnapshotHandlerEnum.CUSTOM_ATTRIBUTES.getNumber().equals(strategyNumber)) {
            // The set merges overlapping subtrees from different beans, so each property id
            // appears once.
            Set<Long> allMemIds = new HashSet<>(16);
            for (McDisSchemeDetailBean dataBean : dataBeans) {
                String config = dataBean.getConfig();
                int scope = getMemeberScope(config);
                allMemIds.addAll(getPropertyAllSubIds(modelId, dataBean.getBizId(), scope));
            }
            bizIds = new ArrayList<>(allMemIds);
        } else {
            bizIds = dataBeans.stream().map(McDisSchemeDetailBean::getBizId).collect(Collectors.toList());
        }
    }

    /**
     * Reads the "range" entry of the bean's JSON config as the selection scope. An empty config or
     * empty range gives RangeEnum.VALUE_10, while a config of {"range":"7"} gives 7. A range that
     * is not an integer throws NumberFormatException.
     */
    private int getMemeberScope(String config) {
        int scope = RangeEnum.VALUE_10.getValue();
        if (!StringUtil.isEmptyString(config)) {
            Map<String, String> configMap = (Map<String, String>) SerializationUtils.fromJsonString(config, Map.class);
            String range = configMap.get("range");
            if (!StringUtil.isEmptyString(range)) {
                scope = Integer.parseInt(range);
            }
        }
        return scope;
    }

    /**
     * A missing property yields an empty set. Scope VALUE_50 collects the property itself and every
     * property in the model whose longnumber continues this one's past a "!". Any other scope
     * returns just the given id.
     */
    private Set<Long> getPropertyAllSubIds(Long modelId, Long propertyId, int scope) {
        Set<Long> allMemIds = new HashSet<>(16);
        DynamicObject property = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "id,number,longnumber",
                new QFilter("id", "=", propertyId).toArray());
        if (property == null) {
            return allMemIds;
        }
        if (RangeEnum.VALUE_50.getValue() == scope) {
            String longNumber = property.getString("longnumber");
            QFilter qFilter = new QFilter("model", "=", modelId);
            // With longnumber "A!B", this matches "A!B" itself and "A!B!C", but not "A!BC",
            // because a "!" must directly follow the prefix.
            qFilter.and(new QFilter("longnumber", "like", longNumber + "!%").or("longnumber", "=", longNumber));
            DynamicObjectCollection propertyList = QueryServiceHelper.query("bcm_definedpropertyvalue", "id,number,longnumber",
                    qFilter.toArray());
            allMemIds = propertyList.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());

        } else {
            allMemIds.add(propertyId);
        }
        return allMemIds;
    }

    /**
     * Maps each dimension's membermodel value to its id; this map serves entity numbers that have
     * no "#". If two dimensions share a membermodel, the one iterated last wins.
     */
    private Map<String, Long> getModelDimInfoMap(Long modelId) {
        Map<String, DynamicObject> dimDyMap = MemberReader.getDimDyoByModelId(modelId);
        Map<String, Long> dimMap = new HashMap<>(16);
        for (Map.Entry<String, DynamicObject> entry : dimDyMap.entrySet()) {
            DynamicObject value = entry.getValue();
            String memberModel = value.getString("membermodel");
            Long dimId = value.getLong("id");
            dimMap.put(memberModel, dimId);
        }
        return dimMap;
    }

    /**
     * Picks this batch's records out of dataMap. Ids that were not loaded are left out, so the
     * service can receive fewer entries than there are ids.
     */
    protected Map<Long, DynamicObject> getBizDynamicObjectMap(List<Long> batchIds) {
        Map<Long, DynamicObject> bizDataMap = new HashMap<>(16);
        if (batchIds == null || batchIds.isEmpty()) {
            return bizDataMap;
        }
        for (Long bizId : batchIds) {
            DynamicObject dynamicObject = dataMap.get(bizId);
            if (dynamicObject != null) {
                bizDataMap.put(bizId, dynamicObject);
            }
        }
        return bizDataMap;
    }

    /**
     * Loads all resolved ids in one call against the entity type from getLoadEntityNumber,
     * skipping null slots in the result. When bizIds is empty, the previous dataMap is kept.
     */
    protected void preLoadDynamicObject() {
        if (!bizIds.isEmpty()) {
            dataMap = new HashMap<>(16);
            DynamicObject[] dataArray = BusinessDataServiceHelper.load(bizIds.toArray(),
                    MetadataServiceHelper.getDataEntityType(getLoadEntityNumber()));
            for (DynamicObject dy : dataArray) {
                if (dy != null) {
                    dataMap.put(dy.getLong("id"), dy);
                }
            }
        }
    }


    protected String getLoadEntityNumber() {
        if (entityNumber.contains("#")) {
            String[] split = entityNumber.split("#");
            return split[0];
        } else {
            return entityNumber;
        }
    }

    /**
     * Builds one snapshot row for the batch. generateSnapshot must run before newDy, because the
     * remark, data and number getters read the bcmSnapshotData it sets. setBiz then records the
     * single id for a one-id batch, or 0 for a batch of several ids.
     */
    protected void transform(List<Long> bizIds) {
        McDisSchemeDetailBean mcDisSchemeDetailBean = new McDisSchemeDetailBean();
        mcDisSchemeDetailBean.setEntityNumber(entityNumber);
        mcDisSchemeDetailBean.setStrategyNum(strategyNumber);
        generateSnapshot(bizIds);
        mcSnapshotDynamicBuilder.newDy(mcDisSchemeDetailBean).setBigText(getSnapshotRemark(), getSnapshotData());
        mcSnapshotDynamicBuilder.setBiz(bizIds.size() > 1 ? Long.valueOf(0L) : bizIds.get(0), getBizNumber());
    }


    /**
     * Chooses one of seven snapshot services by strategy number and passes it the batch's
     * preloaded records. If no service matches the strategy, bcmSnapshotData stays as it was; on a
     * fresh handler that is null, so the row gets empty strings.
     */
    private void generateSnapshot(List<Long> bizIds) {
        Long batchId = mcSnapshotDynamicBuilder.getBatchId();
        Long schemeId = mcSnapshotDynamicBuilder.getSchemeId();
        AbstractBcmGenerateSnapshotService bcmGenerateSnapshotService = null;
        if (DisSnapshotHandlerEnum.DIMENSION.getNumber().equals(strategyNumber)) {
            bcmGenerateSnapshotService = new DimensionBcmGenerateSnapshotService(batchId, schemeId, strategyNumber,
                    entityNumber, bizIds);
        } else if (DisSnapshotHandlerEnum.MEMBER.getNumber().equals(strategyNumber)) {
            bcmGenerateSnapshotService = new MemberBcmGenerateSnapshotService(batchId, schemeId, strategyNumber,
                    entityNumber, bizIds);
        } else if (DisSnapshotHandlerEnum.REPORT_TEMPLATE.getNumber().equals(strategyNumber)) {
            bcmGenerateSnapshotService = new ReportTemplateBcmGenerateSnapshotService(batchId, schemeId, strategyNumber,
                    entityNumber, bizIds);
        } else if (DisSnapshotHandlerEnum.CUSTOM_ATTRIBUTES.getNumber().equals(strategyNumber)) {
            bcmGenerateSnapshotService = new PropertyBcmGenerateSnapshotService(batchId, schemeId, strategyNumber,
                    entityNumber, bizIds);
        } else if (DisSnapshotHandlerEnum.CHECK_TEMPLATE.getNumber().equals(strategyNumber)) {
            bcmGenerateSnapshotService = new CheckTemplateBcmGenerateSnapshotService(batchId, schemeId, strategyNumber,
                    entityNumber, bizIds);
        } else if (DisSnapshotHandlerEnum.CHK_SETTING.getNumber().equals(strategyNumber)) {
            bcmGenerateSnapshotService = new CheckSettingBcmGenerateSnapshotService(batchId, schemeId, strategyNumber,
                    entityNumber, bizIds);
        } else if (DisSnapshotHandlerEnum.BIZ_RULE.getNumber().equals(strategyNumber)) {
            bcmGenerateSnapshotService = new BizRuleBcmGenerateSnapshotService(batchId, schemeId, strategyNumber,
                    entityNumber, bizIds);
        }
        if (bcmGenerateSnapshotService != null) {
            bcmSnapshotData = bcmGenerateSnapshotService.generateSnapshot(entityNumber, getBizDynamicObjectMap(bizIds));
        }
    }

    /**
     * This getter and the two below return an empty string instead of null while no snapshot has
     * been generated.
     */
    public String getSnapshotData() {
        return bcmSnapshotData == null ? "" : bcmSnapshotData.getData();
    }


    public String getSnapshotRemark() {
        return bcmSnapshotData == null ? "" : bcmSnapshotData.getRemark();
    }

    public String getBizNumber() {
        return bcmSnapshotData == null ? "" : bcmSnapshotData.getNumber();
    }

    public EpbsOperationResult getOperationResult() {
        return operationResult;
    }

    //默认每批1条
    protected int getBatchSize() {
        // A value above one makes transform tag each row with biz id 0, because that row covers
        // several ids.
        return 1;
    }

    protected String compress(String data) {
        return data;
    }

    protected boolean isCompress() {
        return false;
    }

}
