package kd.fi.bcm.business.check;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustClearServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.check.helper.CheckServiceHelper;
import kd.fi.bcm.business.check.helper.EntityServiceHelper;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ICVersionServiceHelper;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CheckStatusEnum;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.papertemplate.PaperTemplateScenarioSettingConstant;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

public class CheckUtil {


    /**
     * Written to only on the failure path of the un-confirm transaction in unAuditBatch.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(CheckUtil.class);

    /**
     * With isDiff the row id alone is the key, so each diff row is distinct. Otherwise the 14
     * dimension fields (account, entity, mycompany, internalcompany, audittrail, changetype,
     * multigaap, datasort, dim1–dim6) are joined in that fixed order, each followed by '&'. Rows
     * with the same members therefore share a key. Example: A, E, M, I, … → "A&E&M&I&…&" with a
     * trailing '&'. A null field is appended by StringBuilder as the text "null".
     */
    public static String genElimDimKey(DynamicObject elimData, boolean isDiff) {
        if (isDiff) {
            return elimData.getString("id");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(elimData.getString("account"));
        sb.append('&');
        sb.append(elimData.getString("entity"));
        sb.append('&');
        sb.append(elimData.getString("mycompany"));
        sb.append('&');
        sb.append(elimData.getString("internalcompany"));
        sb.append('&');
        sb.append(elimData.getString("audittrail"));
        sb.append('&');
        sb.append(elimData.getString("changetype"));
        sb.append('&');
        sb.append(elimData.getString("multigaap"));
        sb.append('&');
        sb.append(elimData.getString("datasort"));
        sb.append('&');
        sb.append(elimData.getString("dim1"));
        sb.append('&');
        sb.append(elimData.getString("dim2"));
        sb.append('&');
        sb.append(elimData.getString("dim3"));
        sb.append('&');
        sb.append(elimData.getString("dim4"));
        sb.append('&');
        sb.append(elimData.getString("dim5"));
        sb.append('&');
        sb.append(elimData.getString("dim6"));
        sb.append('&');
        return sb.toString();
    }

    /**
     * 根据维度成员编号，获取成员Id（组织维度从参与对账的下级组织中获取）
     *
     * @param ctx       业务上下文
     */
    public static Long getMembIdFromCache(ICheckContext ctx, String dimNumber, String membNumber) {
        // Null, empty or the not-found node's number all yield null rather than an exception, so
        // callers must handle a null id.
        if (membNumber == null || membNumber.length() == 0 || membNumber.equals(IDNumberTreeNode.NotFoundTreeNode.getNumber()))
            return null;
        // The untouched input is kept for the error message, because membNumber may be cut down
        // below.
        String num = membNumber;
        if (PresetConstant.ENTITY_DIM.equals(dimNumber)) {
            // Entity members arrive as "orgtype_orgnumber". Only the second segment is used as the
            // lookup key, e.g. "T_E01" → "E01", and "a_b_c" → "b".
            if (membNumber.contains("_")) {
                String[] split = membNumber.split("_");
                membNumber = split[1];
            }
            // mergeLongNum serves only the error message. In company mode the second long number
            // of the context entity is shown instead of the full one.
            String mergeLongNum = ctx.getEntity().p3;
            if (ctx.isCompany()) {
                mergeLongNum = EntityServiceHelper.getSecondLongNumber(ctx.getEntity().p3);
            }
            // Entity ids come only from the context's sorted organisations, not from the member
            // cache. A number that is not among them is a business error, not a null result.
            Pair<Long, String> orgPair = ctx.getSortedOrgByChangeType().get(membNumber);
            if (orgPair != null) {
                return orgPair.p1;
            }
            throw new KDBizException(String.format(ResManager.loadKDString("操作失败：组织“%1$s”下未找到参与对账的下级组织“%2$s”。", "CheckUtil_1", "fi-bcm-business", new Object[0]), mergeLongNum, num));
        }
        // Every other dimension is looked up in the member cache by model number (p2). The id of
        // whatever node the lookup returns is given back.
        IDNumberTreeNode node = MemberReader.findMemberByNumber(ctx.getModel().p2, dimNumber, membNumber);
        return node.getId();
    }

    /**
     * Plain and "elim"-prefixed signs map to the same member-tree entity. Any sign starting with
     * "dim" or "elimdim" (e.g. "dim3", "elimdim2") goes to the user-defined tree. Only
     * "accounttree" is matched case-insensitively. An unknown sign throws, and a null sign fails
     * at startsWith.
     */
    public static String getEntityBySign(String sign) {
        String entity;
        if ("datasorttree".equals(sign) || "elimdatasorttree".equals(sign)) {
            entity = "bcm_datasortmembertree";
        } else if ("multigaaptree".equals(sign) || "elimmultigaaptree".equals(sign)) {
            entity = "bcm_rulemembertree";
        } else if ("company".equals(sign) || "elimcompany".equals(sign)) {
            entity = "bcm_icmembertree";
        } else if (sign.startsWith("dim") || sign.startsWith("elimdim")) {
            entity = "bcm_userdefinedmembertree";
        } else if ("audittrail".equals(sign) || "elimaudittrail".equals(sign)) {
            entity = "bcm_audittrialmembertree";
        } else if ("accounttree".equalsIgnoreCase(sign)) {
            entity = "bcm_accountmembertree";
        } else {
            throw new KDBizException("unsupported detail sign!");
        }
        return entity;
    }

    /**
     * 移除entity中的组织类型，只保留组织自身的编码
     *
     * @param entity 带组织类型的组织编号orgtype_orgnumber
     */
    public static String convertToRealEntity(String entity) {
        // Only the segment after the first underscore is kept ("T_E01" → "E01"; "a_b_c" → "b").
        // Values without an underscore, and null, are returned unchanged.
        if (entity != null && entity.contains("_")) {
            entity = entity.split("_")[1];
        }
        return entity;
    }

    /**
     * The row's own company is read from the mycompany column when the context supports it, else
     * from entity. Its type prefix is stripped and the company is mapped to its currency. Null is
     * returned when the company has no mapped currency.
     */
    public static String getEc(ICheckContext ctx, Row row) {
        String mc = convertToRealEntity(row.getString(ctx.isSpptMyCompany() ? PresetConstant.MYCOMPANY_DIM : PresetConstant.ENTITY_DIM));
        return ctx.getEntCurrencyMapped().get(mc);
    }

    /**
     * The translation currency depends on the common parent of the row's company and internal
     * company, found by EntityKey. With no such parent the result is null.
     */
    public static String getTc(ICheckContext ctx, Row row) {
        String ic = row.getString(PresetConstant.INTERNALCOMPANY_DIM);
        String mc = convertToRealEntity(ctx.isSpptMyCompany() ? row.getString(PresetConstant.MYCOMPANY_DIM) : row.getString(PresetConstant.ENTITY_DIM));
        Pair<Long, String> parent = ctx.getParentMap().get(EntityKey.genKey(mc, ic));
        if (parent == null) {
            return null;
        }
        // Company mode uses the currency from the check parameter when one is set, else the
        // parent's mapped currency. Other modes always use the context's currency number.
        return ctx.isCompany() ? ctx.getCheckParam().getCurrency() != null ? ctx.getCheckParam().getCurrency().p2 : ctx.getEntCurrencyMapped().get(parent.p2) : ctx.getCurrencyNumber();
    }

    /**
     * Flattens the per-organisation result into one set of template ids, dropping which
     * organisation each came from.
     */
    public static Set<Long> queryDispensedTmpls(Long curModelId, Long sceneId, Set<Long> checkTmplIds, String elimType, Set<String> orgNums) {
        Set<Long> checkTmpls = new HashSet<>(16);
        queryDispensedTmplsForOrgs(curModelId, sceneId, checkTmplIds, elimType, orgNums).forEach((orgNum, tmplIds) -> checkTmpls.addAll(tmplIds));
        return checkTmpls;
    }

    /**
     * 查询分发给组织的模板
     */
    public static Map<String, Set<Long>> queryDispensedTmplsForOrgs(Long curModelId, Long sceneId,
    	Set<Long> checkTmplIds, String elimType, Set<String> orgNums) {
        // Filled in three passes: enabled templates of the model, then those that apply to the
        // scenario, then their assignment entries, which are expanded to organisations. Only
        // organisations in orgNums get keys, and an organisation with no matching template is
        // absent rather than mapped to an empty set.
        Map<String, Set<Long>> result = new HashMap<>(16);
        //过滤启用的校验模板
        QFBuilder qb = new QFBuilder("model.id", "=", curModelId);
        qb.add("isenable", "=", "1");
        // A null or empty checkTmplIds means no restriction by id.
        if (checkTmplIds != null && checkTmplIds.size() > 0) {
            qb.add("id", "in", checkTmplIds);
        }
        // 查询字段加入scenarios.isexcept
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_checktmpl",
            "id,scenarios.isexcept,scenarios.scenariomeb.id,scenarios.scenariomeb.number,scenarios.scenarioscope", qb.toArray());
        // Rows without a scope are dropped first. analyzingScenariosPair parses the scope as an
        // integer, and a template left with no rows cannot pass the scenario filter.
        dynamicObjects.removeIf(d -> d.getString("scenarios.scenarioscope") == null);
        // A fresh cache is passed because the expansions are only reused within this one call.
        Set<Long> filterScenarioTmplsIds = filterByScene(curModelId, sceneId, dynamicObjects, new HashMap<>(16));
        if (filterScenarioTmplsIds.isEmpty()) {
            return result;
        }

        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", curModelId);
        qf.add("template.model.id", "=", curModelId);
        qf.add("template.id", "in", filterScenarioTmplsIds);
        // elimType is a comma list of catalog numbers; empty tokens are skipped. The token "all"
        // anywhere turns off the catalog filter, e.g. "a,,b" filters on [a, b] and "a,all" applies
        // no filter.
        if (elimType != null) {
            String[] split = elimType.split(",");
            boolean ignoreCheckTmpl = false;
            List<String> checkTypes = new ArrayList<>(10);
            for (String s : split) {
                if ("all".equals(s)) {
                    ignoreCheckTmpl = true;
                    break;
                }
                if (!"".equals(s)) {
                    checkTypes.add(s);
                }
            }
            if (!ignoreCheckTmpl) {
                qf.add("template.templatecatalog.number", "in", checkTypes);
            }
        }
        String selectFields = "entity.id, entity.number," +
            " template.id, template.number, property.id, property.number, propertyvalue.id, propertyvalue.number, range";
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_checktmplassignentry", selectFields, qf.toArray());
        for (DynamicObject d : doc) {
            boolean isCustom;
            long mId;
            String mnumber;
            // An assignment made through a property value takes precedence over a direct entity
            // assignment. isCustom tells the range item which kind of member it expands.
            if (d.getLong("propertyvalue.id") != 0L) {
                isCustom = true;
                mId = d.getLong("propertyvalue.id");
                mnumber = d.getString("propertyvalue.number");
            } else {
                isCustom = false;
                mId = d.getLong("entity.id");
                mnumber = d.getString("entity.number");
            }
            // The assigned member is expanded by its range over the entity tree. Each matched
            // organisation that is in orgNums receives the template id. Example: entity P with a
            // "P and descendants" range and orgNums {C1} adds the template only under C1.
            new MembRangeItem("bcm_entitymembertree", mId, mnumber, RangeEnum.getRangeByVal(d.getInt("range")), isCustom, curModelId)
                .matchItems(e -> {
                    if (orgNums.contains(e.number)) {
                        result.computeIfAbsent(e.number, k -> new HashSet<>()).add(d.getLong("template.id"));
                    }
                });
        }
        return result;
    }

    public static Set<Long> getApplySceneTmpls(Long modelId, Long sceneId) {
    	return getApplySceneTmpls(modelId, sceneId, "bcm_checktmpl");
    }

    /**
     * Unlike queryDispensedTmplsForOrgs, this does not filter on isenable or on template ids; it
     * only keeps templates that apply to the scene.
     */
    public static Set<Long> getApplySceneTmpls(Long modelId, Long sceneId, String entityName){
        QFBuilder qb = new QFBuilder("model.id", "=", modelId);
        DynamicObjectCollection dyns = QueryServiceHelper.query(entityName,
            "id,scenarios.isexcept,scenarios.scenariomeb.id,scenarios.scenariomeb.number,scenarios.scenarioscope", qb.toArray());
        dyns.removeIf(d -> d.getString("scenarios.scenarioscope") == null);
        if (dyns == null || dyns.isEmpty()) {
            return new HashSet<>(16);
        }
        return filterByScene(modelId, sceneId, dyns, new HashMap<>(16));
    }

    /**
     * 按场景权限、场景设置，过滤出可应用于本场景的校验规则
     */
    public static Set<Long> filterByScene(Long modelId, Long scenarioId, Collection<DynamicObject> col, Map<String, Set<Pair<Long, String>>> membRangeItemCache) {
        // The input has one row per scenario setting, so rows are grouped per template id first.
        // membRangeItemCache is read and filled across all templates, so identical scenario ranges
        // are expanded once.
        Map<Long, List<DynamicObject>> tmplMap = col.stream().collect(Collectors.groupingBy(e -> e.getLong("id")));
        Set<Long> result = new HashSet<>(16);
        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelId, scenarioId);
        // A scenario id the cache does not know falls back to permission-based filtering. A
        // template is kept when at least one of its applicable scenarios is visible to the user.
        // If no scenario is hidden, every template is kept unchecked.
        if (sceneNode == IDNumberTreeNode.NotFoundTreeNode) {
            PermissionService permissionService = PermissionServiceImpl.getInstance(modelId);

            Set<Long> allSceneIds = MemberReader.getAllNodeFromCache("bcm_scenemembertree", modelId).keySet();
            Set<Long> noPermSceneIds = permissionService.matchNoPermMembers(MemberReader.getDimensionIdByNum(modelId, "Scenario"), "bcm_scenemembertree", allSceneIds);
            if (noPermSceneIds.isEmpty()) {
                result.addAll(tmplMap.keySet());
            } else {
                tmplMap.forEach((id, list) -> {
                    Set<Pair<Long, String>> scenariosPairs = analyzingScenariosPair(modelId, list, membRangeItemCache, "scenarios.");
                    // A template whose applicable set is empty is dropped here, because
                    // containsAll on an empty set is true.
                    if (!noPermSceneIds.containsAll(scenariosPairs.stream().map(p -> p.p1).collect(Collectors.toSet()))) {
                        result.add(id);
                    }
                });
            }
        } else {
            // A known scenario keeps a template only when the scenario's number is in the
            // template's applicable set after exclusions.
            tmplMap.forEach((id, list) -> {
                Set<String> scenarioSet = analyzingScenariosPair(modelId, list, membRangeItemCache, "scenarios.").stream().map(p -> p.p2).collect(Collectors.toSet());
                if (scenarioSet.contains(sceneNode.getNumber())) {
                    result.add(id);
                }
            });
        }

        return result;
    }

    /**
     * Each row is one setting: a scenario member, a range scope and an applicable/excluded flag.
     * Expanded members are cached under the range item's key. The result is everything applicable
     * minus everything excluded, whatever the row order. Example: apply S1 with descendants
     * {S1,S2,S3} and exclude S2 → {S1,S3}. prefix lets callers read the same fields from another
     * entry name.
     */
    public static Set<Pair<Long, String>> analyzingScenariosPair(long modelId, Collection<DynamicObject> dyns, Map<String, Set<Pair<Long, String>>> membRangeItemCache, String prefix) {
        Set<Pair<Long, String>> applyScenarios = new HashSet<>(16);
        Set<Pair<Long, String>> noScenarios = new HashSet<>(16);
        dyns.forEach(d -> {
            MembRangeItem item = new MembRangeItem(
                "bcm_scenemembertree",
                d.getLong(prefix + "scenariomeb.id"),
                d.getString(prefix + "scenariomeb.number"),
                Integer.parseInt(d.getString(prefix + "scenarioscope")), false, modelId);
            String key = item.genKey("");
            Set<Pair<Long, String>> nums = membRangeItemCache.computeIfAbsent(key, v -> {
                Set<Pair<Long, String>> numberSet = new HashSet<>(16);
                item.matchItems(c -> numberSet.add(Pair.onePair(c.getId(), c.getNumber())));
                return numberSet;
            });
            // Any flag value other than APPLICABLE counts as an exclusion.
            if (PaperTemplateScenarioSettingConstant.ExceptEnum.APPLICABLE.getCode().equals(d.getString(prefix + "isexcept"))) {
                applyScenarios.addAll(nums);
            } else {
                noScenarios.addAll(nums);
            }
        });
        applyScenarios.removeAll(noScenarios);
        return applyScenarios;
    }


    /**
     * 根据有效年份和有效期间，获取并按条件过滤生效的模板id
     *
     * @param modelId       当前模型
     * @param queryYearId   当前年
     * @param queryPeriodId 当前期间
     * @param checkTmplIds  待过滤的模板id
     */
    public static Set<Long> queryEffectiveTmpls(Long modelId, Long queryYearId, Long queryPeriodId, Set<Long> checkTmplIds) {
        // A null or empty input returns an empty set without querying. Otherwise each template's
        // effective entries are checked against the year and period using the model's year list,
        // by ConvertDifferenceHandle.isApply.
        Set<Long> result = new HashSet<>(16);
        if (!CollectionUtils.isEmpty(checkTmplIds)) {
            List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(modelId);
            DynamicObject[] doc = BusinessDataServiceHelper.load(
                "bcm_checktmpl",
                "id,effective.effectiveyear, effective.effectiveperiod, effective.applytype, effective.yearscope",
                new QFilter[]{new QFilter("id", "in", checkTmplIds)});
            for (DynamicObject tmpl : doc) {
                if (ConvertDifferenceHandle.isApply(queryYearId, queryPeriodId, tmpl.getDynamicObjectCollection("effective"), yearIdsList)) {
                    result.add(tmpl.getLong("id"));
                }
            }
        }
        return result;
    }


    /**
     * 批量反确认
     *
     * @return pair.p1:反确认失败的数据集合，pair.p2:反失败的提示信息
     */
    public static Map<String, Pair<Set<Long>, String>> unAuditBatch(List<Long> checkRecordIds, String entityNumber, CheckParam param) {
        // Same as the four-argument form, with the localized default operation name.
        String opName = ResManager.loadKDString("反确认", "CheckService_12", "fi-bcm-business", new Object[0]);
        return unAuditBatch(checkRecordIds, entityNumber, param, opName);
    }

    /**
     * 批量反确认
     *
     * @return pair.p1:反确认失败的数据集合，pair.p2:反失败的提示信息
     */
    public static Map<String, Pair<Set<Long>, String>> unAuditBatch(List<Long> checkRecordIds, String entityNumber, CheckParam param, String opName) {
        // Result keys are "adjustunautolock", "adjustsharelock" and "adjuststagelock". Each maps
        // to the blocked record ids and a message. checkRecordIds is changed in place: blocked ids
        // are removed, so the caller's list must be mutable. Afterwards it holds exactly the
        // records that were reset.
        Map<String, Pair<Set<Long>, String>> result = new HashMap<>();
        DynamicObjectCollection checkIdMappings = QueryServiceHelper.query("bcm_checkrecord", "id,entryentity.id", new QFilter[]{new QFilter("id", "in", checkRecordIds)});
        // A record can have several entries; the mapping table references entries, not records.
        Set<Long> checkEntryIds = checkIdMappings.stream().map(e -> e.getLong("entryentity.id")).collect(Collectors.toSet());
        // 关联查询已自动抵销调整的抵销分录ID
        DynamicObjectCollection mappings = QueryServiceHelper.query("bcm_linkadjust_mapping",
            "elim.id,elim.number,elimentry.id,elimentry.groupnum,linkid",
            new QFilter[]{new QFilter("model", "=", param.getModel().p1),
                new QFilter("biztype", "=", LinkAdjustMappingEnum.CHECK_RECORD.getBizType()),
                new QFilter("linkid", "in", checkEntryIds)});

        // 无调整数据可以直接反了
        if (mappings.isEmpty()) {
            // No linked adjustments means nothing to delete, so every requested record is reset
            // directly.
            updateCheckRecordStatus(checkRecordIds);
            return result;
        }

        // 已自动抵销调整ID： 组ID
        HashMultimap<Long, String> idGroupMap = HashMultimap.create();
        // 联动调整id -> 抵销调整id
        Map<Long, Long> linkToSourceAdjustMap = new HashMap<>(16);
        // One adjustment can carry several groups, so a multimap keeps every (adjustment, group)
        // pair that belongs to these entries.
        mappings.forEach(d -> idGroupMap.put(d.getLong("elim.id"), d.getString("elimentry.groupnum")));
        try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_rptadjust", "id,linkagelinksource", new QFBuilder("linkagelinksource", "in", idGroupMap.keySet()).toArray(), null)) {
            ds.forEachRemaining(row -> {
                // Linkage adjustments generated from a source inherit its groups, so they are
                // deleted and lock-checked with it. linkToSourceAdjustMap records each link so a
                // lock found on either side can be traced back to the source adjustment.
                idGroupMap.putAll(row.getLong("id"), idGroupMap.get(row.getLong("linkagelinksource")));
                linkToSourceAdjustMap.put(row.getLong("id"), row.getLong("linkagelinksource"));
            });
        }

        // 状态为非自动的调整id
        Set<Long> unAutoStatusLockAdjustIds = new HashSet<>(16);
        Set<String> unAutoStatusLockAdjustNums = new HashSet<>(16);
        // 抽回锁定状态的调整id
        Set<Long> shareLockAdjustIds = new HashSet<>(16);
        Set<String> shareLockAdjustNums = new HashSet<>(16);

        try (DataSet ds = QueryServiceHelper.queryDataSet(
            "",
            "bcm_rptadjust",
            "id,number,sourcetype,shareentry.shareadjust",
            new QFilter[]{new QFilter("id", "in", idGroupMap.keySet())},
            null)) {
            // An adjustment whose source type is neither AUTO nor LINK has been changed by hand
            // and blocks un-confirmation. The lock is recorded against the source id, because the
            // mapping table references source ids. The source and every link pair touching this id
            // are removed from idGroupMap, so none of them is deleted.
            ds.forEachRemaining(row -> {
                if (!(ElimRptAdjSourceTypeEnum.AUTO.getValue() + "").equals(row.getString("sourcetype"))
                    && !(ElimRptAdjSourceTypeEnum.LINK.getValue() + "").equals(row.getString("sourcetype"))) {
                    Long srcId = linkToSourceAdjustMap.getOrDefault(row.getLong("id"), row.getLong("id"));
                    unAutoStatusLockAdjustIds.add(srcId);
                    unAutoStatusLockAdjustNums.add(row.getString("number"));

                    idGroupMap.removeAll(srcId);
                    linkToSourceAdjustMap.entrySet().stream().filter(entry -> entry.getKey().equals(row.getLong("id")) || entry.getValue().equals(row.getLong("id"))).forEach(entry -> {
                        idGroupMap.removeAll(entry.getKey());
                        idGroupMap.removeAll(entry.getValue());
                    });
                }
                // Any non-zero share adjustment means a share-transfer lock. It is handled like
                // the manual case: the lock goes on the source id, and the adjustment chain is
                // removed from deletion.
                if (LongUtil.toLong(row.getLong("shareentry.shareadjust")) != 0L) {
                    Long srcId = linkToSourceAdjustMap.getOrDefault(row.getLong("id"), row.getLong("id"));
                    shareLockAdjustIds.add(srcId);
                    shareLockAdjustNums.add(row.getString("number"));

                    idGroupMap.removeAll(srcId);
                    linkToSourceAdjustMap.entrySet().stream().filter(entry -> entry.getKey().equals(row.getLong("id"))  || entry.getValue().equals(row.getLong("id"))).forEach(entry -> {
                        idGroupMap.removeAll(entry.getKey());
                        idGroupMap.removeAll(entry.getValue());
                    });
                }
            });
        }
        //自动状态为非自动剔除, 提示
        Set<Long> unAutoStatusLockCheckRecordIds = getCheckRecordIdByLockAdjustIds(unAutoStatusLockAdjustIds, mappings, checkIdMappings);
        // Messages list at most 10 adjustment numbers, with "......" appended when there are more.
        // Example: 12 numbers → the first 10 joined by commas plus "......".
        if (checkRecordIds.removeAll(unAutoStatusLockCheckRecordIds)) {
            String numStr = unAutoStatusLockAdjustNums.size() <= 10 ? Joiner.on(",").join(unAutoStatusLockAdjustNums) :
                Joiner.on(",").join(new ArrayList<>(unAutoStatusLockAdjustNums).subList(0, 10)) + "......";
            result.put("adjustunautolock", Pair.onePair(unAutoStatusLockCheckRecordIds, numStr));
        }

        //抽回锁，发生抽回传输互锁，被抽回单据被锁定，提示
        Set<Long> shareLockCheckRecordIds = getCheckRecordIdByLockAdjustIds(shareLockAdjustIds, mappings, checkIdMappings);
        if (checkRecordIds.removeAll(shareLockCheckRecordIds)) {
            String numStr = shareLockAdjustNums.size() <= 10 ? Joiner.on(",").join(shareLockAdjustNums) :
            	Joiner.on(",").join(new ArrayList<>(shareLockAdjustNums).subList(0, 10)) + "......";
            result.put("adjustsharelock", Pair.onePair(shareLockCheckRecordIds, numStr));
        }

        // 系统数据锁定
        if (!checkRecordIds.isEmpty() && !idGroupMap.isEmpty()) {
            HashMultimap<Long, String> stageLockGroupMap = HashMultimap.create();
            Set<Pair<String, String>> pairLockList = new HashSet<>(16);
            DynamicObjectCollection adjustDatas = QueryServiceHelper.query("bcm_rptadjustdata", CheckUtil.getAdjustEntryField(),
                new QFilter[]{new QFilter("adjust.id", "in", idGroupMap.keySet())});
            // Only data rows whose (adjustment id, group) pair is still pending are checked. The
            // callback collects the lock descriptions and the locked (adjustment, group) pairs.
            // The empty string it returns is the callback's result for each locked row.
            AdjustOperationHelper.batchCheckOlapDataLock(
                opName,
                new AdjustOperationContext(param.getModel().p1, param.getScene().p1, param.getYear().p1, param.getPeriod().p1),
                adjustDatas.stream().filter(d -> idGroupMap.containsEntry(d.getLong("adjust.id"), d.getString("groupnum"))).collect(Collectors.toSet()),
                pair -> {
                    pairLockList.addAll(pair.p2);
                    DynamicObject entry = pair.p1;
                    stageLockGroupMap.put(entry.getLong("adjust.id"), entry.getString("groupnum"));
                    return "";
                });

            if (!stageLockGroupMap.isEmpty()) {
                HashMultimap<Long, String> stageLockSrcMap = HashMultimap.create();
                // Locks are per group here. Only that group is removed for the adjustment and all
                // its linked relatives, and other groups of the same adjustment can still be
                // deleted.
                stageLockGroupMap.forEach((adjustId, groupNum) -> {
                    stageLockSrcMap.put(linkToSourceAdjustMap.getOrDefault(adjustId, adjustId), groupNum);
                    idGroupMap.remove(adjustId, groupNum);
                    linkToSourceAdjustMap.entrySet().stream().filter(entry -> entry.getKey().equals(adjustId) || entry.getValue().equals(adjustId)).forEach(entry -> {
                        idGroupMap.remove(entry.getKey(), groupNum);
                        idGroupMap.remove(entry.getValue(), groupNum);
                    });
                });
                // Records are blocked through their mapping rows that match a locked (source
                // adjustment, group) pair exactly.
                Set<Long> stageLockCheckEntryIds = mappings.stream().filter(m -> stageLockSrcMap.containsEntry(m.getLong("elim.id"), m.getString("elimentry.groupnum")))
                    .map(entry -> entry.getLong("linkid")).collect(Collectors.toSet());
                Set<Long> stageLockCheckRecordId = checkIdMappings.stream().filter(entry -> stageLockCheckEntryIds.contains(entry.getLong("entryentity.id"))).map(entry -> entry.getLong("id")).collect(Collectors.toSet());
                if (checkRecordIds.removeAll(stageLockCheckRecordId)) {
                    // Each lock pair is shown as "p1(p2)" and de-duplicated before joining.
                    String numStr = String.join(",", pairLockList.stream().map(p -> String.format("%s(%s)", p.p1, p.p2)).collect(Collectors.toSet()));
                    result.put("adjuststagelock", Pair.onePair(stageLockCheckRecordId, numStr));
                }
                if (checkRecordIds.isEmpty()) {
                    return result;
                }
            }

            // 删除调整 更新数据状态标志
            try (TXHandle tx = TX.required("actionUnAudit")) {
                try {
                    if (!idGroupMap.isEmpty()) {
                        AdjustClearServiceHelper.batchDeleteAutoAdjustGroup(
                            opName,
                            param.getModel().p1,
                            param.getScene().p1,
                            param.getYear().p1,
                            param.getPeriod().p1,
                            idGroupMap);
                    }
                    updateCheckRecordStatus(checkRecordIds);
                } catch (Throwable t) {
                    // The rollback is marked before rethrowing, and the cause is wrapped in a
                    // KDBizException carrying its full text.
                    tx.markRollback();
                    logger.error("--actionUnAudit--:\n" + ThrowableHelper.toString(t));
                    throw new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t)));
                }
            }
        } else if (!checkRecordIds.isEmpty()) {
            updateCheckRecordStatus(checkRecordIds);
        }
        return result;
    }

    /**
     * 根据锁定的调整ID找到对应的校验ID
     * @param lockAdjustIds 锁定的调整ID
     * @param linkMappings 联动调整映射表
     * @param checkIdMappings 校验entry映射表
     */
    public static Set<Long> getCheckRecordIdByLockAdjustIds(Set<Long> lockAdjustIds, DynamicObjectCollection linkMappings, DynamicObjectCollection checkIdMappings){
        // A record is blocked when any of its entries is mapped to a locked adjustment. Ids go
        // from adjustment to mapping linkid (entry id) to owning record id.
        Set<Long> lockCheckEntryIds = linkMappings.stream().filter(m -> lockAdjustIds.contains(m.getLong("elim.id"))).map(e -> e.getLong("linkid")).collect(Collectors.toSet());
        return checkIdMappings.stream().filter(e -> lockCheckEntryIds.contains(e.getLong("entryentity.id"))).map(e -> e.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 更新校验记录状态、自动抵销、差额方式等状态
     */
    private static void updateCheckRecordStatus(List<Long> checkRecordIds) {
        // An empty list does nothing. The update goes straight to the table by SQL, bypassing the
        // ORM: status unconfirmed, auto-elimination flag '1', adjustment number a single space,
        // diff mode 3, diff method EMPTY, and the current user and time as modifier.
        if (!checkRecordIds.isEmpty()) {
            SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance();
            df.applyPattern("yyyy-MM-dd HH:mm:ss");
            List<String> updateParams = new ArrayList<>(5);
            updateParams.add("fstatus = " + CheckStatusEnum.UNCONFIRM.value);
            updateParams.add("fisautoelim = '1' ");
            updateParams.add("fadjustnumber = ' '");
            updateParams.add("fdiffmode = 3");
            updateParams.add("fdiffmethod = " + DiffMethodEnum.EMPTY.getValue());
            updateParams.add("fmodifierid = " + RequestContext.get().getUserId());
            updateParams.add(String.format("fmodifytime = {ts'%s'}", df.format(TimeServiceHelper.now())));
            // Ids are de-duplicated through a set and inlined into the IN clause.
            String[] succids = checkRecordIds.stream().map(p -> p.toString()).collect(Collectors.toSet()).toArray(new String[0]);
            String sql = "update t_bcm_checkrecord set " + String.join(",", updateParams) + " where fid in (%s)";
            DB.execute(BCMConstant.DBROUTE, String.format(sql, String.join(",", succids)));
            // The entity cache is cleared because the SQL bypasses the ORM. Cached check records
            // would otherwise still show the old status.
            SaveServiceHelper.clearDataEntityCache("bcm_checkrecord");
        }
    }

    /**
     * Does nothing when the params carry no serialized "requestContext", not even setting the
     * thread context. Otherwise client, org id and login IP are copied onto the given context only
     * when present (non-empty, non-zero), and that context becomes the current one.
     */
    public static void requestContextWrapper(RequestContext requestContext, Map<String, Object> params) {
        if (params.get("requestContext") != null) {
            RequestContext orginalRequestContext = (RequestContext) ObjectSerialUtil.deSerializedBytes((String) params.get("requestContext"));
            if (!StringUtils.isEmpty(orginalRequestContext.getClient()))
                requestContext.setClient(orginalRequestContext.getClient());
            if (orginalRequestContext.getOrgId() != 0L)
                requestContext.setOrgId(orginalRequestContext.getOrgId());
            if (!StringUtils.isEmpty(orginalRequestContext.getLoginIP()))
                requestContext.setLoginIP(orginalRequestContext.getLoginIP());
            RequestContext.set(requestContext);
        }
    }

    /**
     * Lock information is kept in the context property "AllInOneSubmitted" and written back after
     * each call. Type -5L stores message text under "lockAdjustInfo". Any other type is added to
     * the set of types kept under the organisation's number.
     */
    public static void saveLockInfo(ICheckContext ctx, String orgNum, Long type, String info) {
        Map<String, Set<Object>> subMap = (Map<String, Set<Object>>) ctx.getProperty("AllInOneSubmitted");
        if (subMap == null) {
            subMap = new HashMap<>();
        }
        if (type == -5L) {
            // The message set grows only while it holds fewer than 10 entries. Once it reaches 10,
            // the next message replaces the whole set with a one-element set. Example: messages
            // 1–10 are kept, and message 11 leaves only {11}.
            if (subMap.get("lockAdjustInfo") != null && subMap.get("lockAdjustInfo").size() < 10) {
                subMap.get("lockAdjustInfo").add(info);
            } else {
                subMap.put("lockAdjustInfo", Sets.newHashSet(info));
            }
        } else {
            if (subMap.get(orgNum) != null) {
                subMap.get(orgNum).add(type);
            } else {
                subMap.put(orgNum, Sets.newHashSet(type));
            }
        }
        ctx.putProperty("AllInOneSubmitted", subMap);
    }

    /**
     * 过滤掉不分发的内部公司
     */
    public static void filterInnerInternalCompany(Long modelId, Long sceneId, Long yearId, Long periodId,
                                                  DynamicObjectCollection doc) {
        // Only leaf rows whose number is invalid in the internal-company version for that model,
        // scenario, year and period are removed. Non-leaf rows stay even when their number is
        // listed. doc is changed in place.
        Set<String> invalidICNumber = ICVersionServiceHelper.getInvalidNumberByParent(new VersionParam(modelId, sceneId, yearId, periodId), "ICEntity");
        doc.removeIf(e -> e.getBoolean("isleaf") && invalidICNumber.contains(e.getString("number")));
    }

    public static Map<String, String> getDiffItems(Long modelId) {
        // Built once per thread and model id. The copy returned at the end lets callers change
        // their map without altering the cached one.
        Map<String, String> diffItems = (Map<String, String>) ThreadCache.get(modelId.toString() + "getDiffItems", () -> {
            boolean maxMappingParam = ConfigServiceHelper.getBoolParam(modelId, "isCheckMaxLineReplace");
            Map<String, String> result = new LinkedHashMap<>(16);
            Arrays.stream(DiffModeEnum.values()).filter(e -> e != DiffModeEnum.CUSTOM
                    && e != DiffModeEnum.MANUAL
                    && e != DiffModeEnum.RULE
                    && e.isVisible())
                .forEach(e -> {
                    // ZERO and DIRECT are keyed by the mode value alone. Every other visible mode,
                    // except CUSTOM, MANUAL and RULE, is paired with each method except EMPTY.
                    // Keys read "mode.method" (e.g. "1.2") and labels "modeName.methodName".
                    // MAXMAPPING is offered only when the model's isCheckMaxLineReplace parameter
                    // is on.
                    if (e == DiffModeEnum.ZERO || e == DiffModeEnum.DIRECT) {
                        result.put(e.getValue() + "", e.getName());
                    } else {
                        Arrays.stream(DiffMethodEnum.values())
                            .filter(f -> f != DiffMethodEnum.EMPTY && (maxMappingParam || f != DiffMethodEnum.MAXMAPPING))
                            .forEach(f -> result.put(String.format("%1$s.%2$s", e.getValue(), f.getValue()), String.format("%1$s.%2$s", e.getName(), f.getName())));
                    }
                });
            return result;
        });


        return new LinkedHashMap<>(diffItems);
    }

    /**
     * Joined with '#', it gives "1.1#1.1#2.1#2.2#9.2#10.2#1.4#8#5". The codes use the same mode or
     * mode.method form as the keys of getDiffItems.
     */
    public final static String DEFEULTDIFFSETTING = String.join("#", "1.1", "1.1", "2.1", "2.2",
        "9.2", "10.2", "1.4", "8", "5");

    /**
     * A fixed order of 18 codes. Arrays.asList returns a fixed-size list, so add or remove on it
     * throws.
     */
    public static List<String> diffSettingOrderList = Arrays.asList("1.1", "2.1", "9.1", "10.1", "1.2", "2.2", "9.2", "10.2", "1.3",
            "2.3", "9.3", "10.3", "1.4", "2.4", "9.4", "10.4", "8", "5");

    /**
     * Builds labels in the same form as getDiffItems: the mode name alone when the method is
     * EMPTY, otherwise "modeName.methodName".
     */
    public static String getDiffPairName(Pair<DiffModeEnum, DiffMethodEnum> diffPair) {
        if (diffPair.p2 == DiffMethodEnum.EMPTY) {
            return diffPair.p1.getName();
        }
        return String.format("%1$s.%2$s", diffPair.p1.getName(), diffPair.p2.getName());
    }

    /**
     * Selects every property of the adjustment-data entity plus the parent adjustment's id and
     * number. unAuditBatch uses it to load rows for the data-lock check.
     */
    public static String getAdjustEntryField(){
        Set<String> fieldSet =  DynUtils.getDynamicTypeProperties("bcm_rptadjustdata");
        fieldSet.add("adjust.id");
        fieldSet.add("adjust.number");
        return String.join(",", fieldSet);
    }

    /**
     * 更新智能合并勾选了校验通过可以合并的组织校验状态
     * @param modelId 模型ID
     * @param scenarioId 场景ID
     * @param fyId 财年ID
     * @param periodId 期间ID
     * @param orgIds 需要更新的组织ID集合
     */
    public static void updateSmartMergeCheckStatus(Long modelId, Long scenarioId, Long fyId, Long periodId, Set<Long> orgIds) {
        // Nothing happens unless the CM044 parameter (p1) is on for this scene's number. Then each
        // organisation's record status from the batch query sets its merge check status: true
        // becomes confirmed, false becomes needs-confirmation. Organisations missing from the
        // returned map are left untouched.
        IDNumberTreeNode scenedNode = MemberReader.findScenaMemberById(modelId, scenarioId);
        if (MergeControlHelper.getCM044CheckParam(modelId, scenedNode.getNumber()).p1) {
            Map<Long, Boolean> recordStatus = CheckServiceHelper.batchQueryCheckRecordStatus(modelId, scenarioId, fyId, periodId, orgIds);
            recordStatus.forEach((orgId, b) -> {
                if (b)
                    MergeStatusHelper.updateCheckStatusConfirm(modelId, scenarioId, fyId, periodId, orgId);
                else
                    MergeStatusHelper.updateCheckStatusNeedConfirm(modelId, scenarioId, fyId, periodId, orgId);
            });
        }
    }

    /**
     * 生成合并组织校验记录的键：模型、场景、年、期间、组织
     * @param checkParam 校验参数
     */
    public static String getMergeEntityForCheckRecordKey(CheckParam checkParam,Pair<Long, String> entity) {
        // The model is given by its id and the other parts by their p2 strings, e.g. model 100,
        // scene S1, year FY, period M01, entity E1 → "fi/bcm/100.S1.FY.M01.E1".
        return new StringBuilder("fi/bcm/").append(checkParam.getModel().p1).append(".").append(checkParam.getScene().p2)
                .append(".").append(checkParam.getYear().p2).append(".").append(checkParam.getPeriod().p2)
                .append(".").append(entity.p2).toString();
    }

}
