/*
 * Checks, for each adjustment, that every organization on its default-currency entries has an open
 * period and that its smart-merge flow is not already submitted, adding an error to the adjustment
 * when either check fails. beforeValidate builds shared state once for the whole batch: a table
 * from adjustment id and organization id to currency id, a map from organization id to
 * organization number, and, when the model parameter is on, the set of organization numbers whose
 * period is open. validateSingle then reads that state for each adjustment, and
 * getMcStatusByCurrency loads merge statuses lazily, one batch per currency. afterValidate clears
 * all of it.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import com.google.common.collect.HashBasedTable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * <p>校验调整单据中组织的期间状态和智能合并流程状态</p>
 */
public class AdjustCheckDataSysToMDDValidator extends AbstractValidator {

    public final static List<String> submitProcessList = Arrays.asList("ADJ", "ARPT", "CADJ", "PRPT", "EJE", "CC", "CCADJ", "CCTotal");

    /**
     * Row key is the adjustment id, column key is the organization id, and the value is the
     * entry's currency id. If two entries of one adjustment resolve to the same organization, the
     * later entry's currency replaces the earlier one.
     */
    private final HashBasedTable<Long, Long, Long> adjustId2OrgId = HashBasedTable.create();

    /**
     * Maps organization id to member number for every organization collected in beforeValidate.
     * Its key set is the organization scope of every batched merge-status query.
     */
    private final Map<Long, String> orgMap = new HashMap<>(100);

    /**
     * 记录开启了期间的组织编码
     */
    private Set<String> periodStatusOpenOrgNum;

    /**
     * 缓存组织所属币种的智能合并状态[key1:币种编码,key2:组织id]
     */
    private Map<String, Map<Long,McStatus>> org2MC = new HashMap<>(4);

    /**
     * Only default-currency entries are gathered. When the adjustment's process is
     * organization-related, the organization comes from the entry's merge node and falls back to
     * the adjustment entity if that is null or 0. Otherwise it comes from the entry's entity.
     * Organizations not found in the Entity tree are dropped, so later checks never see them.
     */
    @Override
    protected void beforeValidate() {
        iterator((adjust, adjustDataList) -> {
            boolean hasMerge = OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"));
            adjustDataList.forEach(adjustData -> {
                if (adjustData.getBoolean("isdefaultcurrency")) {
                    Long orgId = 0L;
                    if (hasMerge) {
                        orgId = AdjustmentServiceHelper.transformDimid(adjustData, "merge");
                        if (orgId == null || orgId == 0L) {
                            orgId = AdjustmentServiceHelper.transformDimid(adjustData, "adjust.entity");
                        }
                    } else {
                        orgId = AdjustmentServiceHelper.transformDimid(adjustData, "entity");
                    }
                    IDNumberTreeNode node = BcmThreadCache.findNodeById(getCtx().getModelNum(), "Entity", orgId);
                    if (!IDNumberTreeNode.NotFoundTreeNode.equals(node)) {
                        adjustId2OrgId.put(adjust.getLong("id"), orgId, AdjustmentServiceHelper.transformDimid(adjustData, "currency"));
                        orgMap.put(orgId, node.getNumber());
                    }
                }
            });
        });
        // periodStatusOpenOrgNum stays null when parameter CM012 is off, and checkPeriodStatus
        // then treats every organization as open.
        if (ConfigServiceHelper.getBoolParam(getModelId(), "CM012")) {
            periodStatusOpenOrgNum = PeriodSettingHelper.batchSelectPeriodStatusOpen(getModelId(), new HashSet<>(orgMap.values()), getScene(), getYear(), getPeriod(), "entrystatus");
        }
    }

    /**
     * The checks run in order and stop at the first failure, so an adjustment gets at most one of
     * the two error messages.
     */
    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        //如果是反操作，单据不是审核状态则不进行校验
        if (AdjustOperTypeEnum.BACKOPERATION == getCtx().getOperTypeEnum()
                && !RptAdjustStatusEnum.AUDIT.status().equals(adjust.getString("status"))) {
            return;
        }

        if (!checkPeriodStatus(adjust)) {
            return;
        }
        if (!checkFlowStatus(adjust)) {
            return;
        }
    }

    /**
     * An empty or null currency number selects the default merge status; any other number selects
     * the status for that currency. Returns null when the organization is missing from the loaded
     * map, and callers treat null as not blocked.
     */
    protected McStatus getMcStatusByCurrency(long orgId, String curNumber) {
        return org2MC.computeIfAbsent(curNumber, a->{
            if(StringUtils.isEmpty(curNumber)){
                return McStatus.batchGetMcStatus(getModelId(), orgMap.keySet(), getScene(), getYear(), getPeriod());
            }else{
                return MergeStatusHelper.batchGetMcStatus(getModelId(), getScene(), getYear(), getPeriod(),
                        orgMap.keySet(), curNumber);
            }
        }).get(orgId);
    }

    /**
     * 校验组织期间状态是否开启
     */
    private boolean checkPeriodStatus(DynamicObject adjust) {
        // Example: if the adjustment has organizations A and B and only A's number is in the open
        // set, the message is formatted with the set [B].
        if (periodStatusOpenOrgNum != null) {
            Set<Long> orgIdSet = adjustId2OrgId.row(adjust.getLong("id")).keySet();
            Set<String> periodStatusColsed = orgIdSet.stream().filter(orgId -> !periodStatusOpenOrgNum.contains(orgMap.get(orgId))).map(orgMap::get).collect(Collectors.toSet());
            if (!periodStatusColsed.isEmpty()) {
                addErrorMessage(adjust, String.format(ResManager.loadKDString("当前%s组织调整分录期间已关闭或未开启，无法进行操作。",
                        "AdjustCheckDataSysToMDDValidator_8", "fi-bcm-business"), periodStatusColsed));
                return false;
            }
        }
        return true;
    }

    /**
     * 校验组织的流程状态
     */
    private boolean checkFlowStatus(DynamicObject adjust) {
        String process = adjust.getString("process");
        // The row holds organization id to currency id for this adjustment. It is empty when no
        // default-currency entry resolved to a known organization, and then the check passes.
        Map<Long, Long> orgIdSet = adjustId2OrgId.row(adjust.getLong("id"));
        Set<String> flowNoCheckSet = new HashSet<>(org2MC.size());

        orgIdSet.forEach((orgId, curId) -> {
            IDNumberTreeNode orgTree = MemberReader.findEntityMemberById(getModelNum(), orgId);

            // For RAdj, the status is looked up by the entry currency's number and tested on
            // getPcFlow. A currency id missing from the tree falls back to the default status. For
            // every other process, getFlow of the default status is tested.
            if ("RAdj".equals(process)) {//按分录币种取智能合并状态
                IDNumberTreeNode curNode = MemberReader.findCurrencyMemberById(getModelNum(), curId);
                McStatus mcstatus = getMcStatusByCurrency(orgId, curNode == IDNumberTreeNode.NotFoundTreeNode ? null : curNode.getNumber());
                if (mcstatus != null && mcstatus.getPcFlow().isSubmit()) {
                    flowNoCheckSet.add(orgTree.getNumber() + '[' + orgTree.getName() + ']');
                }
            } else {
                McStatus mcstatus = getMcStatusByCurrency(orgId, null);
                if (mcstatus != null && mcstatus.getFlow().isSubmit()) {
                    flowNoCheckSet.add(orgTree.getNumber() + '[' + orgTree.getName() + ']');
                }
            }
        });
        if (!flowNoCheckSet.isEmpty()) {
            addErrorMessage(adjust, ResManager.loadKDString("所选组织的智能合并状态不是“处理中”，不能执行操作。",
                    "AdjustCheckDataSysToMDDValidator_5", "fi-bcm-business"));
            return false;
        }
        return true;
    }

    /**
     * State is per batch, so it is reset here to keep a reused validator instance from mixing
     * organizations or statuses across runs.
     */
    @Override
    protected void afterValidate() {
        super.afterValidate();
        adjustId2OrgId.clear();
        orgMap.clear();
        periodStatusOpenOrgNum = null;
        org2MC.clear();
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustCheckDataSysToMDDValidator";
    }

}
