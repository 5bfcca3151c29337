/*
 * Blocks adjustments whose data falls in a locked or archived OLAP scope. beforeValidate runs once
 * per batch. It first asks whether the current scenario, year and period is archived. If not, it
 * loads the locked members for all adjustments, either by adjustment id or by the flattened
 * entries, and groups them per adjustment id. validateSingle then adds an archive error, or a lock
 * error listing the locked members. This happens only for audit, auto-audit, or back operation on
 * an audited adjustment, unless setCheck(true) forces it for every operation.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import com.google.common.collect.HashBasedTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.DynUtils;

/**
 * <p>OLAP锁定校验</p>
 */
public class AdjustCheckOlapLockValidator extends AbstractValidator {

    /**
     * When true, locks are resolved through the adjustment ids rather than the individual entries.
     */
    private boolean isCheckByLinkId = false;

    private boolean isCheck = false;

    private boolean isExistArchiving;

    /**
     * Adjustment id maps to a table whose row keys are adjustment ids and whose values are the
     * locked member descriptions. It stays null when the period is archived.
     */
    private Map<Long, HashBasedTable<Long, Long, List<String>>> lockedMemKeySet = null;

    /**
     * Returns this so it can be chained with setCheckByLinkId when the validator is set up.
     */
    public AdjustCheckOlapLockValidator setCheck(boolean isCheck) {
        this.isCheck = isCheck;
        return this;
    }

    public AdjustCheckOlapLockValidator setCheckByLinkId(boolean checkByLinkId) {
        isCheckByLinkId = checkByLinkId;
        return this;
    }

    @Override
    protected void beforeValidate() {
        super.beforeValidate();
        // Archiving is tested first. When it is present, no lock lookup is done, because
        // validateSingle reports the archive error before reading the lock map.
        isExistArchiving = LockScopeServiceHelper.isExistArchiving(getCtx().getModelId(), getCtx().getScenariodNum(), getCtx().getFyNum(), getCtx().getPeriodNum());
        if (isExistArchiving) {
            return;
        }
        if (isCheckByLinkId) {
            // The first argument is a trace tag built from the operation name, or "from api" when
            // no operation type is set.
            lockedMemKeySet = AdjustOperationHelper.batchCheckOlapDataLockByLinkIds("AdjustCheckOlapLockValidator." + (getOperationType() == null ? "from api" : getOperationType().getName()),
                    getCtx(), getAdjustDys().parallelStream().map(p -> p.getLong("id")).collect(Collectors.toSet()), null);
        } else {
            // Entries of every adjustment are flattened into one list, so a single batched lock
            // query covers the whole batch.
            lockedMemKeySet = new HashMap<>(getAdjustDys().size());
            List<DynamicObject> entryList = new ArrayList<>(16);
            getAdjustDatas().values().forEach(entryList::addAll);
            AdjustOperationHelper.batchCheckOlapDataLock("AdjustCheckOlapLockValidator." + (getOperationType() == null ? "from api" : getOperationType().getName()),
                    getCtx(), entryList, null).cellSet().forEach(cell -> {
                        // Each cell is filed under its row key both as the outer map key and as
                        // the inner row key. In this path, containsRow(pkId) therefore holds for
                        // every adjustment found.
                        lockedMemKeySet.computeIfAbsent(cell.getRowKey(), a -> HashBasedTable.create()).put(cell.getRowKey(), cell.getColumnKey(), cell.getValue());
                    });
        }
    }

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        // Skip unless forced by isCheck, or the operation is audit, auto-audit, or back operation
        // on an adjustment whose status is audited.
        if (!isCheck && getOperationType() != AdjustOperTypeEnum.AUDITOPERATION
                && getOperationType() != AdjustOperTypeEnum.AUTOAUDITOPERATION
                && (getOperationType() != AdjustOperTypeEnum.BACKOPERATION
                    || !RptAdjustStatusEnum.AUDIT.status().equals(adjust.getString("status")))) {
            return;
        }
        if (isExistArchiving) {
            addErrorMessage(adjust, ResManager.loadKDString("操作失败，当期期间分阶段方案已归档。", "AdjustCheckDataSysToMDDValidator_10", "fi-bcm-business"));
            return;
        }
        long pkId = adjust.getLong("id");
        if (lockedMemKeySet != null && lockedMemKeySet.containsKey(pkId)) {
            long belongOrg = DynUtils.getBaseId(getValidatorKey(), adjust, "belongorg");
            //按单据id取出锁定的成员
            HashBasedTable<Long, Long, List<String>> lockedMemTable = lockedMemKeySet.get(pkId);
            // A row for the adjustment's own id yields the organization message with the belongorg
            // number. Otherwise the locks came from other rows, and the shared-entry message is
            // used. Either way the locked members are merged into one set, so duplicates print
            // once.
            if (lockedMemTable.containsRow(pkId)) {
                addErrorMessage(adjust, String.format(ResManager.loadKDString("组织%1$s存在分阶段锁定“%2$s”，无法进行操作。", "AdjustCheckOlapLockValidator_5", "fi-bcm-business")
                        , BcmThreadCache.findNodeById(getCtx().getModelNum(), "Entity", belongOrg).getNumber(),
                                lockedMemTable.row(pkId).values().stream().flatMap(Collection::stream).collect(Collectors.toSet())));
            } else {
                addErrorMessage(adjust, String.format(ResManager.loadKDString("共享分录存在分阶段锁定“%1$s”，无法进行操作。", "AdjustCheckOlapLockValidator_6", "fi-bcm-business")
                        , lockedMemTable.values().stream().flatMap(Collection::stream).collect(Collectors.toSet())));
            }
        }
    }

}
