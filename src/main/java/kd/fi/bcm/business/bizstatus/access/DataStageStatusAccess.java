/*
 * Reports whether a cell falls inside a data-stage multi-dimensional lock. doPrePareData loads the
 * model's lock dimensions, checks for a lock plan on the fixed scenario and fetches the
 * extended-data lock stage ids. doCheckSingle queries a lock scope only when both lock dimensions
 * and a lock plan exist. Scopes are cached per thread by model, entity, scenario, year, period and
 * currency, and any failure is logged and treated as unlocked.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.dimension.datalock.DataLockHelper;
import kd.fi.bcm.business.dimension.datalock.MultiDimLockScope;
import kd.fi.bcm.business.dimension.datalock.MultiDimLockService;
import kd.fi.bcm.business.extdata.ExtDataLockServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 数据阶段锁校验
 */
public class DataStageStatusAccess extends AbstractBizStatusAccess {
    /**
     * 数据阶段-维度锁：是否存在维度
     */
    private boolean isHasLockDim = false;
    /**
     * 数据阶段-多维锁：是否存在多维锁
     */
    private boolean isHasLockMulDim = false;
    /**
     * 数据阶段-维度锁：维度锁维度信息
     */
    private List<Dimension> lockDims = new ArrayList<Dimension>(10);
    /**
     * Prefix of the ThreadCache key for each lock scope.
     */
    private String DATASTAGESTATUSACCESS = "DataStageStatusAccess";

    private Set<Long> stageIds;

    public DataStageStatusAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    protected void doPrePareData() {
        super.doPrePareData();
        lockDims = DataLockHelper.getLockDims(getModelId());
        isHasLockDim = !lockDims.isEmpty();
        // A lock plan is looked up only when the scenario is fixed; otherwise isHasLockMulDim
        // stays false and no cell is locked.
        if (getFixDimension().containsKey(DimTypesEnum.SCENARIO.getNumber())) {
            String sceneNum = getFixDimension().get(DimTypesEnum.SCENARIO.getNumber());
            IDNumberTreeNode sceneTreeNode = getMember(DimTypesEnum.SCENARIO.getNumber(), sceneNum);
            isHasLockMulDim = MultiDimLockService.getInstance().checkIsExistLockPlan(getModelId(), sceneTreeNode.getId());
        }
        // 扩展数据锁定的阶段
        stageIds = ExtDataLockServiceHelper.getDataLockStageIds(getModelId(), _ctx.getExtendInfo());
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        // 同时存在维度锁和多维锁时校验
        if (isHasLockDim && isHasLockMulDim) {
            try {
                String sceneNum = comb.get(DimTypesEnum.SCENARIO.getNumber());
                String yearNum = comb.get(DimTypesEnum.YEAR.getNumber());
                String periodNum = comb.get(DimTypesEnum.PERIOD.getNumber());
                String orgNum = comb.get(DimTypesEnum.ENTITY.getNumber());
                IDNumberTreeNode orgTreeNode = getMember(DimTypesEnum.ENTITY.getNumber(), orgNum);
                String cyNum = comb.get(DimTypesEnum.CURRENCY.getNumber());
                String cacheKey = DATASTAGESTATUSACCESS + "|" + getModelId() + "|" + orgTreeNode.getNumber() + "|"
                        + sceneNum + "|" + yearNum + "|" + periodNum + "|" + cyNum;
                // Cells sharing entity, scenario, year, period and currency reuse one scope within
                // a thread.
                MultiDimLockScope lockScope = (MultiDimLockScope) ThreadCache.get(cacheKey, () -> {
                    return MultiDimLockService.getInstance().queryMultiDimLockScopeByNumber(getModelId(),
                            orgTreeNode.getNumber(), sceneNum, yearNum, periodNum, cyNum);
                });
                // With extend info, the result depends on the stage ids rather than on the cell's
                // other members.
                if (_ctx.getExtendInfo() != null) {
                    return lockScope.isLockedForExtendDim(null, stageIds).p1;
                }
                // The entity is replaced by the resolved node's number on a copy, so the caller's
                // map is left as it was.
                Map<String, String> comb_copy = new HashMap<>(comb);
                comb_copy.put(DimTypesEnum.ENTITY.getNumber(), orgTreeNode.getNumber());
                Pair<Boolean, List<Pair<String, String>>> isMultiDimLocked = lockScope.isLocked(comb_copy);
                return isMultiDimLocked.p1;
            } catch (Exception e) {
                log.error(e);
                return false;
            }
        }
        return false;
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.DataStageStatusAccess.getCode();
    }
}
