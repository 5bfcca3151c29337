/*
 * Cancels the versioned state of consolidation entities for one model, scenario, fiscal year and
 * period. check() filters the inherited orgIds set in place. It drops each entity that is not
 * versioned, whose local-currency period is not open while OPEN_CM012 is on, that the user cannot
 * write, or whose merge data is archived or flow-submitted, and records one message per dropped
 * entity. submit() acts on whatever orgIds then holds, so check is expected to run first. It
 * clears isversioned on the entities' merge control rows and removes their cube data in one
 * transaction, then invalidates the cached versioned set for the period.
 */
package kd.fi.bcm.business.mergecontrol.versioned;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.OrgBuilder;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeEntityService;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.model.ResultBox;

public class DataCancelVersionedExecutor extends DataVersionedExecutor {
    /**
     * Merge status by entity id, filled by check() and read by its archive and flow-submit tests;
     * empty until check runs.
     */
    Map<Long, MergeData> mcDataMap = new HashMap<>();

    @Override
    public ResultBox check() {
        ResultBox result = ResultBox.of();
        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long fyId = ctx.getFyId();
        long periodId = ctx.getPeriodId();
        Map<String, Object> resultMap = ctx.getDataMap();

        // Loaded once for the whole period so each per-entity test below is a set lookup rather
        // than a query.
        Set<String> versionedOrgNumbers = meService.getAllVersionedOrgs(modelId, scenarioId, fyId, periodId);
        /*本币期间打开的主体集合*/
        Set<String> periodStatusOpenOrgNumbers = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, orgNumbers, scenarioId,fyId, periodId, "datastatus");
        // 批量获取写权限
        Long dimId = MemberReader.getDimensionIdByNum(modelId, "Entity");
        Set<Long> writePermMembers = PermissionServiceImpl.getInstance(modelId).matchWritePermMembers(dimId, "bcm_entitymembertree", orgIds);
        // The profit-center currency is used only when ConvertServiceHelper accepts it as
        // effective; otherwise it stays null and batchLoadMcData receives false and null.
        String pcCurrencyNumber = ConvertServiceHelper.isEffectPcNumber(resultMap.get("pcCurrencyNumber")) ? resultMap.get("pcCurrencyNumber").toString() : null;
        mcDataMap = MergeStatusService.getInstance().batchLoadMcData(modelId, scenarioId, fyId, periodId, orgIds, Objects.nonNull(pcCurrencyNumber), pcCurrencyNumber);

        // Tests run in this order and the first that fails decides the message, so each removed
        // entity gets exactly one message. For example, an unversioned entity without write
        // permission is reported only as NOT_VERSIONED. removeIf changes the shared orgIds that
        // submit() and execCubeDataScope() later use.
        orgIds.removeIf(o -> {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, o);
            if(!versionedOrgNumbers.contains(orgNode.getNumber())) {
                result.add(String.format(MergeMessage.NOT_VERSIONED.getText(), orgNode.getNumber()));
                return true;
            }
            /*启用合并状态管控 && 本币期间未打开*/
            if(OPEN_CM012 && !periodStatusOpenOrgNumbers.contains(orgNode.getNumber())) {
                result.add(String.format(MergeMessage.NOT_OPENPERIOD.getText(), orgNode.getNumber()));
                return true;
            }
            if(!writePermMembers.contains(orgNode.getId())) {
                result.add(String.format(MergeMessage.NONE_WRITEPERM.getText(), orgNode.getNumber()));
                return true;
            }
            // An entity with no merge data entry counts as neither archived nor submitted and is
            // kept.
            MergeData mergeData = mcDataMap.get(o);
            if(mergeData != null && mergeData.getMergeStatus().getArchive().isArchive()) {
                result.add(String.format(MergeMessage.HAS_ARCHIVE.getText(), orgNode.getNumber()));
                return true;
            }
            if(mergeData != null && mergeData.getMergeStatus().getFlow().isFlowSubmit()) {
                result.add(String.format(MergeMessage.HAS_SUBMIT.getText(), orgNode.getNumber()));
                return true;
            }
            return false;
        });

        return result;
    }

    @Override
    protected ResultBox submit() {
        ResultBox result = ResultBox.of();
        // If check removed every entity, nothing is saved, removed from the cube or invalidated in
        // the cache.
        if (orgIds.isEmpty()) return result;
        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long fyId = ctx.getFyId();
        long periodId = ctx.getPeriodId();

        // Rows are loaded again as DynamicObjects here because the save below needs entity rows,
        // not the MergeData held in mcDataMap.
        DynamicObject[] mcData = MergeEntityService.getInstance().batchLoadMcData(modelId, scenarioId, fyId, periodId, orgIds);
        for (DynamicObject dyn : mcData) {
            dyn.set("isversioned", false);
            dyn.set("modifytime", TimeServiceHelper.now());
        }

        // With no merge control rows the method returns before the transaction, so cube data is
        // left in place and the cache is not invalidated.
        if (mcData.length == 0) return result;
        try (TXHandle tx = TX.required()) {
            try {
                OperateOption op = OperateOption.create();
                // modifytime was set explicitly above, and this option tells the save operation
                // not to update the modify date itself.
                op.setVariableValue("updateModifyDate", "false");
                SaveServiceHelper.save(mcData, op);
                // The cube removal shares the transaction with the save. An exception from either
                // marks a rollback and is returned as an error message rather than rethrown.
                execCubeDataScope();
            } catch (Exception e) {
                tx.markRollback();
                result.addError(e.getMessage());
            }
        }
        // The cache key is invalidated even after a rollback, so the next read of versioned
        // entities goes back to the stored data.
        GlobalCacheServiceHelper.getCommonCache().invalidateByKey(meService.packKey(modelId, scenarioId, fyId, periodId));
        return result;
    }

    @Override
    protected void execCubeDataScope(){
        long modelId = ctx.getModelId();
        Collection<String> orgNumbers = meService.getOrgNumber4Id(modelId, orgIds);
        Set<String> versionedOrgs = new HashSet<>(orgNumbers);
        // 主体加抵消子组织
        for(String orgNumber : orgNumbers){
            // Each remaining entity is resolved by number and extended with its direct children,
            // and the second element of every merge-children pair is added. The removal therefore
            // covers the entity together with the child organizations returned by
            // getMergeChildrenRelaWithParentPair.
            IDNumberTreeNode org = MemberReader.findEntityMemberByNum(ctx.getModelNum(), orgNumber);
            // A fresh OrgBuilder is built per entity for the context's scenario, year and period.
            OrgBuilder build = OrgBuilder.build(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());
            OrgNode orgNode = build.genOrgNode(org.getId());
            build.extendDirectChildren(orgNode);
            PairList<Long, String> pair = orgNode.getMergeChildrenRelaWithParentPair();
            versionedOrgs.addAll((Collection<? extends String>) pair.toList().stream().map(p -> p.p2).collect(Collectors.toSet()));
        }

        PairList<String, Object> pairList = new PairList<>();
        // With no entities the pair list stays empty, and removePointScope is still called with no
        // dimension pairs.
        if (!versionedOrgs.isEmpty()) {
            pairList.addPair(PresetConstant.FY_DIM, ctx.getFyNum());
            pairList.addPair(PresetConstant.PERIOD_DIM, ctx.getPeriodNum());
            pairList.addPair(PresetConstant.ENTITY_DIM, versionedOrgs);
        }

        OlapServiceHelper.removePointScope(ctx.getModelNum(), ctx.getScenariodNum(), pairList);
    }
}
