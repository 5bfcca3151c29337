/*
 * Works out which scheme and organisation pairs to collect for one model, scenario, year, period
 * and currency, and submits them as one collection task. doCollect loads the enabled scheme
 * assignment records and expands each record's member range through getSchemeOrgIdTable into a
 * scheme × organisation table. It then drops schemes that fail the scenario and date check, and,
 * when target statuses are given, pairs whose recorded status from collectRecordStatus is not
 * among them. The remaining pairs, with the resolved members and currency, go into an
 * IntegrateEntity that is handed to IntegrateDispatcher2, and nothing is submitted when no pair
 * remains.
 */
package kd.fi.bcm.business.integrationnew.servicehelper;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.service.IntegrateDispatcher2;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 采集函数工具类
 *
 */
public class IntegrateServiceHelper {
    /**
     * Key in the first map from filterSingleMapMems whose scheme list applies to every
     * organisation; it is checked alongside the organisation's own number.
     */
    private static final String ALL = "*";

    /**
     * 采集数据
     *
     * @param isSync                  是否同步
     * @param logId                   日志ID
     * @param modelId                 模型ID
     * @param orgIds                  组织ID
     * @param scenarioId              情景ID
     * @param yearId                  年度ID
     * @param periodId                会计期间ID
     * @param currencyId              币种ID
     * @param schemeIds               方案ID
     * @param tarCollectStatus        目标采集状态
     * @return 是否提交了采集任务
     */
    public static boolean doCollect(boolean isSync, Long logId, Long modelId, List<Long> orgIds,
                                Long scenarioId, Long yearId, Long periodId, long currencyId,
                                List<Long> schemeIds, Set<String> tarCollectStatus) {

        // 去掉空
        tarCollectStatus.remove(" ");

        // 模型编码
        String modelNum = MemberReader.findModelNumberById(modelId);

        // 根据Id获取情景成员
        IDNumberTreeNode scenario = MemberReader.findScenaMemberById(modelNum, scenarioId);
        // 根据Id获取年度成员
        IDNumberTreeNode year = MemberReader.findFyMemberById(modelNum, yearId);
        // 根据Id获取会计期间成员
        IDNumberTreeNode period = MemberReader.findPeriodMemberById(modelNum, periodId);

        // 获取指定方案集合的分派记录
        DynamicObject[] schemeAssigns = getSchemeAssignRecords(modelId, schemeIds);
        // Keyed by member number because the range matching in getSchemeOrgIdTable reports
        // organisations by number; if two ids share a number, only the last id is kept.
        Map<String, Long> orgMap = new HashMap<>();
        orgIds.forEach(e -> {
            IDNumberTreeNode org = MemberReader.findEntityMemberById(modelNum, e);
            orgMap.put(org.getNumber(), e);
        });
        // Rows are scheme ids and columns are organisation ids; each value is the scheme object
        // from the assignment record that produced the cell.
        Table<Long, Long, DynamicObject> schemeOrgIdTable = getSchemeOrgIdTable(modelId, orgMap, schemeAssigns);

        // 过滤掉情景、会计期间时间不匹配的方案
        List<Long> schemes = new ArrayList<>(schemeOrgIdTable.rowKeySet());
        // The schemes list passed here then serves as the set of allowed scheme ids in the pruning
        // loop below.
        IntegrationUtil.filterSchemeByScenarioAndDate(modelId, scenario.getNumber(), period.getNumber(), year.getNumber(), schemes);

        // 填报的一些记录状态
        Map<String, String> recordStatusMap = collectRecordStatus(modelId, orgIds, scenarioId, yearId, periodId, schemes, Long.valueOf(currencyId));

        // 每个方案可以采集的组织集合的对应表
        List<String> needRemove = Lists.newArrayList();
        for (Table.Cell<Long, Long, DynamicObject> cell : schemeOrgIdTable.cellSet()) {
            // Same "schemeId_orgId" form as the keys built by collectRecordStatus, so it can look
            // up the status and later be split back into the two ids.
            String key = cell.getRowKey() + "_" + cell.getColumnKey();
            // A cell survives only if its scheme passed the scenario and date filter and its
            // organisation is one of the requested ids.
            if(!schemes.contains(cell.getRowKey()) || !orgIds.contains(cell.getColumnKey())){
                needRemove.add(key);
                continue;
            }

            // 如果需要按状态过滤
            if(tarCollectStatus.size() > 0){
                // 当前条记录不是目标状态
                if(tarCollectStatus.stream().noneMatch(
                        s->s.equals(recordStatusMap.getOrDefault(key, Integer.toString(CollectStatusEnum.READY.getValue())))
                )){
                    // A pair with no execution record counts as READY, so with targets holding
                    // only the READY value a never-run pair is kept, while one whose stored status
                    // differs is removed.
                    needRemove.add(key);
                }
            }
        }

        // Removal waits for this second loop because removing from the table while iterating its
        // cellSet would break that iteration.
        for(String s : needRemove){
            // Both parts are decimal Long ids, so splitting at "_" is unambiguous; for example
            // "101_2002" gives scheme 101 and organisation 2002.
            String[] idArray = s.split("_");
            schemeOrgIdTable.remove(Long.parseLong(idArray[0]), Long.parseLong(idArray[1]));
        }

        // 组织实体信息
        IntegrateEntity intEntity = new IntegrateEntity();
        // 模型
        intEntity.setModel(modelId, modelNum);
        // 情景成员
        intEntity.setScene(scenario.getId(), scenario.getNumber());
        // 年度成员
        intEntity.setYear(year.getId(), year.getNumber());
        // 会计期间
        intEntity.setPeriod(period.getId(), period.getNumber());
        // 币种
        if (0 == currencyId) {
            // A currency id of 0 selects the model's currency member numbered "EC" in place of a
            // looked-up id.
            intEntity.setCurrency(MemberReader.findCurrencyMemberByNum(modelNum, "EC").getId(), "EC");
        } else {
            intEntity.setCurrency(currencyId, MemberReader.findCurrencyMemberById(modelNum, currencyId).getNumber());
        }
        // These custom params travel with the entity into submitTaskDistribute: the run is flagged
        // as not an entry integration and tagged with the schedule log id.
        intEntity.putCustomParam("isEntryIntegrate", false);
        // 设置日志id
        intEntity.putCustomParam("scheduleLogId", logId);

        // 汇率组织集合
        List<Long> rateOrgIdList = IntegrationUtil.getRateOrgIdList(modelId);

        // 设置每个方案的组织集合
        for (Table.Cell<Long, Long, DynamicObject> cell : schemeOrgIdTable.cellSet()) {
            Long orgId = cell.getColumnKey();
            Long schemeId = cell.getRowKey();
            String orgNum = MemberReader.findEntityMemberById(modelNum, orgId).getNumber();
            // 方案
            QFilter filter = new QFilter("id", "=", schemeId);
            // One query per cell fetches the scheme number; the result is used directly, so the
            // scheme id must exist in bcm_isscheme.
            String schemeNum = QueryServiceHelper.queryOne("bcm_isscheme", "number", filter.toArray()).getString("number");

            // For organisations in the exchange-rate list, the rate scheme's currencies are stored
            // on the entity first. The pair is then added once per entry of getCurrency4Rate:
            // three rate currencies add the same pair three times, and an empty list adds none.
            if (rateOrgIdList.contains(orgId)) {
                // 汇率方案币种
                IntegrationUtil.saveRateSchemeCurrency2IntEntity(intEntity, schemeId, orgNum);
                List<Pair<Long, String>> currency4Rate = intEntity.getCurrency4Rate();
                for (int i = 0; i < currency4Rate.size(); i++)
                {
                    intEntity.addOrgSchemePair(orgId, orgNum, schemeId, schemeNum);
                }
            } else {
                intEntity.addOrgSchemePair(orgId, orgNum, schemeId, schemeNum);
            }

        }

        // 如果没有可用的组织和方案，直接返回
        if (intEntity.getOrgSchemePairs().size() == 0) {
            // No usable pair is left, so no task is submitted.
            return false;
        }

        // 通过IntegrateDispatcher2提交采集任务
        IntegrateDispatcher2.submitTaskDistribute(intEntity, isSync, false, null);

        // True only means the task was handed to the dispatcher; isSync is passed through to
        // decide how it runs.
        return true;
    }

    /**
     * 填报的一些记录状态
     *
     * @return 方案ID_组织ID -> 采集状态
     */
    @Deprecated
    public static Map<String, String> collectRecordStatus(Long modelId, List<Long> orgIds, Long scenarioId, Long yearId, Long periodId, List<Long> schemeIds) {
        // With a null currency the currency condition is left out, so records of every currency
        // match.
        return collectRecordStatus(modelId, orgIds, scenarioId, yearId, periodId, schemeIds, null);
    }

    /**
     * 填报的一些记录状态
     *
     * @return 方案ID_组织ID -> 采集状态
     */
    public static Map<String, String> collectRecordStatus(Long modelId, List<Long> orgIds, Long scenarioId, Long yearId, Long periodId, List<Long> schemeIds, Long currencyId) {
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("scenario", "=", scenarioId);
        qf.add("fy", "=", yearId);
        qf.add("period", "=", periodId);
        qf.add("scheme", "in", schemeIds);
        // Organisations are matched by member number, converted from the given ids through the
        // entity member tree.
        qf.add("org.number", "in", MemberReader.change2MemberNumsById(modelId.longValue(), "bcm_entitymembertree", orgIds));
        // Null or 0 means no currency filter.
        if (currencyId != null && currencyId != 0) {
            qf.add("currency", "=", currencyId);
        }

        Map<String, String> result = new HashMap<>(16);

        // try-with-resources closes the DataSet once all rows have been read.
        try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_isschemeexecuterec",
                "scheme,org,collectstatus", qf.toArray(), null)) {
            // When several rows share a scheme and organisation, for example different currencies
            // with no currency filter, the last row read wins.
            ds.forEachRemaining(row -> result.put(row.getString("scheme") + "_" + row.getString("org"), row.getString("collectstatus")));
        }

        return result;
    }

    /**
     * 获取指定方案集合的分派记录
     *
     * @param modelId   模型ID
     * @param schemeIds 方案ID集合
     * @return 方案分派记录
     */
    public static DynamicObject[] getSchemeAssignRecords(Long modelId, List<Long> schemeIds) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", modelId);
        // A null list leaves the scheme condition out, so every assignment of the model is loaded.
        if (schemeIds != null) {
            qfBuilder.add("scheme", "in", schemeIds);
        }

        // Only enabled schemes whose istarg member number is "NG" are kept.
        qfBuilder.add(QFilter.of("scheme.enable = ?", true));
        qfBuilder.add(QFilter.of("scheme.istarg.number = ?", "NG"));
        String selectProperties = "scheme,entity,property,propertyvalue,range,applytype";
        // Sorted by scheme, then applytype descending, so within one scheme the "0" records follow
        // records with larger applytype values. In getSchemeOrgIdTable a later "0" record then
        // removes cells the earlier ones put.
        return BusinessDataServiceHelper.load("bcm_isschemeassignentity", selectProperties, qfBuilder.toArray(),
                "scheme,applytype desc");
    }

    /**
     * 根据指定维度和方案集合，获取方案和组织Id的映射关系
     *
     * @param modelId    modelId
     * @param orgMap     组织编码 -> 组织ID
     * @param assignRecords assignRecords
     * @return schemeOrgIdMaps
     */
    public static Table<Long, Long, DynamicObject> getSchemeOrgIdTable(Long modelId, Map<String, Long> orgMap, DynamicObject[] assignRecords) {
        //预筛选
        Long entityId = MemberReader.getDimensionIdByNum(modelId, "Entity");

        List<Long> schemeIds = new ArrayList<>(10);
        for (DynamicObject schemeAssign : assignRecords) {
            // One id is taken per record, so a scheme with several assignment records appears
            // several times.
            schemeIds.add(schemeAssign.getDynamicObject("scheme").getLong("id"));
        }

        // p1 and p2 map organisation numbers to scheme ids and act below as the allow list and the
        // deny list.
        Pair<Map<String, List<Long>>,Map<String, List<Long>>> orgMember2Pair= IntegrationUtil.filterSingleMapMems(entityId,schemeIds,new ArrayList<>(orgMap.keySet()));

        Table<Long, Long, DynamicObject> schemeOrgIdMaps = HashBasedTable.create();
        for (DynamicObject schemeAssign : assignRecords) {
            DynamicObject entity = schemeAssign.getDynamicObject("entity");
            boolean isCustom = false;
            long id;
            String number;
            // Without an entity member the record is custom and takes its member from
            // propertyvalue; a record with neither is skipped.
            if (entity == null) {
                isCustom = true;
                DynamicObject propertyValue = schemeAssign.getDynamicObject("propertyvalue");
                if (ObjectUtils.isEmpty(propertyValue)){
                    continue;
                }
                id = propertyValue.getLong("id");
                number = propertyValue.getString("number");
            } else {
                id = entity.getLong("id");
                number = entity.getString("number");
            }

            // The record's range code decides which members around the given member matchItems
            // reports.
            MembRangeItem rangItem = new MembRangeItem("bcm_entitymembertree", id, number, schemeAssign.getInt("range"), isCustom, modelId);

            String applytype = schemeAssign.getString("applytype");

            // matchItems calls the lambda for each member in the range; members not in orgMap are
            // ignored.
            rangItem.matchItems(
                    c -> {
                        if (orgMap.containsKey(c.number)) {
                            DynamicObject scheme = schemeAssign.getDynamicObject("scheme");
                            if (null != scheme) {
                                Long schemeid = scheme.getLong("id");
                                //1：p1中该组织（或全部组织）对应的方案包含schemeid
                                //2：p2中该组织对应的方案不包含schemeid
                                if (((orgMember2Pair.p1.get(c.number) != null && orgMember2Pair.p1.get(c.number).contains(schemeid))
                                        || (orgMember2Pair.p1.get(ALL) != null && orgMember2Pair.p1.get(ALL).contains(schemeid)) )
                                        && (orgMember2Pair.p2.get(c.number) == null || !orgMember2Pair.p2.get(c.number).contains(schemeid))) {
                                    // Example: with p1 {"A":[7]} and p2 {}, scheme 7 passes for
                                    // organisation "A". With p2 {"A":[7]} it is skipped even if p1
                                    // "*" lists 7. Applytype "0" then removes the pair, and any
                                    // other value adds it.
                                    if ("0".equals(applytype)) {
                                        schemeOrgIdMaps.remove(schemeid, orgMap.get(c.number));
                                    } else {
                                        schemeOrgIdMaps.put(schemeid, orgMap.get(c.number), scheme);
                                    }
                                }
                            }
                        }
                    }
            );
        }
        // A cell removed by a "0" record comes back only if a later non-"0" record for the same
        // scheme matches it again.
        return schemeOrgIdMaps;
    }
}
