/*
 * Checks, per adjustment, that each organisation on its local-currency rows has its
 * adjustment-entry period open and is at the right smart-merge flow state. beforeValidate must run
 * first: it fills the adjustment-to-organisation table and the organisation-number map, and it
 * loads the open-period set only when model parameter CM012 is on. validateSingle runs the period
 * check and then the flow check, so an adjustment gets at most one of the two errors. Merge
 * statuses are loaded in batches per currency number and cached. afterValidate drops all of this
 * state.
 */
package kd.fi.bcm.business.adjust.validator.DynamicRowValidator;

import com.google.common.collect.HashBasedTable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * @Description 校验组织调整分录期间状态和智能合并流程状态
 */
public class AdjustCheckDataSysToMDDRowValidator extends AbstractDynamicRowValidator {

    public static final List<String> submitProcessList = Arrays.asList("ADJ", "ARPT", "CADJ", "PRPT", "EJE", "CC", "CCADJ", "CCTotal");
    /**
     * Row key is the adjustment id, column key the organisation id, value the row's currency id;
     * two rows with the same organisation keep only the later currency.
     */
    private final HashBasedTable<Long, Long, Long> adjustId2OrgId = HashBasedTable.create();
    /**
     * Shared across all adjustments, so period and merge-status lookups are batched over every
     * organisation in the run.
     */
    private final Map<Long, String> orgMap = new HashMap<>(100);
    /**
     * Stays null when CM012 is off, which lets every adjustment pass the period check.
     */
    private Set<String> periodStatusOpenOrgNum;
    /**
     * Keyed by currency number, with null for the no-currency lookup; each key is loaded once for
     * all organisations in orgMap.
     */
    private Map<String,Map<Long, McStatus>> org2MC = new HashMap<String,Map<Long, McStatus>>(4);



    @Override
    protected void beforeValidate() {
       iterator((adjust,adjustDataList) -> {
           // For associated processes the organisation comes from the row's merge node, otherwise
           // from the row's entity.
           boolean hasMerge = OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"));
           adjustDataList.forEach(adjustData -> {
               if (adjustData.getBoolean("isdefaultcurrency")){  // 币别不是本币跳过
                   Long orgId =  0L;
                   if (hasMerge){ // 有合并过程取合并
                       orgId = adjustData.getBaseDataId("merge");
                       // An empty merge field gives id 0, so the header's entity is used instead.
                       if (orgId == 0L){
                           orgId =  adjust.getBaseDataId("entity");
                       }
                   }else {
                       orgId =  adjustData.getBaseDataId("entity");
                   }
                   IDNumberTreeNode node = BcmThreadCache.findNodeById(_ctx().getModelNum(),"Entity", orgId);
                   // 过滤掉不存在的组织
                   if (!IDNumberTreeNode.NotFoundTreeNode.equals(node)){
                       // Only local-currency rows whose organisation exists in the Entity tree are
                       // recorded; an adjustment with none gets no row and passes both checks.
                       adjustId2OrgId.put(adjust.getLong("id"),orgId,adjustData.getBaseDataId("currency"));
                       orgMap.put(orgId,node.getNumber());
                   }
               }
           });
       });
        // 开启期间控制参数时查询期间已开启的组织
        if (ConfigServiceHelper.getBoolParam(Long.valueOf(_ctx().getModelId()), "CM012")){
            periodStatusOpenOrgNum = PeriodSettingHelper.batchSelectPeriodStatusOpen(_ctx().getModelId(), new HashSet<>(orgMap.values()),_ctx().getScenarioId(),_ctx().getFyId(), _ctx().getPeriodId(),"entrystatus");
        }

    }

    @Override
    protected void validateSingle(IDynamicObjectModel adjust, List<IDynamicObjectModel> adjustDataList) {
        // A back operation on an adjustment that is not in audit status skips both checks.
        if (AdjustOperTypeEnum.BACKOPERATION == _ctx().getOperTypeEnum() &&
                !RptAdjustStatusEnum.AUDIT.status().equals(adjust.getString("status"))){
            return;
        }
        // 期间状态校验
        if (!checkPeriodStatus(adjust)){
            return;
        }

        // 流程校验
        if (!checkFlowStatus(adjust)){
            return ;
        }
    }

    /**
     * @Description 按币别获取组织的合并状态
     */
    protected McStatus getMcStatusByCurrency(long orgId,String curNumber) {
        // Example: orgMap holds A and B; the first call for (A, "CNY") loads both in one batch,
        // and a later call for (B, "CNY") reads the cache.
        return org2MC.computeIfAbsent(curNumber, key -> {
            // A null or empty currency number uses the status lookup without a currency.
            if (StringUtils.isEmpty(curNumber)){
                return McStatus.batchGetMcStatus(_ctx().getModelId(),orgMap.keySet(),_ctx().getScenarioId(),_ctx().getFyId(),_ctx().getPeriodId());
            }else {
                return MergeStatusHelper.batchGetMcStatus(_ctx().getModelId(),_ctx().getScenarioId(),_ctx().getFyId(),_ctx().getPeriodId(),orgMap.keySet(),curNumber);
            }
        }).get(orgId);
    }

    /**
     * @Description 校验组织调整分录期间是否开启
     */
    private boolean checkPeriodStatus(IDynamicObjectModel adjust) {
        if (periodStatusOpenOrgNum != null) {
            Set<Long> orgIdSet = adjustId2OrgId.row(adjust.getLong("id")).keySet();
            // Collects the numbers of this adjustment's organisations missing from the open set,
            // and the error message lists them.
            Set<String> periodStatusColsed = orgIdSet.stream()
                    .filter(orgId -> !periodStatusOpenOrgNum.contains(orgMap.get(orgId))).map(orgMap::get).collect(Collectors.toSet());
            if (!periodStatusColsed.isEmpty()) {
                addErrorMessage(adjust, String.format(ResManager.loadKDString("当前%s组织调整分录期间已关闭或未开启，无法进行操作。", "AdjustCheckDataSysToMDDValidator_8",
                        "fi-bcm-business"), periodStatusColsed));
                return false;
            }
        }
        return true;
    }


    /**
     * @Description 校验智能合并流程状态
     */
    private boolean checkFlowStatus(IDynamicObjectModel adjust) {
        String process = adjust.getString("process");
        Map<Long, Long> orgIdSet = adjustId2OrgId.row(adjust.getLong("id"));
        Set<String> flowNoCheckSet = new HashSet<>(org2MC.size()); // 保存流程不是处理中的组织
        orgIdSet.forEach((orgId,curId) -> {
            // 判断流程状态
            IDNumberTreeNode orgTree = MemberReader.findEntityMemberById(_ctx().getModelNum(),orgId);
            // RAdj tests the PC flow for the row's currency; every other process tests the general
            // flow without a currency.
            if ("RAdj".equals(process)){
                IDNumberTreeNode curNode = MemberReader.findCurrencyMemberById(_ctx().getModelNum(),curId);
                // A currency missing from the member tree falls back to the no-currency lookup.
                McStatus mcstatus = getMcStatusByCurrency(orgId,curNode == IDNumberTreeNode.NotFoundTreeNode ? null:curNode.getNumber());
                // A status the batch did not return counts as passing.
                if (mcstatus != null && mcstatus.getPcFlow().isSubmit()) {
                    flowNoCheckSet.add(orgTree.getNumber() + "[" + orgTree.getName() + "]");
                }
            }else {
                McStatus mcstatus = getMcStatusByCurrency(orgId, null);
                if (mcstatus != null && mcstatus.getFlow().isSubmit()) {
                    flowNoCheckSet.add(orgTree.getNumber() + "[" + orgTree.getName() + "]");
                }
            }
        });
        // One generic message is added per adjustment; the collected names only decide whether it
        // is raised.
        if (!flowNoCheckSet.isEmpty()){
            addErrorMessage(adjust, ResManager.loadKDString("所选组织的智能合并状态不是“处理中”，不能执行操作。", "AdjustCheckDataSysToMDDValidator_5",
                    "fi-bcm-business"));
            return false;
        }
        return true;
    }

    @Override
    protected void afterValidate() {
        super.afterValidate();
        // 释放
        adjustId2OrgId.clear();
        orgMap.clear();
        periodStatusOpenOrgNum = null;
        org2MC = null;
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustCheckDataSysToMDDValidator";
    }
}
