/*
 * Reports adjustments that would change OLAP data under a phased lock, or any period whose phased
 * plan is archived. beforeValidate looks locks up once for all adjustments, either by adjustment
 * id or by their entry rows. It groups the result into one table per adjustment id, and it skips
 * the lookup entirely when the period is archived. validateSingle reports only when checking is
 * forced, the operation is audit or auto-audit, or a back operation meets an audited adjustment.
 */
package kd.fi.bcm.business.adjust.validator.DynamicRowValidator;

import com.google.common.collect.HashBasedTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * @Description 校验OLAP数据锁定
 */
public class AdjustCheckOlapLockRowValidator extends AbstractDynamicRowValidator {

    /**
     * When true, locks are looked up by adjustment id rather than by the row data.
     */
    private boolean isCheckByLinkId = false;
    /**
     * Forces the lock check whatever the operation type.
     */
    private boolean isCheck = false;
    private boolean isExistArchiving;
    /**
     * Adjustment id mapped to its locked-member table; it stays null when the period is archived.
     */
    private Map<Long, HashBasedTable<Long, Long, List<String>>> lockedMemKeySet = null;

    public AdjustCheckOlapLockRowValidator setCheck(boolean check) {
        isCheck = check;
        return this;
    }

    public AdjustCheckOlapLockRowValidator setCheckByLinkId(boolean checkByLinkId) {
        isCheckByLinkId = checkByLinkId;
        return this;
    }

    @Override
    protected void beforeValidate() {
        super.beforeValidate();
        // 判断是否存在归档
        isExistArchiving = LockScopeServiceHelper.isExistArchiving(_ctx().getModelId(),_ctx().getScenariodNum(),
                _ctx().getFyNum(),_ctx().getPeriodNum());
        if (isExistArchiving){
            return;
        }
        if (isCheckByLinkId) {
            // The operation name, or "from api" when there is none, labels the lookup for the
            // helper.
            lockedMemKeySet = AdjustOperationHelper.batchCheckOlapDataLockByLinkIds("AdjustCheckOlapLockValidator."
                            + (_ctx().getOperTypeEnum() == null ? "from api" : _ctx().getOperTypeEnum().getName()),
                    _ctx(),
                    getAdjustBeans().values().parallelStream()
                            .map(bean -> bean.getHead().getLong("id")).collect(Collectors.toSet()),
                    null);
        }else {
            // In this path each cell is filed under its row key, which serves as both the map key
            // and the table row. So every table has a row under its own adjustment id.
            lockedMemKeySet = new HashMap<>(getAdjustBeans().size());
            List<IDynamicObjectModel> entryList = new ArrayList<>(16);
            getAdjustBeans().values().forEach(bean -> entryList.addAll(bean.getEntries()));
            AdjustOperationHelper.batchCheckOlapDataLockByModel("AdjustCheckOlapLockValidator."
                            + (_ctx().getOperTypeEnum() == null ? "from api" : _ctx().getOperTypeEnum().getName()),
                    _ctx(),
                    entryList,
                    null).cellSet().forEach(cell -> lockedMemKeySet.computeIfAbsent(cell.getRowKey(), key -> HashBasedTable.create())
                    .put(cell.getRowKey(), cell.getColumnKey(), cell.getValue()));
        }
    }

    @Override
    protected void validateSingle(IDynamicObjectModel adjust, List<IDynamicObjectModel> adjustDataList) {
        // 锁定条件校验
        if (isCheck || _ctx().getOperTypeEnum() == AdjustOperTypeEnum.AUDITOPERATION ||
                _ctx().getOperTypeEnum() == AdjustOperTypeEnum.AUTOAUDITOPERATION ||
                ( _ctx().getOperTypeEnum()== AdjustOperTypeEnum.BACKOPERATION && RptAdjustStatusEnum.AUDIT.status().equals(adjust.getString("status"))) ){
            // 判断是否存在归档
            if (isExistArchiving){
                // Archiving blocks every adjustment that reaches this branch, before any lock
                // lookup.
                addErrorMessage(adjust,ResManager.loadKDString("操作失败，当期期间分阶段方案已归档。", "AdjustCheckDataSysToMDDValidator_10",
                        "fi-bcm-business"));
                return;
            }
            long pkId = adjust.getLong("id");
            // Adjustments with no locked cells pass.
            if (lockedMemKeySet != null && lockedMemKeySet.containsKey(pkId)){
                long belongOrg = adjust.getBaseDataId("belongorg");
                HashBasedTable<Long, Long, List<String>> lockedMemTable  = lockedMemKeySet.get(pkId);
                // 行或者列校验
                if (lockedMemTable.containsRow(pkId)){
                    addErrorMessage(adjust,String.format(ResManager.loadKDString("组织%1$s存在分阶段锁定“%2$s”，无法进行操作。", "AdjustCheckOlapLockValidator_5",
                                    "fi-bcm-business"),
                            BcmThreadCache.findNodeById(_ctx().getModelNum(),"Entity",belongOrg).getNumber(),
                            lockedMemTable.row(pkId).values().stream().flatMap(Collection::stream).collect(Collectors.toSet())));
                }else {
                    addErrorMessage(adjust,String.format(ResManager.loadKDString("共享分录存在分阶段锁定“%1$s”，无法进行操作。", "AdjustCheckOlapLockValidator_6",
                            "fi-bcm-business"),
                            lockedMemTable.values().stream().flatMap(Collection::stream).collect(Collectors.toSet())));
                }
            }
        }
    }
}
