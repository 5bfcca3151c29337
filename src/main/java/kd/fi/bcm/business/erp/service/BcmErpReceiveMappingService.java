/*
 * Reads and updates the rows of bcm_erp_receivemapping, the intermediate table that holds ERP
 * receive results. Every query filters on the model and selects SELECT_COLUMN, then turns each row
 * into a BcmERPReceiveMappingBean through toBeanModel. The map-building methods group those beans
 * by entity number or strategy number and key the result by source id or source number. Each
 * op-type wrapper delegates to getBizIdMap with a fixed ERPReceiveOpTypeEnum. The two update
 * methods bypass the ORM and change foptype in t_bcm_erpreceivemapping directly, in chunks.
 * getBcmERPMappingMemberIds builds the table#dimension entity number for custom dimensions, the
 * same form BcmErpMappingService.getMapping splits apart.
 */
package kd.fi.bcm.business.erp.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.StringUtils;
import kd.fi.bcm.business.erp.model.BcmERPReceiveMappingBean;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.twotier.ERPReceiveOpTypeEnum;

/**
 * description: erp接收中间结果表服务
 *
 */
public class BcmErpReceiveMappingService {
    /**
     * Used only by the two update methods, to record a failed SQL update before it is rethrown.
     */
    private static final Log logger = LogFactory.getLog(BcmErpReceiveMappingService.class);

    /**
     * toBeanModel reads each of these twelve fields, so every query here that feeds it selects
     * this full list.
     */
    private static final String SELECT_COLUMN = "id,model,strategynumber,entitynumber,srcid,srcnumber," +
            "tarid,tarnumber,tarparentid,optype,modifyuser,modifytime";

    /**
     * 查询模型下的映射后的数据
     *
     * @param modelId 模型id
     * @return BcmERPReceiveMappingBean列表
     */
    public List<BcmERPReceiveMappingBean> getBcmERPMappingBeanList(Long modelId) {
        List<BcmERPReceiveMappingBean> list = new ArrayList<>(10);
        QFilter filter = new QFilter("model", "=", modelId);
        // Returns every row of the model, whatever its strategy, entity or op type.
        DynamicObjectCollection dataList = QueryServiceHelper.query("bcm_erp_receivemapping", SELECT_COLUMN, filter.toArray());
        for (DynamicObject data : dataList) {
            list.add(toBeanModel(data));
        }
        return list;
    }

    /**
     * 操作类型范围内查询，查询模型下的映射后的数据，根据entity和opType对指定数据进行查询
     *
     * @param modelId      模型id
     * @param entityNumber 实体编码
     * @param opType       操作类型（映射/忽略/更新/删除）
     * @return BcmERPReceiveMappingBean列表
     */
    public List<BcmERPReceiveMappingBean> getMappingBeanListByOpType(Long modelId, String entityNumber, String opType) {
        List<BcmERPReceiveMappingBean> list = new ArrayList<>(10);
        QFilter filter = new QFilter("model", "=", modelId);
        // A null or empty entity number or opType adds no condition. With both empty the result
        // equals getBcmERPMappingBeanList; getBizIdMap relies on this by passing a null entity
        // number.
        if (StringUtils.isNotEmpty(entityNumber)) {
            filter.and("entitynumber", "=", entityNumber);
        }
        if (StringUtils.isNotEmpty(opType)) {
            filter.and("optype", "=", opType);
        }
        DynamicObjectCollection dataList = QueryServiceHelper.query("bcm_erp_receivemapping", SELECT_COLUMN, filter.toArray());
        for (DynamicObject data : dataList) {
            list.add(toBeanModel(data));
        }
        return list;
    }

    /**
     * 查询模型下的映射后的数据
     *
     * @param modelId 模型id
     * @param qFilter 附加过滤条件
     * @return BcmERPReceiveMappingBean列表
     */
    public List<BcmERPReceiveMappingBean> getBcmERPMappingBeanListByQFilter(Long modelId, QFilter qFilter) {
        List<BcmERPReceiveMappingBean> list = new ArrayList<>(10);
        QFilter filter = new QFilter("model", "=", modelId);
        // A null extra filter gives the same rows as getBcmERPMappingBeanList.
        if (qFilter != null) {
            filter.and(qFilter);
        }
        DynamicObjectCollection dataList = QueryServiceHelper.query("bcm_erp_receivemapping", SELECT_COLUMN, filter.toArray());
        for (DynamicObject data : dataList) {
            list.add(toBeanModel(data));
        }
        return list;
    }

    /**
     * 查询模型下业务对象实体id映射
     *
     * @param modelId 模型id
     * @return {entityNumber: {srcId: tarId}}
     */
    public Map<String, Map<Long, Long>> getBizIdMapping(Long modelId) {
        Map<String, Map<Long, Long>> bizIdMapping = new HashMap<>(16);
        Map<String, List<BcmERPReceiveMappingBean>> groupMap = getMappingGroupByEntityNumber(modelId);

        for (Map.Entry<String, List<BcmERPReceiveMappingBean>> entry : groupMap.entrySet()) {
            // If one entity has several rows with the same srcId, put keeps the last one in query
            // order. For example, rows (10→100) then (10→200) leave 10→200.
            Map<Long, Long> idMap = bizIdMapping.computeIfAbsent(entry.getKey(), k -> new HashMap<>(16));
            for (BcmERPReceiveMappingBean mappingBean : entry.getValue()) {
                idMap.put(mappingBean.getSrcId(), mappingBean.getTarId());
            }
        }
        return bizIdMapping;
    }

    /**
     * 不同维度，属性不能用实体编码代替
     *
     * @param modelId 模型id
     * @return {strategyNumber: {srcId: tarId}}
     */
    public Map<String, Map<Long, Long>> getBizIdMappingByStrategyNumber(Long modelId) {
        Map<String, Map<Long, Long>> bizIdMapping = new HashMap<>(16);
        Map<String, List<BcmERPReceiveMappingBean>> groupMap = getMappingGroupByStrategyNumber(modelId);

        for (Map.Entry<String, List<BcmERPReceiveMappingBean>> entry : groupMap.entrySet()) {
            // Same building as getBizIdMapping, keyed by strategy number instead. Rows that share
            // an entity number but belong to different strategies land in separate inner maps.
            Map<Long, Long> idMap = bizIdMapping.computeIfAbsent(entry.getKey(), k -> new HashMap<>(16));
            for (BcmERPReceiveMappingBean mappingBean : entry.getValue()) {
                idMap.put(mappingBean.getSrcId(), mappingBean.getTarId());
            }
        }
        return bizIdMapping;
    }

    /**
     * 查询模型下业务对象实体编码映射
     *
     * @param modelId 模型id
     * @return {entityNumber: {srcNumber: tarNumber}}
     */
    public Map<String, Map<String, String>> getBizNumberMapping(Long modelId) {
        Map<String, Map<String, String>> bizNumberMapping = new HashMap<>(16);
        Map<String, List<BcmERPReceiveMappingBean>> groupMap = getMappingGroupByEntityNumber(modelId);

        for (Map.Entry<String, List<BcmERPReceiveMappingBean>> entry : groupMap.entrySet()) {
            // Duplicate source numbers within one entity resolve as in getBizIdMapping: the last
            // row wins.
            Map<String, String> numberMap = bizNumberMapping.computeIfAbsent(entry.getKey(), k -> new HashMap<>(16));
            for (BcmERPReceiveMappingBean mappingBean : entry.getValue()) {
                numberMap.put(mappingBean.getSrcNumber(), mappingBean.getTarNumber());
            }
        }
        return bizNumberMapping;
    }

    /**
     * 获取需要删除的业务对象id，根据实体编码分组
     *
     * @return {entityNumber: [srcId]}
     */
    public Map<String, Set<Long>> getDeleteBizIdMapByEntityNumber(Long modelId) {
        return getBizIdByEntityNumber(modelId, ERPReceiveOpTypeEnum.DELETE);
    }

    /**
     * 获取需要删除的业务对象id，根据策略编码分组
     *
     * @return {strategyNumber: [srcId]}
     */
    public Map<String, Set<Long>> getDeleteBizIdMapByStrategyNumber(Long modelId) {
        return getBizIdByStrategyNumber(modelId, ERPReceiveOpTypeEnum.DELETE);
    }

    /**
     * 查询模型下业务对象实体父级id映射
     *
     * @param modelId 模型id
     * @return {entityNumber: {srcId: tarParentId}}
     */
    public Map<String, Map<Long, Long>> getBizParentIdMapByEntityNumber(Long modelId) {
        Map<String, Map<Long, Long>> bizParentIdMapping = new HashMap<>(16);
        Map<String, List<BcmERPReceiveMappingBean>> groupMap = getMappingGroupByEntityNumber(modelId);

        for (Map.Entry<String, List<BcmERPReceiveMappingBean>> entry : groupMap.entrySet()) {
            // The value is the stored tarparentid, which saveMapping fills only for tree receive
            // models.
            Map<Long, Long> parentIdMap = bizParentIdMapping.computeIfAbsent(entry.getKey(), k -> new HashMap<>(16));
            for (BcmERPReceiveMappingBean mappingBean : entry.getValue()) {
                parentIdMap.put(mappingBean.getSrcId(), mappingBean.getTarParentId());
            }
        }
        return bizParentIdMapping;
    }

    /**
     * 获取需要忽略更新的业务对象id，根据实体编码分组
     *
     * @return {entityNumber: [srcId]}
     */
    public Map<String, Set<Long>> getIgnoreUpdateBizIdGroupByEntityNumber(Long modelId) {
        return getBizIdByEntityNumber(modelId, ERPReceiveOpTypeEnum.IGNORE_UPDATE);
    }

    /**
     * 获取需要忽略更新的业务对象id，根据策略编码分组
     *
     * @return {strategyNumber: [srcId]}
     */
    public Map<String, Set<Long>> getIgnoreUpdateBizIdGroupByStrategyNumber(Long modelId) {
        return getBizIdByStrategyNumber(modelId, ERPReceiveOpTypeEnum.IGNORE_UPDATE);
    }

    /**
     * 获取需要更新的业务对象id，根据实体编码分组
     *
     * @return {entityNumber: [srcId]}
     */
    public Map<String, Set<Long>> getNeedUpdateBizIdGroupByEntityNumber(Long modelId) {
        return getBizIdByEntityNumber(modelId, ERPReceiveOpTypeEnum.UPDATE);
    }

    /**
     * 获取需要更新的业务对象id，根据策略编码分组
     *
     * @return {strategyNumber: [srcId]}
     */
    public Map<String, Set<Long>> getNeedUpdateBizIdGroupByStrategyNumber(Long modelId) {
        return getBizIdByStrategyNumber(modelId, ERPReceiveOpTypeEnum.UPDATE);
    }

    /**
     * 获取当前操作类型的业务对象id，根据实体编码分组
     *
     * @return {entityNumber: [srcId]}
     */
    public Map<String, Set<Long>> getBizIdByEntityNumber(Long modelId, ERPReceiveOpTypeEnum erpReceiveOpTypeEnum) {
        return getBizIdMap(modelId, erpReceiveOpTypeEnum, false);
    }

    /**
     * 获取当前操作类型的业务对象id，根据策略编码分组
     *
     * @return {strategyNumber: [srcId]}
     */
    public Map<String, Set<Long>> getBizIdByStrategyNumber(Long modelId, ERPReceiveOpTypeEnum erpReceiveOpTypeEnum) {
        return getBizIdMap(modelId, erpReceiveOpTypeEnum, true);
    }

    /**
     * Loads the rows of one op type across all entities of the model and groups them by strategy
     * or entity number. It then collects the source ids as a set, so duplicates collapse. For
     * example, DELETE rows (A,5), (A,5) and (B,7) give {A:[5], B:[7]}.
     */
    public Map<String, Set<Long>> getBizIdMap(Long modelId, ERPReceiveOpTypeEnum erpReceiveOpTypeEnum, boolean isByStrategyNumber) {
        Map<String, Set<Long>> bizIdMapping = new HashMap<>(16);
        List<BcmERPReceiveMappingBean> bizMappingBeanList = getMappingBeanListByOpType(modelId, null, erpReceiveOpTypeEnum.getOpType());

        Map<String, List<BcmERPReceiveMappingBean>> groupMap = bizMappingBeanList.stream().collect(Collectors.
                groupingBy(isByStrategyNumber ? BcmERPReceiveMappingBean::getStrategyNumber : BcmERPReceiveMappingBean::getEntityNumber));

        for (Map.Entry<String, List<BcmERPReceiveMappingBean>> entry : groupMap.entrySet()) {
            Set<Long> idSet = bizIdMapping.computeIfAbsent(entry.getKey(), k -> new HashSet<>(16));
            for (BcmERPReceiveMappingBean mappingBean : entry.getValue()) {
                idSet.add(mappingBean.getSrcId());
            }
        }
        return bizIdMapping;
    }

    /**
     * 获取操作类型为映射的业务对象id
     *
     * @param modelId      模型id
     * @param entityNumber 实体编码
     * @return [srcId]
     */
    public Set<Long> getMappingSrcId(Long modelId, String entityNumber) {
        // Source ids of rows whose op type is MAPPING, limited to one entity number when one is
        // given.
        Set<Long> exitMappingSrcId = new HashSet<>(16);
        List<BcmERPReceiveMappingBean> mappingIdBeanList = getMappingBeanListByOpType(modelId, entityNumber, ERPReceiveOpTypeEnum.MAPPING.getOpType());
        for (BcmERPReceiveMappingBean mappingBean : mappingIdBeanList) {
            exitMappingSrcId.add(mappingBean.getSrcId());
        }
        return exitMappingSrcId;
    }

    /**
     * 获取bcm_cslscheme映射的父级id
     *
     * @param modelId 模型id
     * @return {srcId: tarParentId}
     */
    public Map<Long, Long> getOrgSchemeIdMapping(Long modelId) {
        // bcm_cslscheme rows are the Entity-dimension "TempScheme" rows that
        // BcmErpMappingService.saveMapping stores under this name. The merge function keeps the
        // first parent id for a repeated srcId.
        QFilter qFilter = new QFilter("entitynumber", "=", "bcm_cslscheme");
        List<BcmERPReceiveMappingBean> mappingBeans = getBcmERPMappingBeanListByQFilter(modelId, qFilter);
        return mappingBeans.stream().collect(Collectors.toMap(BcmERPReceiveMappingBean::getSrcId, BcmERPReceiveMappingBean::getTarParentId, (v1, v2) -> v1));
    }

    /**
     * 查询模型下的映射后的数据，根据实体编码分组
     *
     * @param modelId 模型id
     * @return {entityNumber: [BcmERPReceiveMappingBean]}
     */
    private Map<String, List<BcmERPReceiveMappingBean>> getMappingGroupByEntityNumber(Long modelId) {
        List<BcmERPReceiveMappingBean> bcmERPMappingBeanList = getBcmERPMappingBeanList(modelId);
        return bcmERPMappingBeanList.stream().collect(Collectors.groupingBy(BcmERPReceiveMappingBean::getEntityNumber));
    }

    /**
     * 查询模型下的映射后的数据，根据策略编码分组
     *
     * @param modelId 模型id
     * @return {strategynumber: [BcmERPReceiveMappingBean]}
     */
    private Map<String, List<BcmERPReceiveMappingBean>> getMappingGroupByStrategyNumber(Long modelId) {
        List<BcmERPReceiveMappingBean> bcmERPMappingBeanList = getBcmERPMappingBeanList(modelId);
        return bcmERPMappingBeanList.stream().collect(Collectors.groupingBy(BcmERPReceiveMappingBean::getStrategyNumber));
    }

    /**
     * dynamicObject转换为model
     *
     * @param data dynamicObject
     * @return model
     */
    public BcmERPReceiveMappingBean toBeanModel(DynamicObject data) {
        // Copies the row field by field; the row must contain every column in SELECT_COLUMN.
        BcmERPReceiveMappingBean receiveMappingBean = new BcmERPReceiveMappingBean();
        receiveMappingBean.setId(data.getLong("id"));
        receiveMappingBean.setModelId(data.getLong("model"));
        receiveMappingBean.setStrategyNumber(data.getString("strategynumber"));
        receiveMappingBean.setEntityNumber(data.getString("entitynumber"));
        receiveMappingBean.setSrcId(data.getLong("srcid"));
        receiveMappingBean.setSrcNumber(data.getString("srcnumber"));
        receiveMappingBean.setTarId(data.getLong("tarid"));
        receiveMappingBean.setTarNumber(data.getString("tarnumber"));
        receiveMappingBean.setTarParentId(data.getLong("tarparentid"));
        receiveMappingBean.setOpType(data.getString("optype"));
        receiveMappingBean.setModifyUser(data.getLong("modifyuser"));
        receiveMappingBean.setModifyTime(data.getDate("modifytime"));
        return receiveMappingBean;
    }

    /**
     * 根据srcIds更新映射配置操作类型
     *
     * @param srcIds 源id
     * @param opType 操作类型
     */
    public void updateMappingOpType(List<Long> srcIds, String opType) {
        // Returning early means no statement with an empty IN list is built or run.
        if (srcIds.isEmpty()) {
            return;
        }
        // Ids are sent in chunks of up to 5000 and joined as numbers into the IN list, while
        // opType is passed as a bound parameter. The WHERE clause matches by source id only, so
        // rows with those ids are updated in every model and strategy.
        BatchProcessHelper.batchConsume(srcIds, 5000, srcIdList -> {
            String updateSrcIds = srcIdList.stream().map(String::valueOf).collect(Collectors.joining(","));
            String updateSql = "update t_bcm_erpreceivemapping set foptype = ? where fsrcid in (" + updateSrcIds + ")";
            try {
                // Any failure is logged and rethrown as a KDBizException that carries the
                // localized message plus the cause's text, which stops the remaining chunks.
                DB.execute(new DBRoute("bcm"), updateSql, new Object[]{opType});
            } catch (Exception e) {
                logger.error("updateMappingOpType error, opType: {}, srcIds: {}", opType, srcIds, e);
                throw new KDBizException(String.format(ResManager.loadKDString("更新映射配置异常, %s", "BcmErpReceiveMappingService_1", "fi-bcm-business"), e.getMessage()));
            }
        });
    }

    /**
     * 根据tarIds更新映射配置操作类型
     * @param tarIds 目标id
     * @param opType 操作类型
     */
    public void updateMappingOpTypeByTarIds(List<Long> tarIds, String opType) {
        // Same flow as updateMappingOpType, but rows are matched on ftarid. It also matches across
        // all models and strategies.
        if (tarIds.isEmpty()) {
            return;
        }
        BatchProcessHelper.batchConsume(tarIds, 5000, idList -> {
            String updateIds = idList.stream().map(String::valueOf).collect(Collectors.joining(","));
            String updateSql = "update t_bcm_erpreceivemapping set foptype = ? where ftarid in (" + updateIds + ")";
            try {
                DB.execute(new DBRoute("bcm"), updateSql, new Object[]{opType});
            } catch (Exception e) {
                logger.error("updateMappingOpType error, opType: {}, srcIds: {}", opType, tarIds, e);
                throw new KDBizException(String.format(ResManager.loadKDString("更新映射配置异常, %s", "BcmErpReceiveMappingService_1", "fi-bcm-business"), e.getMessage()));
            }
        });
    }

    /**
     * 获取维度下已映射的成员id
     *
     * @param modelId   模型id
     * @param dimNumber 维度编码
     * @return [tarId]
     */
    public Set<Long> getBcmERPMappingMemberIds(Long modelId, String dimNumber) {
        // The model's dimensions, keyed by dimension number. The dimension's membermodel gives the
        // entity number under which its mappings were saved.
        Map<String, DynamicObject> dimDyMap = MemberReader.getDimDyoByModelId(modelId);
        DynamicObject dimDy = dimDyMap.get(dimNumber);
        String entityNumber = dimDy.getString("membermodel");
        // 自定义维度：bcm_userdefinedmembertree#维度编码
        if ("bcm_userdefinedmembertree".equals(entityNumber)) {
            // Custom dimensions share one member table, so the dimension number is appended; for
            // dimension "D1" the key becomes bcm_userdefinedmembertree#D1.
            entityNumber = entityNumber + "#" + dimNumber;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("entitynumber", "=", entityNumber);
        filter.and("optype", "=", ERPReceiveOpTypeEnum.MAPPING.getOpType());
        DynamicObjectCollection dataList = QueryServiceHelper.query("bcm_erp_receivemapping", SELECT_COLUMN, filter.toArray());
        // Returns target ids, not source ids, collected into a set so repeated targets appear
        // once.
        return dataList.stream().map(r -> r.getLong("tarid")).collect(Collectors.toSet());
    }
}
