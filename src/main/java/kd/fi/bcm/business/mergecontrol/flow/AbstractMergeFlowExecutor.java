/*
 * Runs merge-flow operations group by group, where each group holds the organizations that share
 * one "level" value. doSubmit puts the groups in a TreeMap so they run in ascending key order. For
 * each group it sets sortOrg and calls init, check and submit, which subclasses override; the
 * defaults do nothing and return empty results. Grouping resolves the selection by include mode,
 * can filter by merge structure, permission and versioned organizations, and resetGroup offers a
 * regrouping for shared organizations. Protected fields carry state between the hooks, and the
 * setters let a caller inject that state.
 */
package kd.fi.bcm.business.mergecontrol.flow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.allinone.model.McContext;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.IMergeExecutor;
import kd.fi.bcm.business.mergecontrol.MergeConstant;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.model.ResultBox;

/**
 * 按组织层级从小到大分组，逐组校验并提交
 */
public abstract class AbstractMergeFlowExecutor implements IMergeExecutor {

    protected MergeControlService mergeService = MergeControlService.getInstance();
    protected McContext ctx;

    /**
     * Expected to be filled by subclasses, keyed by organization id. The setter lets a caller
     * supply it instead.
     */
    protected Map<Long, MergeData> mcDataMap = new HashMap<>();
    /**
     * Replaced by doSubmit with the current level's organizations before each init call.
     */
    protected List<DynamicObject> sortOrg = new ArrayList<>();
    protected Map<Long, DynamicObject> taskMap = new HashMap<>();
    protected List<DynamicObject> checkedList = new ArrayList<>();//校验通过的组织列表
    /**
     * Nothing in this class clears it between levels, so across groups it can hold every number
     * added so far.
     */
    protected Set<String> dealOrgNumber = new HashSet<>();

    //启用了期间数据状态(已决算)
    protected boolean OPEN_CM012 = false;
    protected Set<String> periodStatusOpenOrgNumbers = new HashSet<>();

    //合并范围报表已提交
    protected boolean checkReportSubmit = false;
    protected Set<String> notCheckReportSubmitOrgNumbers = new HashSet<>();

    //校验人员任务状态
    protected boolean isCheckUserTask = false;

    protected boolean isEnableOC = false;

    //校验阶段状态
    protected boolean isCheckStageStatus = false;

    /**
     * Levels run one after another: a level's submit finishes before the next level's init starts.
     * For level keys 1 and 3, group 1 is fully checked and saved before group 3 begins. Each level
     * contributes its save messages followed by its check messages. An exception in any hook stops
     * the remaining levels.
     */
    @Override
    public ResultBox doSubmit(McContext mcContext) {
        this.ctx = mcContext;

        ResultBox result = ResultBox.of();
        TreeMap<Integer, List<DynamicObject>> sortGroupMap = sortGroup();

        sortGroupMap.forEach((level, orgs) -> {
            this.sortOrg = orgs;
            init();

            //处理完当前层级数据后才会到下一层级
            ResultBox checkResult = check();
            ResultBox saveResult = submit();
            saveResult.append(checkResult);

            result.append(saveResult);
        });

        return result;
    }

    /**
     * 前置处理
     */
    protected void init() {

    }

    /**
     * 业务检查
     */
    protected ResultBox check() {
        return ResultBox.of();
    }

    /**
     * 数据保存
     */
    protected ResultBox submit() {
        return ResultBox.of();
    }

    /**
     * 组织的分组处理
     */
    protected TreeMap<Integer, List<DynamicObject>> sortGroup() {
        return new TreeMap<>(getOrgGroup());
    }

    protected Map<Integer, List<DynamicObject>> getOrgGroup() {

        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long periodId = ctx.getPeriodId();

        //过滤合并范围
        Collection<SimpleItem> orgList = ctx.getOrgList();
        List<Long> orgIds = orgList.stream().map(SimpleItem::<Long>getId).collect(Collectors.toList());


        Map<String, Object> resultMap = ctx.getDataMap();
        // Must be one of the MergeConstant include codes; any other value, including null, makes
        // getSortOrgListByScope throw.
        String includeSon = (String) resultMap.get("includeson");

        //按包含下级处理选中组织
        List<DynamicObject> sortOrg = getSortOrgListByScope(modelId, orgIds, includeSon);
        // When the context ignores organization effect, both the merge-structure filter and the
        // permission filter are skipped.
        if (!ctx.isIgnoreOrgEffect()) {
            //过滤有/无合并资格的组织
            FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, ctx.getFyNum(), periodId);
            EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, sortOrg);
            //校验人员权限
            List<Long> allOrgId = sortOrg.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
            // Removes entity members the user has no permission on, so they never reach any group.
            Set<Long> noPermMembers = PermissionServiceImpl.getInstance(modelId).matchNoPermMembers(MemberReader.getDimensionIdByNum(modelId, "Entity"),
                    "bcm_entitymembertree", allOrgId);
            sortOrg = sortOrg.stream().filter(o -> !noPermMembers.contains(o.getLong("id"))).collect(Collectors.toList());
        }

        // In a quote scenario, organizations are kept only if their number is in the versioned
        // set. An empty set leaves the list unfiltered.
        if (MergeControlHelper.isQuoteScene(modelId, scenarioId)) {
            Set<String> allVersionedOrgs = MergeControlHelper.getAllVersionedOrgs(modelId, scenarioId, ctx.getFyId(), ctx.getPeriodId());
            if (!allVersionedOrgs.isEmpty()) {
                sortOrg = sortOrg.stream().filter(e -> allVersionedOrgs.contains(e.getString("number"))).collect(Collectors.toList());
            }
        }

        return sortOrg.stream().collect(Collectors.groupingBy(o -> o.getInt("level")));
    }


    /**
     * Regroups so that all rows sharing a number land in one group. Organizations with a unique
     * number stay at their own level, while every row of a shared number moves to the highest
     * level among them. For example, if "A01" appears at levels 2 and 4, both rows go into group
     * 4, and a new group 4 is created if none existed.
     */
    protected Map<Integer, List<DynamicObject>> resetGroup(Map<Integer, List<DynamicObject>> orgGroup) {
        List<DynamicObject> list = new ArrayList<>(10);

        //获取所有的组织
        for (Map.Entry<Integer, List<DynamicObject>> entry : orgGroup.entrySet()) {
            list.addAll(entry.getValue());
        }

        //按number分组，可以找出共享组织
        Map<String, List<DynamicObject>> orgNumberGroup = list.stream()
                .collect(Collectors.groupingBy(o1 -> o1.getString("number")));

        //区分共享组织编码与唯一组织
        Set<String> mutilOrgNumberSet = new HashSet<>(16);
        List<DynamicObject> onlyOneList = new ArrayList<>(list.size());

        for (Map.Entry<String, List<DynamicObject>> entry : orgNumberGroup.entrySet()) {
            if (entry.getValue().size() > 1) {
                mutilOrgNumberSet.add(entry.getKey());
            } else {
                onlyOneList.addAll(entry.getValue());
            }
        }

        //把非共享的组织按照层级分好组
        Map<Integer, List<DynamicObject>> dataByLevelMap = onlyOneList.stream()
                .collect(Collectors.groupingBy(o1 -> o1.getInt("level")));

        //处理共享组织
        if (!mutilOrgNumberSet.isEmpty()) {
            for (String orgNumber : mutilOrgNumberSet) {
                List<DynamicObject> shareOrgList = orgNumberGroup.get(orgNumber);

                DynamicObject maxLevelOrg = Collections.max(shareOrgList, Comparator.comparingInt(r -> r.getInt("level")));
                int maxLevel = maxLevelOrg.getInt("level");

                List<DynamicObject> tmpList = dataByLevelMap.get(maxLevel);
                if (tmpList != null) {
                    tmpList.addAll(shareOrgList);
                } else {
                    dataByLevelMap.put(maxLevel, shareOrgList);
                }
            }
        }

        return dataByLevelMap;
    }

    /**
     * 按包含下级获取组织维度
     *
     * @param orgIds   选定的组织
     * @param includeSon 1:仅选中组织
     *                   2:包含直接下级
     *                   3:包含所有下级
     * @return 组织维度
     */
    private DynamicObjectCollection getSortOrgListByScope(long modelId, List<Long> orgIds, String includeSon) {
        // Leaves are always kept alone. For a non-leaf organization, INCLUDE_SUB adds its direct
        // children and INCLUDE_ALLSUB adds the ids from getAllChildrenIds, each together with the
        // organization itself. Ids whose node id is not positive are dropped. The result is a
        // list, so selecting both a parent and its child can add the same id twice.
        List<Long> scopeOrgIds = new ArrayList<>(orgIds.size());
        if (MergeConstant.INCLUDE_SELF.equals(includeSon)) {
            scopeOrgIds.addAll(orgIds);
        } else if (MergeConstant.INCLUDE_SUB.equals(includeSon) || MergeConstant.INCLUDE_ALLSUB.equals(includeSon)) {
            orgIds.forEach(orgId -> {
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
                if (orgNode.getId() > 0) {
                    if (orgNode.isLeaf()) {
                        scopeOrgIds.add(orgId);
                    } else {
                        if (MergeConstant.INCLUDE_SUB.equals(includeSon)) {
                            scopeOrgIds.addAll(orgNode.getChildrenIds());
                        } else {
                            scopeOrgIds.addAll(orgNode.getAllChildrenIds());
                        }
                        scopeOrgIds.add(orgId);
                    }
                }
            });
        } else {
            throw new KDBizException("Error include type");
        }

        return OrgServiceHelper.getOrgList(modelId, scopeOrgIds);
    }


    /**
     * The setters let another executor share its context and state with this one instead of
     * rebuilding them.
     */
    public void setCtx(McContext ctx) {
        this.ctx = ctx;
    }

    public void setMcDataMap(Map<Long, MergeData> mcDataMap) {
        this.mcDataMap = mcDataMap;
    }

    public void setSortOrg(List<DynamicObject> sortOrg) {
        this.sortOrg = sortOrg;
    }

    public void setCheckedList(List<DynamicObject> checkedList) {
        this.checkedList = checkedList;
    }

    public MergeControlService getMergeService() {
        return mergeService;
    }
}
