/*
 * Decides which report cells the user has no permission for and masks them with asterisks.
 * doPrePareData sets up the permission state, either through the base class or, for formula
 * calculation, from thread-cached permission managers, and may then set lockAll so that every cell
 * counts as blocked. doCheckSingle answers for one dimension combination by narrowing a copy of
 * the prepared permission pack. encryptedSpreadModel drives the whole flow on a spread: it copies
 * viewpoint and page members into the fixed dimensions, prepares, masks per cell or per area, and
 * finally drops per-user thread-cache keys.
 */
package kd.fi.bcm.business.bizstatus.access;

import com.google.common.base.Joiner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.permission.cache.MemPermClassCacheManager;
import kd.fi.bcm.business.permission.cache.MembPermCacheManager;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.IDimMember;

import org.apache.commons.lang.StringUtils;

/**
 * 无权限管控状态判断
 *
 */
public class NoPermAccess extends AbstractPermissionStatusAccess {

    /**
     * True once doPrePareData finds that the MG status check applies to this user and model.
     */
    private boolean checkMGStatus = false;
    /**
     * When true, doCheckSingle reports no permission for every combination and
     * encryptedSpreadModel masks whole areas instead of checking each cell.
     */
    private boolean lockAll = false;

    /**
     * Read once from the request context when the instance is created; it is part of the
     * thread-cache keys for the MG flag.
     */
    long currUserId = RequestContext.get().getCurrUserId();

    public NoPermAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode();
    }

    @Override
    protected void doPrePareData() {
        String cube = _ctx.getQueryCommandInfo().getModelNumber();
        // For formula calculation with a model number, the base preparation is skipped and no
        // fixed-dimension or MG locking is computed.
        if (_ctx.getQueryCommandInfo().getFormulaCal() && StringUtils.isNotEmpty(cube)) {
            prePareDataForFormulaCal(cube);
            return;
        }
        super.doPrePareData();
        if (unControl) {
            return;
        }
        Map<String, String> fixDimNumMap = _ctx.getQueryCommandInfo().getFixDimension();
        //如果是个体报表，需要判断固定环境成员和环境成员是否是当前用户的权限纬度成员
        boolean isNotRPtCheckFixDim = !"bcm_cslreportprocess".equals(_ctx.getQueryCommandInfo().getQuerySourcePage()) && !fixDimNumMap.isEmpty();
        // On the cslreportprocess page the fixed dimensions are checked when the new org
        // permission version is on and Entity, Scenario, Year and Period are all fixed, or when
        // that version is off or Entity is not fixed; on any other page they are checked whenever
        // any are fixed.
        boolean isRptEntityCheckFixDim = "bcm_cslreportprocess".equals(_ctx.getQueryCommandInfo().getQuerySourcePage()) && !fixDimNumMap.isEmpty()
                && ((_ctx.getQueryCommandInfo().getNewOrgPermVersionParam() && fixDimNumMap.containsKey("Entity") && fixDimNumMap.containsKey("Scenario") && fixDimNumMap.containsKey("Year") && fixDimNumMap.containsKey("Period"))
                || (!_ctx.getQueryCommandInfo().getNewOrgPermVersionParam() || !fixDimNumMap.containsKey("Entity")));

        // 只有在MG场景下,CommonDims中含有组织维度，才进行这里的保护
        if (Objects.nonNull(_ctx.getQueryCommandInfo().getCommonDims())
                && (Boolean) ThreadCache.get("checkMGStatus_"+currUserId+getModelId(),() -> BcmFunPermissionHelper.needCheckMGStatus(currUserId,getModelId()))) {
            // The MG flag is cached per user and model in the thread cache; lockAll then becomes
            // true unless the org's flow for the common Scenario, Year and Period is submitted.
            checkMGStatus = true;
            //整组保护只需要判断orgId对应主体下的全局SCEPK/YR/PD的流程状态即可
            lockAll = !checkOrgDcStatus();
        } else if (isNotRPtCheckFixDim || isRptEntityCheckFixDim) {
            // doCheckSingle runs here while lockAll and checkMGStatus are still false, so it
            // returns just whether the fixed combination alone has no permission.
            lockAll = doCheckSingle(fixDimNumMap);
        }
    }

    private void prePareDataForFormulaCal(String cube) {
        Long modelId = MemberReader.findModelIdByNum(cube);
        // A user with root permission on the model is left uncontrolled, so doCheckSingle returns
        // false for every combination.
        if (MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId))) {
            unControl = true;
        } else {
            // Managers and the result map are shared per model id through the thread cache; the
            // pack starts at READWRITE so each combination can only narrow it.
            permMng = (MembPermCacheManager) ThreadCache.get("getPermMng" + modelId, ()-> new MembPermCacheManager(modelId));
            permClass = (MemPermClassCacheManager) ThreadCache.get("getPermClass" + modelId, ()-> new MemPermClassCacheManager(modelId));
            cache = (Map) ThreadCache.get("getCache" + modelId, ()-> new HashMap<>(16));
            pack = new PermTypePack();
            pack.permType = PermEnum.READWRITE;
        }
    }


    /**
     * 检查流程状态
     *
     * @return
     */
    private boolean checkOrgDcStatus() {
        Map<String, Object[]> commonDims = _ctx.getQueryCommandInfo().getCommonDims();
        if (Objects.nonNull(commonDims) && !commonDims.isEmpty()) {
            // Element 0 of each common dimension array is read as the member id, so Entity,
            // Scenario, Year and Period are expected to be present.
            long orgId = (long) commonDims.get(DimTypesEnum.ENTITY.getNumber())[0];
            long scearioId = (long) commonDims.get(DimTypesEnum.SCENARIO.getNumber())[0];
            long yearId = (long) commonDims.get(DimTypesEnum.YEAR.getNumber())[0];
            long periodId = (long) commonDims.get(DimTypesEnum.PERIOD.getNumber())[0];
            return getMcStatus(MemberReader.findModelIdByNum(_ctx.getQueryCommandInfo().getModelNumber()), orgId, scearioId, yearId, periodId).getFlow().isSubmit();
        }
        // An empty map counts as not submitted, which makes doPrePareData lock everything.
        return false;
    }


    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        if (unControl) {
            return false;
        }
        // Each call narrows a copy, so earlier combinations never narrow the prepared pack.
        PermTypePack tempPack = pack.copyPack();
        cycleComparedPermType(comb, tempPack);
        boolean isNoPerm = PermEnum.NOPERM == tempPack.permType;
        if (isNoPerm) {
            return isNoPerm;
        }
        // Together with the next return this yields no permission or lockAll; e.g. READWRITE left
        // after narrowing and lockAll false gives false.
        if (!checkMGStatus && !lockAll) {
            return isNoPerm;
        }
        return lockAll;
    }

    public void encryptedSpreadModel(SpreadManager sm) {
        ViewPointDimDomain viewPointDomain = sm.getFilter().getViewPointDomain();
        PageDimDomain pageDomain = sm.getFilter().getPageDomain();
        if (viewPointDomain != null) {
            for (IDimMember member : viewPointDomain.getAllMembers()) {
                _ctx.getQueryCommandInfo().addFixDimension(member.getDimension().getNumber(), member.getNumber());
            }
        }
        if (pageDomain != null) {
            for (IDimMember member : pageDomain.getAllMembers()) {
                _ctx.getQueryCommandInfo().addFixDimension(member.getDimension().getNumber(), member.getNumber());
            }
        }
        // Preparation runs after the fixed dimensions are extended, so the lockAll check sees
        // viewpoint and page members.
        doPrePareData();
        // Nothing is masked when permissions are off, or when the MG check ran and the flow was
        // submitted.
        if (unControl || (checkMGStatus && !lockAll)) {
            return;
        }
        if (!lockAll) {
            Map<String, String> crossFilter = new HashMap<>(16);
            Map<String, String> commonFilterDim2MembNums = sm.getFilter().getCommonFilterDim2MembNums();
            // Only the first sheet is scanned; the cell's own members are put after the common
            // filter so they override it for the same dimension, and the map is cleared after each
            // cell so nothing carries into the next.
            sm.getBook().getSheet(0).iteratorCells(c -> {
                if (c.isMdDataDomain() && c.getMemberFromUserObject() != null) {
                    crossFilter.putAll(commonFilterDim2MembNums);
                    for (IDimMember m : (List<IDimMember>) (List) c.getMemberFromUserObject()) {
                        crossFilter.put(m.getDimension().getNumber(), m.getNumber());
                    }
                    if (doCheckSingle(crossFilter)) {
                        c.setValue("******");
                    }
                }
                crossFilter.clear();
            });
        }
        if (lockAll) {
            Set<PositionInfo> postionInfoSet = sm.getAreaManager().getPostionInfoSet();
            if (!postionInfoSet.isEmpty()) {
                // Under lockAll every data cell in each registered area is masked, and in an area
                // with extend info every cell is masked whatever its kind.
                postionInfoSet.forEach(
                        e -> sm.getBook().getSheet(0).iteratorRangeCells(new RangeModel(e.getAreaRange()), c -> {
                            if (c.isMdDataDomain() || Objects.nonNull(e.getExtendInfo())) {
                                c.setValue("******");
                            }
                        })
                );
            }
        }
        // Drops the thread-cached MG flags for this user and model so a later call in the same
        // thread evaluates them again.
        ThreadCache.remove("checkMGStatus_"+currUserId+getModelId());
        ThreadCache.remove("checkMGStatus_noperm_"+currUserId+getModelId());
    }

    private McStatus getMcStatus(Object modelId, Object orgId, Object scenarioId, Object yearId, Object periodId) {
        // Statuses are cached per thread under a key joined with '|', e.g. model 5, org 10,
        // scenario 20, year 30, period 40 gives getMc5|10|20|30|40.
        return (McStatus) ThreadCache.get(Joiner.on('|').join("getMc" + modelId, orgId, scenarioId, yearId, periodId), () -> McStatus.getMcStatus(modelId, orgId, scenarioId, yearId, periodId));
    }

}
