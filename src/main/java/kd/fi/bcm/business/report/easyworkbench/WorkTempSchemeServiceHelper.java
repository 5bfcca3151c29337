/*
 * Finds the report fetch schemes the current user may see in a model. It also answers task-record
 * questions used alongside those schemes: whether a record is live and covers a given scenario,
 * year and period, which records match those members, and which template numbers belong to a task
 * or a scheme. Scheme visibility first narrows rows in the query and then drops permission-class
 * rows in memory; isSchemeVisible reruns that full lookup. The task checks query bcm_taskrecord
 * through its filter-member entries, and both template paths end in the same id-to-number query.
 */
package kd.fi.bcm.business.report.easyworkbench;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskReocrdStatusEnum;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.easyworkbench.AuthorityScopeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 报表取数方案业务
 */
public class WorkTempSchemeServiceHelper {
    
    /**
     * 查询可用的报表取数方案：
     * 1.指定模型下的；
     * 2.创建工作方案的用户； OR 已启用的全部公有工作方案； OR 已启用的权限类工作方案；
     * <p>
     * 1、如果工作方案的使用范围是`创建人`，直接通过；
     * 2、如果工作方案的使用范围包含`全部`，直接通过；
     * 3、如果工作方案的使用范围包含`权限类`，则需要判断当前用户是否具备目标权限类的`数据权限`；
     * <p>
     * "bcm_report_worktempscheme"
     *
     * @param modelId 模型ID
     * @return DynamicObjectCollection
     */
    public static DynamicObjectCollection getWorkTempSchemes(long modelId) {
        long userId = UserServiceHelper.getCurrentUserId();
        
        List<QFilter> qfList = new ArrayList<>(3);
        qfList.add(new QFilter("model", "=", modelId));
        // The query only narrows rows. A scheme with scope ALL or PERM_CLASS also passes when the
        // current user created it, whatever its status, so permission-class rows still need the
        // in-memory check below.
        QFilter qfOwner = new QFilter("creator", "=", userId)
                .or(new QFilter("scope", "=", AuthorityScopeEnum.ALL.getValue()).and("status", "=", "1"))
                .or(new QFilter("scope", "=", AuthorityScopeEnum.PERM_CLASS.getValue()).and("status", "=", "1"));
        qfList.add(qfOwner);
        
        String selectFields = "id,model.id,scope,permclass.id,creator";
        DynamicObjectCollection workTempSchemes = QueryServiceHelper.query("bcm_report_worktempscheme", selectFields, qfList.toArray(new QFilter[0]));
        // An empty result is returned as it is, and the permission lookup is skipped.
        if (workTempSchemes.isEmpty()) {
            return workTempSchemes;
        }
        
        // 筛选用户权限类
        Map<Long, Set<Long>> modelPermClassCache = new HashMap<>(16);
        // Rows are removed through the iterator so the collection can be pruned while it is
        // walked. Rows whose scope matches none of the branches stay in the result.
        Iterator<DynamicObject> iterator = workTempSchemes.iterator();
        while (iterator.hasNext()) {
            DynamicObject scheme = iterator.next();
            long creatorId = scheme.getLong("creator");
            String scope = scheme.getString("scope");
            if (creatorId == userId && AuthorityScopeEnum.SELF.getValue().equals(scope)) {
                continue;
            } else if (AuthorityScopeEnum.ALL.getValue().equals(scope)) {
                continue;
            } else if (AuthorityScopeEnum.PERM_CLASS.getValue().equals(scope)) {
                long permClassId = scheme.getLong("permclass.id");
                // A permission-class scheme with no permission class id is hidden from everyone,
                // including its creator.
                if (permClassId == 0L) {
                    iterator.remove();
                } else {
                    Set<Long> accessiblePermClassIds = modelPermClassCache.computeIfAbsent(modelId, PermClassEntityHelper::getHasDataPermission);
                    if (!accessiblePermClassIds.contains(permClassId)) {
                        iterator.remove();
                    }
                }
            }
        }
        
        return workTempSchemes;
    }
    
    /**
     * 判断指定的工作方案是否对当前用户是可见的
     *
     * @param schemeId 工作方案ID
     * @param modelId  模型ID
     * @return 是否可见
     */
    public static boolean isSchemeVisible(long schemeId, long modelId) {
        // A scheme is visible exactly when its id appears in what getWorkTempSchemes returns for
        // the same model, so the query and permission check run again on each call.
        DynamicObjectCollection visibleSchemes = WorkTempSchemeServiceHelper.getWorkTempSchemes(modelId);
        return visibleSchemes.stream().anyMatch(s -> s.getLong("id") == schemeId);
    }
    
    /**
     * 查询任务记录的有效性；
     * 规则如下：
     * 1、任务记录在指定的模型下所存在；
     * 2、任务记录的状态没有被终止；
     * 3、任务时点包含指定的(场景&年&期间)；
     *
     * @param taskRecordId 任务记录ID
     * @param modelId      模型ID
     * @param scenarioId   场景ID
     * @param yearId       年ID
     * @param periodId     期间ID
     * @return true:有效 false:无效
     */
    public static boolean isTaskValid(long taskRecordId, long modelId, long scenarioId, long yearId, long periodId) {
        // 1.判断任务记录是否存在；
        QFilter baseQf = new QFilter("id", "=", taskRecordId)
                .and("model", "=", modelId)
                .and("status", "!=", TaskReocrdStatusEnum.SUSPEND.getValue());
        // A missing record, a record in another model, or a suspended status all give false before
        // any member query runs.
        boolean exists = QueryServiceHelper.exists("bcm_taskrecord", new QFilter[]{baseQf});
        if (!exists) {
            return false;
        }
        
        // 2.判断任务时点是否包含指定的(场景&年&期间)
        if (LongUtil.isvalidLong(scenarioId) && !hasTaskFilterMember(taskRecordId, modelId, "Scenario", scenarioId)) {
            return false;
        }
        if (LongUtil.isvalidLong(yearId) && !hasTaskFilterMember(taskRecordId, modelId, "Year", yearId)) {
            return false;
        }
        if (LongUtil.isvalidLong(periodId) && !hasTaskFilterMember(taskRecordId, modelId, "Period", periodId)) {
            return false;
        }
        return true;
    }
    
    /**
     * 查询满足时主要(场景&年&期间)的任务记录ID集
     *
     * @param modelId    模型ID
     * @param scenarioId 场景ID
     * @param yearId     年ID
     * @param periodId   期间ID
     * @return 任务记录ID集
     */
    public static Set<Long> getMatchingTaskRecordIds(long modelId, long scenarioId, long yearId, long periodId) {
        // 1.匹配任务记录：场景
        Set<Long> taskRecordIdSet = null;
        // taskRecordIdSet starts as null, meaning no constraint yet. The first valid id replaces
        // it with its match set, and later ones intersect it. For example, scenario matching
        // {1,2,3}, year matching {2,3,4} and an invalid period gives {2,3}. If none of the three
        // ids is valid, null is returned rather than an empty set.
        if (LongUtil.isvalidLong(scenarioId)) {
            taskRecordIdSet = intersectTaskRecordIdsByDimMember(taskRecordIdSet, MemberReader.getDimensionIdByNum(modelId, "Scenario"), scenarioId, modelId);
        }
        
        // 2.匹配任务记录：年
        if (LongUtil.isvalidLong(yearId)) {
            taskRecordIdSet = intersectTaskRecordIdsByDimMember(taskRecordIdSet, MemberReader.getDimensionIdByNum(modelId, "Year"), yearId, modelId);
        }
        
        // 3.匹配任务记录：期间
        if (LongUtil.isvalidLong(periodId)) {
            taskRecordIdSet = intersectTaskRecordIdsByDimMember(taskRecordIdSet, MemberReader.getDimensionIdByNum(modelId, "Period"), periodId, modelId);
        }
        
        return taskRecordIdSet;
    }
    
    /**
     * 根据任务记录获取模版列表
     *
     * @param taskRecordId 任务记录ID
     * @return Map<Long, String>
     */
    public static Map<Long, String> getTemplateMapFromTask(long taskRecordId) {
        // The is-not-null condition drops entries without a template. Zero or otherwise invalid
        // ids are then dropped by isvalidLong, and the set removes duplicates.
        QFilter qf = new QFilter("id", "=", taskRecordId)
                .and("acttemplateentry.template", "is not null", null);
        DynamicObjectCollection actTplEntries = QueryServiceHelper.query("bcm_taskrecord", "acttemplateentry.template", new QFilter[]{qf});
        Set<Long> templateIds = actTplEntries.stream()
                .map(e -> e.getLong("acttemplateentry.template"))
                .filter(LongUtil::isvalidLong)
                .collect(Collectors.toSet());
        
        return queryTemplateIdNumberMap(templateIds);
    }
    
    /**
     * 根据取数方案获取模版列表
     *
     * @param schemeDy 工作方案
     * @return Map<Long, String>
     */
    public static Map<Long, String> getTemplateMapFromScheme(DynamicObject schemeDy) {
        // template is read as a multi-select collection whose rows carry the chosen id in
        // fbasedataid_id. Any other value type, null included, yields an empty map without a
        // query.
        Object tplObj = schemeDy.get("template");
        if (tplObj instanceof DynamicObjectCollection) {
            DynamicObjectCollection tplNames = (DynamicObjectCollection) tplObj;
            Set<Long> templateIds = tplNames.stream()
                    .map(obj -> obj.getLong("fbasedataid_id"))
                    .filter(LongUtil::isvalidLong)
                    .collect(Collectors.toSet());
            return queryTemplateIdNumberMap(templateIds);
        }
        return new HashMap<>(0);
    }
    
    /**
     * 查询指定id的模板编码
     *
     * @param templateIds 模板id集
     * @return Map
     */
    public static Map<Long, String> queryTemplateIdNumberMap(Set<Long> templateIds) {
        // An empty id set returns at once without a query. Ids not found in bcm_templateentity are
        // simply absent from the map.
        Map<Long, String> templateMap = new HashMap<>(templateIds.size());
        if (templateIds.isEmpty()) {
            return templateMap;
        }
        
        QFilter qf = new QFilter("id", "in", templateIds);
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "id,number", new QFilter[]{qf});
        for (DynamicObject tpl : templates) {
            templateMap.put(tpl.getLong("id"), tpl.getString("number"));
        }
        return templateMap;
    }
    
    /**
     * Resolves the dimension id from its number within this model, then asks whether the task
     * record has a filter-member entry with that member and that dimension.
     */
    private static boolean hasTaskFilterMember(long taskRecordId, long modelId, String dimNum, long memberId) {
        long dimId = MemberReader.getDimensionIdByNum(modelId, dimNum);
        QFilter qf = new QFilter("id", "=", taskRecordId)
                .and("filtermemberentry.member", "=", memberId)
                .and("filtermemberentry.dimension", "=", dimId);
        return QueryServiceHelper.exists("bcm_taskrecord", new QFilter[]{qf});
    }
    
    /**
     * When taskRecordIds is null, the fresh match set is returned. Otherwise the given set is
     * narrowed in place by retainAll and returned, so the caller's set object is changed.
     */
    private static Set<Long> intersectTaskRecordIdsByDimMember(Set<Long> taskRecordIds, long dimId, long memberId, long modelId) {
        QFilter qf = new QFilter("filtermemberentry.member", "=", memberId)
                .and("filtermemberentry.dimension", "=", dimId)
                .and("model", "=", modelId);
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_taskrecord", "id", new QFilter[]{qf});
        Set<Long> tempSet = query.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        if (taskRecordIds == null) {
            return tempSet;
        } else {
            taskRecordIds.retainAll(tempSet);
        }
        return taskRecordIds;
    }
    
}
