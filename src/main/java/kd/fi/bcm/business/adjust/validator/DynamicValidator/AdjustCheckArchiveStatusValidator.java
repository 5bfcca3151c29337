/*
 * Works in two passes over a batch. beforeValidate walks every adjustment's default-currency rows,
 * maps each adjustment id to the organizations it touches, and looks up the archive status of all
 * of them at once. validateSingle then reads that mapping per adjustment and reports the numbers
 * of archived organizations. afterValidate clears both maps, so in each run the calls must come in
 * the order before, single, after.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import com.google.common.collect.HashMultimap;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.util.DynUtils;

/**
 * Fails adjustments whose organizations are archived for the model, scenario, year and period held
 * in the context.
 */
public class AdjustCheckArchiveStatusValidator extends AbstractValidator {

    /**
     * Maps an organization id to its status, taken for the model, scenario, year and period of the
     * context rather than those of each adjustment.
     */
    private Map<Long, McStatus> mcStatusMap = null;
    /**
     * Set-valued, so an organization repeated across rows of one adjustment is checked once.
     */
    private final HashMultimap<Long, Long> adjustId2OrgId = HashMultimap.create();

    @Override
    protected void beforeValidate() {
        Set<Long> orgIdSet = new HashSet<>(100);

        iterator((adjust, adjustDataList) -> {

            // For process members that need relation handling, the organization comes from the
            // row's merge field, falling back to the head entity when that is 0.
            boolean hasMerge = OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"));

            adjustDataList.forEach(adjustData -> {
                //组织信息
                if (!adjustData.getBoolean("isdefaultcurrency")) {
                    // Only default-currency rows name the organization here; other rows add
                    // nothing.
                    return;
                }

                Long orgId = 0L;
                if (hasMerge) {
                    orgId = DynUtils.getBaseId(adjustData, "merge");
                    if (orgId == 0L) {
                        orgId = DynUtils.getBaseId(adjust, "entity");
                    }
                } else {
                    orgId = DynUtils.getBaseId(adjustData, "entity");
                }

                // 0 means no organization could be resolved, so the row adds nothing.
                if (orgId == 0L) {
                    return;
                }

                // An adjustment with no qualifying row never gets a key in this map.
                this.adjustId2OrgId.put(adjust.getLong("id"), orgId);

                orgIdSet.add(orgId);
            });
        });

        // One batch lookup for all organizations of all adjustments, instead of one per
        // adjustment.
        this.mcStatusMap = McStatus.batchGetMcStatus(this.getCtx().getModelId(), orgIdSet, this.getCtx().getScenarioId(), this.getCtx().getFyId(), this.getCtx().getPeriodId());
    }

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        // Relies on beforeValidate having filled mcStatusMap; otherwise this throws
        // NullPointerException.
        Set<String> isArchiveSet = new HashSet<>(mcStatusMap.size());

        // 过滤组织
        Set<Long> orgIdSet = this.adjustId2OrgId.get(adjust.getLong("id"));
        // A Guava multimap gives an empty set for a missing key, so an adjustment with no
        // organization passes without error.
        orgIdSet.forEach(orgId -> {
            // An organization with no status entry counts as not archived.
            if (mcStatusMap.containsKey(orgId) && mcStatusMap.get(orgId).getArchive().isArchive()) {
                IDNumberTreeNode orgTree =
                        MemberReader.findEntityMemberById(this.getCtx().getModelNum(), orgId);
                // The message shows member numbers, not ids, and the set keeps each number once.
                isArchiveSet.add(orgTree.getNumber());
            }
        });

        // 添加错误信息
        if (!isArchiveSet.isEmpty()) {
            // Set.toString lists the numbers in one message per adjustment, e.g. "[E01, E02]", in
            // no fixed order.
            this.addErrorMessage(adjust, String.format(
                    ResManager.loadKDString("当前操作失败，失败原因：%s组织在智能合并中已归档。",
                            "AdjustCheckArchiveStatusValidator_1",
                            "fi-bcm-business",
                            new Object[0]), isArchiveSet.toString()));
        }
    }


    @Override
    protected void afterValidate() {
        // The parent runs first; it needs no data from this class, which is cleared afterwards.
        super.afterValidate();
        // Clearing here expects beforeValidate to have set the map in this run.
        this.mcStatusMap.clear();
        this.adjustId2OrgId.clear();
    }

}
