/*
 * Runs versioning as a flow over one level group of orgs at a time. getOrgGroup picks the orgs and
 * splits them by level. init copies the group's ids and numbers into orgIds and orgNumbers. check
 * removes from orgIds every org that may not be versioned and records a message for each. submit
 * flags the rest as versioned, extends the OLAP statistics scope and then drops the cached
 * versioned set. orgIds is the state these steps share: whatever check leaves in it is exactly
 * what submit writes.
 */
package kd.fi.bcm.business.mergecontrol.versioned;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.OrgBuilder;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.MergeConstant;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeEntityService;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.mergecontrol.flow.AbstractMergeFlowExecutor;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.model.ResultBox;

/**
 * 组织版本化：在引用情景中把组织的合并控制记录标为已版本化（isversioned），并把组织（含参与合并的下级关系成员）
 * 加入体系的分片统计范围。按组织层级从小到大逐组处理，上级须先版本化。
 */
public class DataVersionedExecutor extends AbstractMergeFlowExecutor {

    protected MergeEntityService meService = MergeEntityService.getInstance();
    /** 本组待处理的组织 id，check() 会去掉不能处理的 */
    protected Set<Long> orgIds = new HashSet<>(16);
    /**
     * Numbers of the current orgs, used only to look up which of them have an open period.
     */
    protected Set<String> orgNumbers = new HashSet<>(16);

    /**
     * The selected orgs ("includeson": 1 alone, 2 with direct children, 3 with all below) that take
     * part in the merge and that the user may see, by level. Unlike a flow's scope, it is not
     * limited to the scene's versioned orgs: versioning is what adds an org to them.
     */
    @Override
    protected Map<Integer, List<DynamicObject>> getOrgGroup() {
        long modelId = ctx.getModelId();
        Object includeSon = ctx.getDataMap().get("includeson");
        List<Long> scope = new ArrayList<>(16);
        for (SimpleItem org : ctx.getOrgList()) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, org.<Long>getId());
            // Children come from the member tree, and any other includeson value adds none.
            // Example: selecting A, whose children are B and C, under INCLUDE_SUB gives the scope
            // [B, C, A].
            scope.addAll(MergeConstant.INCLUDE_SUB.equals(includeSon) ? orgNode.getChildrenIds() : MergeConstant.INCLUDE_ALLSUB.equals(includeSon) ? orgNode.getAllChildrenIds() : new HashSet<>());
            scope.add(orgNode.getId());
        }
        List<DynamicObject> orgs = OrgServiceHelper.getOrgList(modelId, scope);
        EntityVersioningUtil.filterOrgsByMergeStruct(new FilterOrgStructParam(modelId, ctx.getScenarioId(), ctx.getFyNum(), ctx.getPeriodId()), orgs);
        // Members the user has no permission on are dropped after the structure filter. The
        // remaining orgs are keyed by their level field.
        Set<Long> noPerm = PermissionServiceImpl.getInstance(modelId).matchNoPermMembers(MemberReader.getDimensionIdByNum(modelId, "Entity"),
                "bcm_entitymembertree", scope);
        return orgs.stream().filter(o -> !noPerm.contains(o.getLong("id"))).collect(Collectors.groupingBy(o -> o.getInt("level")));
    }

    @Override
    protected void init() {
        orgIds = sortOrg.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        orgNumbers = sortOrg.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
        // Read in init; it decides whether check also demands an open period.
        OPEN_CM012 = ConfigServiceHelper.getBoolParam(ctx.getModelId(), "CM012");
    }

    @Override
    protected ResultBox check() {
        ResultBox result = ResultBox.of();
        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long fyId = ctx.getFyId();
        long periodId = ctx.getPeriodId();
        if (!MergeControlHelper.isQuoteScene(modelId, scenarioId)) {
            result.add(MergeMessage.ONLY_VERSIONED.getText());
            // Clearing orgIds makes submit return at once, so nothing changes in a scene that is
            // not a quote scene.
            orgIds.clear();
            return result;
        }
        // This is the cached set for the scene. It includes parents versioned in earlier groups,
        // because submit invalidates the cache after each save.
        Set<String> versionedOrgNumbers = meService.getAllVersionedOrgs(modelId, scenarioId, fyId, periodId);
        Set<String> periodStatusOpenOrgNumbers = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, orgNumbers, scenarioId, fyId, periodId, "datastatus");
        Long dimId = MemberReader.getDimensionIdByNum(modelId, "Entity");
        Set<Long> writePermMembers = PermissionServiceImpl.getInstance(modelId).matchWritePermMembers(dimId, "bcm_entitymembertree", orgIds);
        // The rules run in order, and the first one that fails records a message and removes the
        // org, so each removed org gets exactly one message. Example: if B sits under A and A is
        // not versioned, B is dropped with a message that names A, not B.
        orgIds.removeIf(o -> {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, o);
            if (versionedOrgNumbers.contains(orgNode.getNumber())) {
                result.add(String.format(MergeMessage.HAS_VERSIONED.getText(), orgNode.getNumber()));
                return true;
            }
            IDNumberTreeNode parent = orgNode.getParent();
            // An org with no parent, or one directly under the Entity root, needs no versioned
            // parent.
            if (parent != null && !"Entity".equals(parent.getNumber()) && !versionedOrgNumbers.contains(parent.getNumber())) {
                result.add(String.format(MergeMessage.PARENT_NOTVERSIONED.getText(), parent.getNumber()));
                return true;
            }
            if (OPEN_CM012 && !periodStatusOpenOrgNumbers.contains(orgNode.getNumber())) {
                result.add(String.format(MergeMessage.NOT_OPENPERIOD.getText(), orgNode.getNumber()));
                return true;
            }
            if (!writePermMembers.contains(orgNode.getId())) {
                result.add(String.format(MergeMessage.NONE_WRITEPERM.getText(), orgNode.getNumber()));
                return true;
            }
            return false;
        });
        return result;
    }

    @Override
    protected ResultBox submit() {
        ResultBox result = ResultBox.of();
        if (orgIds.isEmpty()) {
            return result;
        }
        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long fyId = ctx.getFyId();
        long periodId = ctx.getPeriodId();
        // Makes sure each org has a merge control record before the batch load, which only finds
        // records that exist.
        for (Long orgId : orgIds) {
            MergeStatusService.getInstance().getOrInitMcData(modelId, scenarioId, fyId, periodId, orgId);
        }
        DynamicObject[] mcData = meService.batchLoadMcData(modelId, scenarioId, fyId, periodId, orgIds);
        for (DynamicObject dyn : mcData) {
            dyn.set("isversioned", true);
            // Unlike the archive executors, this save sets modifytime itself.
            dyn.set("modifytime", TimeServiceHelper.now());
        }
        // Saving the flags and extending the OLAP scope share one transaction. An exception in
        // either rolls back the saved flags, and its message is returned.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(mcData);
                execCubeDataScope();
            } catch (Exception e) {
                tx.markRollback();
                result.addError(e.getMessage());
            }
        }
        // Runs even after a failure, so the next read of the versioned set, including the next
        // group's check, queries the records again.
        GlobalCacheServiceHelper.getCommonCache().invalidateByKey(meService.packKey(modelId, scenarioId, fyId, periodId));
        return result;
    }

    /**
     * 版本化组织及其参与合并的下级关系成员加入分片统计范围
     */
    protected void execCubeDataScope() {
        long modelId = ctx.getModelId();
        Collection<String> numbers = meService.getOrgNumber4Id(modelId, orgIds);
        // Starts with the numbers of the orgs being versioned; the set merges duplicates among
        // them and the members added below.
        Set<String> versionedOrgs = new HashSet<>(numbers);
        OrgBuilder build = OrgBuilder.build(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());
        for (Long orgId : orgIds) {
            OrgNode orgNode = build.genOrgNode(orgId);
            build.extendDirectChildren(orgNode);
            // After the org's direct children are extended into its node, the second value of each
            // merge-children pair joins the scope.
            orgNode.getMergeChildrenRelaWithParentPair().toList().forEach(p -> versionedOrgs.add(p.p2));
        }
        // The set is empty only if no org resolved to a number and no merge pair was found; the
        // OLAP service is then not called.
        if (versionedOrgs.isEmpty()) {
            return;
        }
        PairList<String, Object> pairList = new PairList<>();
        pairList.addPair(PresetConstant.FY_DIM, ctx.getFyNum());
        pairList.addPair(PresetConstant.PERIOD_DIM, ctx.getPeriodNum());
        // The scope covers the context's year and period for every collected entity, within this
        // model and scenario.
        pairList.addPair(PresetConstant.ENTITY_DIM, versionedOrgs);
        OlapServiceHelper.addOrgPointScope(ctx.getModelNum(), ctx.getScenariodNum(), pairList);
    }
}
