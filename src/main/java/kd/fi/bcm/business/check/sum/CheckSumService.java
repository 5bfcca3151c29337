/*
 * Rebuilds the reconciliation summaries for one scope. It builds filters from the param and
 * queries both the matching check records and the existing summaries. It deletes the existing
 * summaries and their links, groups the records, and saves one summary per group plus one link row
 * per record. The numbers of the old summaries are cached before deletion so the batch numbering
 * can reuse them. execute stores a CheckResult in the param whether the run succeeds or throws an
 * Exception.
 */
package kd.fi.bcm.business.check.sum;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * 对账记录汇总：范围内的对账记录按（合并组织、对账模板、公司对、状态、是否自动抵销）汇总成汇总记录，
 * 原有汇总记录及其关联先删除，同一汇总键沿用原编码。结果以 "CheckResult" 放回参数。
 */
public class CheckSumService {

    private static final Log LOG = LogFactory.getLog(CheckSumService.class);
    private static final String SUM_ENTITY = "bcm_checkrecordsum";
    private static final String LINK_ENTITY = "bcm_checkrecord_link";

    /**
     * Serves both as the source of the scope and as the place where the outcome is stored.
     */
    private final CheckParam param;

    public CheckSumService(CheckParam param) {
        this.param = param;
    }

    /**
     * Exceptions are logged and converted instead of rethrown, so callers learn the outcome only
     * by reading "CheckResult" from the param.
     */
    public void execute() {
        try {
            int count = doSum();
            param.put("CheckResult", CheckResult.success(count));
        } catch (Exception e) {
            LOG.error("check record sum failed", e);
            param.put("CheckResult", CheckResult.ex(e));
        }
    }

    /**
     * Model, scene, year and period are always filtered, and their getters must return non-null
     * pairs. Merge entity ids take precedence over a single entity; with neither, every entity of
     * the period is in scope. The template filter is added only for a non-empty id array.
     */
    private List<QFilter> scope() {
        List<QFilter> fl = new ArrayList<>(6);
        fl.add(new QFilter("model", "=", param.getModel().p1));
        fl.add(new QFilter("scene", "=", param.getScene().p1));
        fl.add(new QFilter("year", "=", param.getYear().p1));
        fl.add(new QFilter("period", "=", param.getPeriod().p1));
        if (param.getMergeEntityIds() != null && !param.getMergeEntityIds().isEmpty()) {
            fl.add(new QFilter("entity", "in", param.getMergeEntityIds()));
        } else if (param.getEntity() != null && param.getEntity().p1 != null) {
            fl.add(new QFilter("entity", "=", param.getEntity().p1));
        }
        if (param.getCheckTmpl() != null && param.getCheckTmpl().p1 != null && param.getCheckTmpl().p1.length > 0) {
            fl.add(new QFilter("checktmpl", "in", param.getCheckTmpl().p1));
        }
        return fl;
    }

    private int doSum() {
        // The same filters are applied to both the record entity and the summary entity, so both
        // must carry these field names.
        QFilter[] filters = scope().toArray(new QFilter[0]);
        DynamicObjectCollection records = QueryServiceHelper.query("bcm_checkrecord", CheckSumHelper.RECORD_SELECT_FIELDS, filters);

        DynamicObjectCollection olds = QueryServiceHelper.query(SUM_ENTITY,
                "id,number,model,entity,checktmpl,myentity,oppositeentity,status,isautoelim,createtype", filters);
        Map<String, String> numbers = new HashMap<>(16);
        // Old numbers must be cached before the delete below, since the rows are gone afterwards.
        CheckSumHelper.cachecheckRecordSumNums(olds, numbers);
        // Links are deleted before their summaries. This runs even when no records remain, so an
        // empty scope still clears old summaries and returns 0.
        if (!olds.isEmpty()) {
            List<Long> oldIds = olds.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            DeleteServiceHelper.delete(LINK_ENTITY, new QFilter[]{new QFilter("checkrecordsum", "in", oldIds)});
            DeleteServiceHelper.delete(SUM_ENTITY, new QFilter[]{new QFilter("id", "in", oldIds)});
        }
        if (records.isEmpty()) {
            return 0;
        }

        // Maps organisation number to id from both sides of every record; if one number occurs
        // with different ids, the last one wins.
        Map<String, Long> orgNum2Id = new HashMap<>(16);
        for (DynamicObject r : records) {
            orgNum2Id.put(r.getString("myentity.number"), r.getLong("myentity.id"));
            orgNum2Id.put(r.getString("oppositeentity.number"), r.getLong("oppositeentity.id"));
        }
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>(16);
        Map<String, Pair<Long, Long>> pairs = new HashMap<>(16);
        for (DynamicObject r : records) {
            // The pair is rebuilt from numbers through EntityKey and resolved back to ids, so
            // records whose pair resolves to the same ids share a group.
            Pair<Long, Long> pair = CheckSumHelper.getMyOpEntityIdByEntityKey(
                    EntityKey.genKey(r.getString("myentity.number"), r.getString("oppositeentity.number")), orgNum2Id);
            // For example, entity 10, template 20, pair (1,2), status "A" and autoelim "0" give
            // the key "10|20|1|2|A|0". The insertion-ordered map creates summaries in first-seen
            // order.
            String key = r.getLong("entity.id") + "|" + r.getLong("checktmpl.id") + "|" + pair.p1 + "|" + pair.p2
                    + "|" + r.getString("status") + "|" + r.getString("isautoelim");
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
            // Repeated puts for one key store the same pair, because the pair ids are part of the
            // key.
            pairs.put(key, pair);
        }

        // When the param carries no create type, the normal check-create type is used.
        String createType = param.getCreateTypeEnum() == null ? CheckCreateTypeEnum.CHECK_CREATE.value : param.getCreateTypeEnum().value;
        // One timestamp is shared by every summary of this run.
        Date now = new Date();
        List<DynamicObject> sums = new ArrayList<>(groups.size());
        List<DynamicObject> links = new ArrayList<>(records.size());
        groups.forEach((key, list) -> {
            // Group-wide fields are taken from the first record; they are equal across the group
            // because they form the key.
            DynamicObject first = list.get(0);
            Pair<Long, Long> pair = pairs.get(key);
            DynamicObject sum = BusinessDataServiceHelper.newDynamicObject(SUM_ENTITY);
            // The id is generated before saving so that link rows can reference it in memory.
            long sumId = GlobalIdUtil.genGlobalLongId();
            sum.set("id", sumId);
            sum.set("model", param.getModel().p1);
            sum.set("scene", param.getScene().p1);
            sum.set("year", param.getYear().p1);
            sum.set("period", param.getPeriod().p1);
            sum.set("entity", first.getLong("entity.id"));
            sum.set("checktmpl", first.getLong("checktmpl.id"));
            sum.set("myentity", pair.p1);
            sum.set("oppositeentity", pair.p2);
            sum.set("status", first.getInt("status"));
            sum.set("isautoelim", first.getString("isautoelim"));
            sum.set("createtype", createType);
            // A null difference counts as zero; for example, 5, null and 3 sum to 8.
            sum.set("cvtdifmoney", list.stream().map(r -> r.getBigDecimal("cvtdifmoney") == null ? BigDecimal.ZERO : r.getBigDecimal("cvtdifmoney"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add));
            sum.set("createtime", now);
            sums.add(sum);
            for (DynamicObject r : list) {
                DynamicObject link = BusinessDataServiceHelper.newDynamicObject(LINK_ENTITY);
                link.set("id", GlobalIdUtil.genGlobalLongId());
                link.set("model", param.getModel().p1);
                link.set("checkrecordsum", sumId);
                link.set("checkrecord", r.getLong("id"));
                links.add(link);
            }
        });
        // Numbers are assigned after all summaries are built and before anything is saved.
        CheckSumHelper.batchDealRecordSumNumber(sums, numbers);
        SaveServiceHelper.save(sums.toArray(new DynamicObject[0]));
        // Links are saved after the summaries they point to.
        SaveServiceHelper.save(links.toArray(new DynamicObject[0]));
        // Returns the number of groups, not the number of records.
        return sums.size();
    }
}
