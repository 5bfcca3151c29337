/*
 * Static helpers for report adjustments, working on "bcm_rptadjust" headers and their
 * "bcm_rptadjustdata" rows, used by save, audit and related operations. They validate headers and
 * rows (scene version, archive status, debit/credit balance, amount range, number uniqueness,
 * source status), resolve per-user default dimension members, match loss-carry schemes, sync
 * check-record states, take and release mutex locks and record continue history. The pre-audit
 * path runs doOperationForeAudit, then rebuildLinkAdjust, then createRateRiff, then optional row
 * reseq, validation and MDD sync. These share an adjustMap of header id to a list of (header,
 * rows) pairs, which each step may prune or extend. The static lists and maps are filled once in
 * the static block.
 */
package kd.fi.bcm.business.adjust;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.convert.AdjustRateDiffCreateService;
import kd.fi.bcm.business.adjust.model.AdjustEntryConfig;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.adjust.newlink.LinkageFunction;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.servicehelper.AdjustUserConfigHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckArchiveStatusValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataNotNullValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataSysToMDDValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckOlapLockValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.convert.exception.CvtExchangeException;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.AbstractScheme;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.adjust.AdjustDataBean;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.dynamicObjectModel.LoadDynamicModel;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CheckStatusEnum;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 调整单业务逻辑入口
 */
public class AdjustmentServiceHelper {

    private static final Log logger = LogFactory.getLog(AdjustmentServiceHelper.class);
    public static final String ENTRYROWTYPE_CURR_DIFF = "1";
    public static final String ENTRYROWTYPE_RATE_DIFF = "2";
    public static final String errorcode_illegal_entry_org = "illegal_entry_org";
    private static final String ENTITY = "entity";
    private static final String SCENARIO = "scenario";
    /**
     * Holds the two header entrysource values that mark a linkage adjustment; the static block
     * fills it once.
     */
    protected static final List<String> linkAdjustSource = new ArrayList<>(2);
    /**
     * Entry-source codes for automatically created rows; the static block fills it and
     * getAutoSource hands it out.
     */
    protected static final List<Integer> autoSource = new ArrayList<>(5);
    /**
     * Maps a dimension key to the adjustment-row field that holds that dimension's member. The key
     * is the number for system dimensions and fieldmapped for custom ones.
     * rebuildAdjustCommembEntryR2 only reconciles common members for dimensions listed here.
     */
    private static final Map<String, String> COMM_DIM_LINK_MAP;


    static {
        linkAdjustSource.add(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue());
        linkAdjustSource.add(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue());
        autoSource.add(EntrySourceEnum.CHECKLINKAGECREATE.getValue());
        autoSource.add(EntrySourceEnum.INVAUTOCREATE.getValue());
        autoSource.add(EntrySourceEnum.CHECKAUTOCREATE.getValue());
        autoSource.add(EntrySourceEnum.RULECREATE.getValue());
        autoSource.add(EntrySourceEnum.CHECKLINKAGECREATE.getValue());
        COMM_DIM_LINK_MAP = new HashMap<>(16);
        COMM_DIM_LINK_MAP.put("AuditTrail", "audittrail");
        COMM_DIM_LINK_MAP.put("DataSort", "datasort");
        COMM_DIM_LINK_MAP.put("ChangeType", "changetype");
        COMM_DIM_LINK_MAP.put("MultiGAAP", "multigaap");
        COMM_DIM_LINK_MAP.put("InternalCompany", "internalcompany");
        COMM_DIM_LINK_MAP.put("MyCompany", "mycompany");
        COMM_DIM_LINK_MAP.put("dim1", "dim1");
        COMM_DIM_LINK_MAP.put("dim2", "dim2");
        COMM_DIM_LINK_MAP.put("dim3", "dim3");
        COMM_DIM_LINK_MAP.put("dim4", "dim4");
        COMM_DIM_LINK_MAP.put("dim5", "dim5");
        COMM_DIM_LINK_MAP.put("dim6", "dim6");
    }

    /**
     * Returns the static list itself, not a copy, so a caller that changes it changes it for every
     * later caller.
     */
    public static List<Integer> getAutoSource() {
        return autoSource;
    }


    /**
     * 校验场景版本：引用场景下，录入的组织须在已版本化的组织范围内
     *
     * @param ctx            上下文
     * @param adjust         分录头数据
     * @param adjustDataList 分录行数据
     */
    public static Pair<Boolean, String> validateSceneVersion(AdjustOperationContext ctx, DynamicObject adjust, List<DynamicObject> adjustDataList) {
        // The header supplies scene, year and period; rows are only consulted for their entity
        // when the process is not a merge-relation process.
        Long sceneId = DynUtils.getBaseId(adjust, SCENARIO);
        Long yearId = DynUtils.getBaseId(adjust, "year");
        Long periodId = DynUtils.getBaseId(adjust, "period");

        // Only quote scenes are checked; any other scene passes at once.
        if (MergeControlHelper.isQuoteScene(ctx.getModelId(), sceneId)) {
            // For a merge-relation process the header's entity is the merge organization, so that
            // single id is checked instead of the row entities.
            if (OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"))) {
                Long mergeId = DynUtils.getBaseId(adjust, "entity");
                if (!MergeControlHelper.isVersionedOrg(ctx.getModelId(), sceneId, yearId, periodId, mergeId)) {
                    return Pair.onePair(Boolean.FALSE, AdjustSceneVersionValidator.packErrorMsg(MemberReader.findEntityMemberById(ctx.getModelId(), mergeId).getNumber(),
                            MemberReader.findFyMemberById(ctx.getModelId(), yearId).getNumber(), MemberReader.findPeriodMemberById(ctx.getModelId(), periodId).getNumber()));
                }
            } else {
                // Collects the numbers of row organizations that are not versioned for this scene,
                // year and period; the Set names each organization only once in the message.
                Set<String> closedVersionedOrgSet = adjustDataList.stream()
                        .map(adjustData -> DynUtils.getBaseId(adjustData, "entity"))
                        .filter(entityId -> !MergeControlHelper.isVersionedOrg(ctx.getModelId(), sceneId, yearId, periodId, entityId))
                        .map(entityId -> MemberReader.findEntityMemberById(ctx.getModelId(), entityId).getNumber())
                        .collect(Collectors.toSet());
                if (CollectionUtils.isNotEmpty(closedVersionedOrgSet)) {
                    return Pair.onePair(Boolean.FALSE, AdjustSceneVersionValidator.packErrorMsg(closedVersionedOrgSet,
                            MemberReader.findFyMemberById(ctx.getModelId(), yearId).getNumber(), MemberReader.findPeriodMemberById(ctx.getModelId(), periodId).getNumber()));
                }
            }
        }
        // A pass is returned as (TRUE, null); the message slot is filled only on failure.
        return Pair.onePair(Boolean.TRUE, null);
    }

    @SDKMark(description = "")
    public static OperationResult sycToMDD(OperationResult operationResult, List<Long> pks, boolean isAudit, AdjustTypeEnum type, boolean isNeedMonitorDataStatus) {
        // A null or empty id list leaves the result untouched and triggers no sync.
        if (pks == null || pks.size() <= 0) {
            return operationResult;
        }
        // Model, scenario, year and period are read from the first id only and applied to every
        // id, so all pks must share that context.
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_rptadjust", "year.id,period.id,scenario.id,model.id", new QFilter[]{new QFilter("id", "=", pks.get(0))});
        // If the first id no longer exists, nothing is synced and the result is returned
        // unchanged.
        if (dy != null) {
            AdjustCheckServiceHelper.doSysToMdd(dy.getLong("model.id"), dy.getLong("scenario.id"), dy.getLong("year.id"), dy.getLong("period.id"), pks, isAudit);
        }
        return operationResult;
    }

    public static Pair<Boolean, String> getUserDefineDimSet(long modelId, String dimNum, Object permClassId) {
        // Yields null when dimNum is not a dimension of the model, since the map only holds the
        // model's dimensions.
        return getUserDefineDimSet(modelId, permClassId).get(dimNum);
    }

    public static Map<String, Pair<Boolean, String>> getUserDefineDimSet(long modelId, Object permClassId) {
        // The result is cached per thread under model, user and permission class; a null class
        // uses the key "" so it still caches.
        long userId = LongUtil.toLong(RequestContext.getOrCreate().getUserId());
        return BcmThreadCache.get("getUserDefineDimSet",
                modelId, userId, permClassId == null ? "" : permClassId, () -> {
                    // Each dimension number maps to a (flag, member id string) pair, where "0"
                    // means no default member.
                    Map<String, Pair<Boolean, String>> userDefineDimSet = new HashMap<>(16);
                    SchemeContext sctx = new SchemeContext(modelId);
                    Map<Long, Pair<Boolean, String>> hideDefaultMap = QueryDimensionServiceHelper.getDimensionHideDefaultItem(modelId);
                    // The user's saved defaults for the adjustment entry are keyed by dimension
                    // number; if a dimension appears twice, the later record wins.
                    Map<String, DynamicObject> defaultValueMap = QueryDimensionServiceHelper.getDefaultValue(modelId, "bcm_adjustoffset_entry", permClassId == null ? null : permClassId.toString(), userId)
                            .stream().collect(Collectors.toMap(p -> p.getString("dimension"), p -> p, (v1, v2) -> v2));
                    sctx.getDimensions().forEach(dim -> {
                        // The user's saved default takes precedence over the dimension's
                        // hide-default item, and its flag is always false.
                        if (defaultValueMap.containsKey(dim.getNumber())) {
                            long memId = defaultValueMap.get(dim.getNumber()).getLong("defaultvalueid");
                            // A member is kept only if it is non-zero and the user does not lack
                            // permission on it entirely; otherwise "0" is stored.
                            if (memId != 0L && !PermissionServiceImpl.getInstance(modelId).isAllNoPerm(dim.getId(), dim.getMembermodel(), Collections.singletonList(memId))) {
                                userDefineDimSet.put(dim.getNumber(), Pair.onePair(false, Long.toString(memId)));
                            } else {
                                userDefineDimSet.put(dim.getNumber(), Pair.onePair(false, "0"));
                            }
                        } else {
                            if (hideDefaultMap.containsKey(dim.getId())) {
                                Pair<Boolean, String> memPair = hideDefaultMap.get(dim.getId());
                                // The hide-default member id is stored as text and parsed here, so
                                // a non-numeric value throws NumberFormatException.
                                long memId = Long.parseLong(memPair.p2);
                                if (memId != 0L && !PermissionServiceImpl.getInstance(modelId).isAllNoPerm(dim.getId(), dim.getMembermodel(), Collections.singletonList(memId))) {
                                    // Unlike the saved-default branch, the hide-default pair is
                                    // stored as is, keeping its own flag.
                                    userDefineDimSet.put(dim.getNumber(), memPair);
                                } else {
                                    userDefineDimSet.put(dim.getNumber(), Pair.onePair(false, "0"));
                                }
                            } else {
                                userDefineDimSet.put(dim.getNumber(), Pair.onePair(false, "0"));
                            }
                        }
                    });
                    return userDefineDimSet;
                });
    }

    /**
     * 批量获取实体是否归档
     */
    public static Map<Long, Boolean> checkArchiveEntrystatus(Long modelid, Long scene, Long year, Long period, DynamicObject[] adjustdatas) {
        // The first pass only gathers organization ids so the status lookup can run as one batch.
        Set<Long> orgIds = new HashSet<>(16);
        for (DynamicObject adjustdata : adjustdatas) {
            // For merge-relation processes the merge org on the row decides, falling back to the
            // header entity when the row has no merge org.
            if (OrgRelaProcessMembPool.isRelaProcess(adjustdata.getString("adjust.process"))) {
                if (adjustdata.getLong("merge.id") == 0L) {
                    orgIds.add(adjustdata.getLong("adjust.entity.id"));
                } else {
                    orgIds.add(adjustdata.getLong("merge.id"));
                }
            } else {
                orgIds.add(adjustdata.getLong("entity.id"));
            }
        }
        // Rows without an organization give id 0, which is dropped so it is not looked up.
        orgIds.remove(0L);
        Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(modelid, orgIds, scene, year, period);
        Map<Long, Boolean> resultMap = new HashMap<>(16);
        // The second pass repeats the first pass's org choice per row so each row can be matched
        // to its status.
        for (DynamicObject adjustdata : adjustdatas) {
            boolean isOpen = true;
            long entity;
            if (OrgRelaProcessMembPool.isRelaProcess(adjustdata.getString("adjust.process"))) {
                long mergeId = adjustdata.getLong("merge.id");
                entity = mergeId == 0L ? adjustdata.getLong("adjust.entity.id") : mergeId;
            } else {
                entity = adjustdata.getLong("entity.id");
            }
            // An organization with no status record counts as open.
            if (mcStatusMap != null && mcStatusMap.get(entity) != null) {
                if (mcStatusMap.get(entity).getArchive().isArchive()) {
                    isOpen = false;
                }
            }
            // Results are per header id, and once a header is false it stays false. For example,
            // rows open, archived, open for one header store true, then false, and the third row
            // is skipped, leaving false.
            if (resultMap.getOrDefault(adjustdata.getLong("adjust.id"), Boolean.TRUE)) {
                resultMap.put(adjustdata.getLong("adjust.id"), isOpen);
            }
        }
        return resultMap;
    }

    /**
     * 场景年结期跨年调整抵销科目处理
     *
     * @param versionParam      版本参数
     * @param dimComb           维度组合
     * @param lossCarrySchemes  所有分录抵销结转方案
     * @param newdata           调整单分录
     */
    public static void changeCarryYearAdjustElim(VersionParam versionParam, Map<String, String> dimComb, List<LossCarryScheme> lossCarrySchemes, DynamicObject newdata) {
        // Searches by fieldmapped names, so dimComb must be keyed by row field names, and the
        // entity and scene scopes are applied.
        LossCarryScheme selectlossCarryScheme = (LossCarryScheme) searchSchemeByDimComb(versionParam, dimComb, lossCarrySchemes, true);
        if (selectlossCarryScheme != null) {
            // Each target dimension field on the row is overwritten with the scheme's after-carry
            // member; dimensions whose target is null keep their current value.
            selectlossCarryScheme.getAfterDimenSopeInfo().forEach((dim, dimdy) -> {
                if (dimdy != null) {
                    newdata.set(dim.getFieldmapped(), dimdy);
                }
            });
        }
    }

    public static AbstractScheme searchSchemeByDimComb(VersionParam versionParam, Map<String, String> dimComb, List<? extends AbstractScheme> schemes, boolean byfieldMap) {
        // Starts null and is always null again when the next scheme begins, because any non-null
        // result has already been returned.
        AbstractScheme selectlossCarryScheme = null;
        for (AbstractScheme lossCarryScheme : schemes) {
            // Only loss-carry schemes searched by field name are filtered by applicable entity and
            // scene; a missing scope or a missing key in dimComb does not exclude the scheme.
            if (byfieldMap && lossCarryScheme instanceof LossCarryScheme) {
                DimensionScope applyEntityScope = ((LossCarryScheme) lossCarryScheme).getApplyEntityScope();
                if (applyEntityScope != null && dimComb.get("entity") != null) {
                    if (!applyEntityScope.contains(dimComb.get("entity"))) {
                        continue;
                    }
                }
                DimensionScope applySceneScope = ((LossCarryScheme) lossCarryScheme).getApplySceneScope();
                if (applySceneScope != null && dimComb.get("scenario") != null) {
                    if (!applySceneScope.contains(dimComb.get("scenario"))) {
                        continue;
                    }
                }
            }
            Map<Dimension, DimensionScope> lossCarryDetails = lossCarryScheme.getSchemeDetails();
            // A scheme is chosen when at least one detail dimension's value is in its resolved
            // scope and no present value falls outside one. With details account {A1,A2} and
            // changetype {CT1}, the combination account=A1, changetype=CT1 matches, while
            // account=A1, changetype=CT2 is rejected.
            for (Map.Entry<Dimension, DimensionScope> dim : lossCarryDetails.entrySet()) {
                String dimnumber;
                if (byfieldMap) {
                    dimnumber = dim.getKey().getFieldmapped();
                } else {
                    dimnumber = dim.getKey().getNumber();
                }
                Set<String> resolveScopes;
                // Details with no scope or an empty resolved scope are ignored, and so are
                // dimensions absent from dimComb.
                if (dim.getValue() != null && CollectionUtils.isNotEmpty(resolveScopes = dim.getValue().getResolveScopes(versionParam))) {
                    if (dimComb.get(dimnumber) != null && resolveScopes.contains(dimComb.get(dimnumber))) {
                        selectlossCarryScheme = lossCarryScheme;
                    } else if (dimComb.get(dimnumber) != null && !resolveScopes.contains(dimComb.get(dimnumber))) {
                        // A single conflicting dimension discards the scheme even if an earlier
                        // dimension matched.
                        selectlossCarryScheme = null;
                        break;
                    }
                }
            }
            // The first scheme in list order that matches wins; later schemes are not considered.
            if (selectlossCarryScheme != null) {
                return selectlossCarryScheme;
            }
        }
        return null;
    }

    public static List<LossCarryScheme> getOverYearCopyConfig(long modelid) {
        // Same lookup as getLossCarrySchemes, keyed directly by model id.
        return AdjustEntryConfig.get().getLossCarrySchemes(modelid);
    }

    /**
     * 获取抵销结转方案
     */
    public static List<LossCarryScheme> getLossCarrySchemes(SchemeContext sctx) {
        return AdjustEntryConfig.get().getLossCarrySchemes(sctx.getModel());
    }

    /**
     * 校验金额是否超出范围
     */
    public static boolean checkAmountOutOfRange(BigDecimal amount) {
        // Returns true when the amount fits, with at most 20 fraction digits and at most 15
        // integer digits. For 1234.567 the scale is 3 and precision 7, giving 4 integer digits, so
        // it returns true. For 1E+16 the scale is -16 and precision 1, giving 17 integer digits,
        // so it returns false.
        int scale = amount.scale();
        int precision = amount.precision() - amount.scale();
        return (scale <= 20) && (precision <= 15);
    }

    /**
     * 升级数据
     */
    public static boolean updateAdjust2AddDim(long modelId, long dimensionId, String fieldmapped, long defaultValue, String membermodel) {
        // The layout scheme cache is cleared first, then row data is upgraded, then common
        // templates. Only the template upgrade's result is returned.
        AdjustUserConfigHelper.clearLayoutSetSchemeCache(modelId);
        final AdjustModelUpgradeService adjustModelUpgradeService = new AdjustModelUpgradeService(modelId, dimensionId, fieldmapped, defaultValue, membermodel);
        adjustModelUpgradeService.upgradeRptAdjustData();
        return adjustModelUpgradeService.upgradeAdjustCommonTemplateData();
    }

    /**
     * 校验是否平衡
     */
    @Deprecated
    public static boolean checkAdjustDataBalance(long model, String balanceType, List<DynamicObject> adjustDatas, long cvtbeforecurrency, boolean isMultipleCurrency) {
        boolean isBalance = true;
        // Balance type "2" skips the check, so the result is always balanced.
        if (!"2".equals(balanceType)) {
            Map<String, Collection<DynamicObject>> balanceGroup = balanceGroupBy(balanceType, adjustDatas);
            isBalance = checkAllGroupBalance(model, balanceGroup, cvtbeforecurrency, isMultipleCurrency);
        }
        return isBalance;
    }

    public static Map<String, Collection<DynamicObject>> balanceGroupBy(String balanceType, List<DynamicObject> adjustDatas) {
        HashMultimap<String, DynamicObject> group = HashMultimap.create();
        // Only default-currency rows count. Rows the diff test marks as difference rows are
        // excluded, and so are rows whose entrysource is in the linkage list without rule.
        adjustDatas.stream().filter(p -> {
            return p.getBoolean("isdefaultcurrency") && AdjustConvertUtil.getDiffTest().negate().test(p.getInt("entryrowtype")) && EntrySourceEnum.getLinkListToStringNotRule().contains(p.getString("entrysource")) == false;
        }).forEach(entry -> {
            String key;
            // Balance type "1" groups by group number and any other type groups by row
            // organization number. Rows with an empty key all fall into one placeholder group.
            if ("1".equals(balanceType)) {
                key = entry.getString("groupnum");
                if (StringUtils.isEmpty(key)) {
                    key = "noGroupNum";
                }
            } else {
                key = entry.getString("entity.number");
                if (StringUtils.isEmpty(key)) {
                    key = "noOrgNum";
                }
            }

            group.put(key, entry);
        });
        // Returns the multimap's map view, so each group is a collection of rows rather than a
        // copy.
        return group.asMap();
    }

    public static boolean checkAllGroupBalance(long model, Map<String, Collection<DynamicObject>> balanceGroup,
                                               long cvtbeforecurrency, boolean isMultipleCurrency) {
        // Only when there are neither multiple currencies nor a pre-conversion currency are the
        // plain debit/credit fields summed; otherwise the pre-conversion amounts are summed.
        boolean isSingleCurrency = (!isMultipleCurrency && cvtbeforecurrency == 0L);
        // The model's configured tolerance: a group may be off by up to this amount.
        BigDecimal configBalance = ConfigServiceHelper.getAdjustBalance(model);
        for (Collection<DynamicObject> group : balanceGroup.values()) {
            BigDecimal debtor = BigDecimal.ZERO;
            BigDecimal lender = BigDecimal.ZERO;
            for (DynamicObject entry : group) {
                debtor = debtor.add(entry.getBigDecimal(isSingleCurrency ? "debit" : "cvtbeforedebit"));
                lender = lender.add(entry.getBigDecimal(isSingleCurrency ? "credit" : "cvtbeforecredit"));
            }
            // Only a difference strictly above the tolerance fails. With debit 100.00, credit
            // 99.99 and tolerance 0.01 the difference is 0.01, so the group balances. An empty
            // group map also returns true.
            if (debtor.subtract(lender).abs().compareTo(configBalance) > 0) {
                return false;
            }
        }
        return true;

    }

    public static String getDefaultCvtRate(long model) {
        // The model id is not consulted; every model gets the same rate name.
        return "EntryExchangeRate";
    }

    // 为尚未设置汇兑成员的模型，将变动类型成员 FYTraDif 设为汇兑
    public static void updateDefaultCvtRate(List<Object> modelIds) {
        DBRoute dbRoute = new DBRoute("bcm");
        // Models that already have a change-type structure row flagged as exchange are dropped
        // from the caller's list, which is changed in place. Ids must be Long for remove(Object)
        // to match them.
        DataSet dataSet = DB.queryDataSet("updateDefaultCvtRate", dbRoute,
                "select fmodelid as model from T_BCM_StructOfChangeType where fisexchange = '1'");
        while (dataSet.hasNext()) {
            modelIds.remove(dataSet.next().getLong("model"));
        }
        if (!modelIds.isEmpty()) {
            QFilter qf = new QFilter("model", "in", modelIds);
            qf.and("number", "=", "FYTraDif");
            qf.and("storagetype", "!=", "3");
            // For the remaining models, find the FYTraDif change-type members whose storagetype is
            // not "3".
            List<String> isStr = QueryServiceHelper.queryPrimaryKeys("bcm_changetypemembertree", qf.toArray(), null, -1)
                    .stream()
                    .map(p -> p.toString()).collect(Collectors.toList());
            if (isStr.size() > 0) {
                // The ids come from primary keys and are joined straight into the IN list; each
                // row gets change way '7' and the exchange flag.
                String sql = String.format("update T_BCM_StructOfChangeType set fchangeway = '7',fisexchange = '1' where fid in (%s)", String.join(",", isStr));
                try {
                    DB.execute(dbRoute, sql);
                    //更新缓存
                    DataEntityCacheManager cacheManager = new DataEntityCacheManager("T_BCM_StructOfChangeType");
                    // The update bypasses the ORM, so the cached rows are evicted to keep later
                    // reads in step with the table.
                    cacheManager.removeByPrimaryKey(isStr.toArray());
                } catch (Exception e) {
                    // The error message includes the SQL text and the cause.
                    throw new KDBizException(String.format(ResManager.loadKDString("SQL语句：%1$s，失败原因：%2$s。", "AdjustmentServiceHelper_12", "fi-bcm-business", new Object[0]), sql, ThrowableHelper.toString(e)));
                }
            }
        }
    }


    public static void updateCheckTmplState(Long model, Long sceneId, Long yearId, Long periodId, List<Long> pks, boolean isAudit) {
        // Maps each check-record header id to the adjustment number to write back.
        Map<Long, String> checkIdAdjustNumberMap = new HashMap<>(16);
        // Mapping rows link the given adjustments to check records; linkid holds a check-record
        // entry id.
        DynamicObjectCollection mappings = QueryServiceHelper.query("bcm_linkadjust_mapping",
                "id,elim.id,elim.number,elimentry.id,linkid",
                new QFilter[]{new QFilter("model", "=", model),
                        new QFilter("biztype", "=", LinkAdjustMappingEnum.CHECK_RECORD.getBizType()),
                        new QFilter("elim.id", "in", pks)
                }
        );
        if (!mappings.isEmpty()) {
            // Maps entry id to adjustment number; when an entry is linked more than once, the
            // first mapping wins.
            Map<Long, String> entryNumberMap = mappings.stream()
                    .collect(Collectors.toMap(k -> k.getLong("linkid"), v -> v.getString("elim.number"), (v1, v2) -> v1));
            if (entryNumberMap.size() > 0) {
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_checkrecord",
                        "id,entryentity.id",
                        new QFilter[]{new QFilter("entryentity.id", "in", entryNumberMap.keySet())}
                );
                // An entry id is turned into its check-record header id; the first entry seen
                // decides a header's number, and " " is used if none is found.
                dynamicObjects.forEach(dyn -> checkIdAdjustNumberMap.putIfAbsent(dyn.getLong("id"), entryNumberMap.getOrDefault(dyn.getLong("entryentity.id"), " ")));
            }
            // On un-audit the mappings are deleted before the state rollback, so the link to the
            // adjustments is gone afterwards; on audit they are kept.
            if (!isAudit) {
                DeleteServiceHelper.delete("bcm_linkadjust_mapping",
                        new QFilter[]{new QFilter("id", "in", mappings.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()))});
            }
            // Runs only when some mappings were found; with none, no check record is touched.
            updateCheckEntryState(model, sceneId, yearId, periodId, checkIdAdjustNumberMap, isAudit);

        }
    }

    public static void updateCheckEntryState(Long model, Long sceneId, Long yearId, Long periodId, Map<Long, String> checkIdAdjustNumberMap, boolean isAudit) {
        if (checkIdAdjustNumberMap != null && checkIdAdjustNumberMap.size() > 0) {
            Long userId = LongUtil.toLong(RequestContext.get().getUserId());
            Date now = TimeServiceHelper.now();
            // The two statements differ only in fdiffmode, which is set only on un-audit, so each
            // parameter array must match its statement's placeholder order.
            String updateSql = isAudit ? "update t_bcm_checkrecord set fstatus = ? ,fadjustnumber = ?,fisautoelim = ?,fmodifierid =?,fmodifytime =? where fid = ?" :
                    "update t_bcm_checkrecord set fstatus = ? ,fadjustnumber = ?,fisautoelim = ?,fdiffmode=?,fmodifierid =?,fmodifytime =? where fid = ?";
            List<Object[]> paramsList = new ArrayList<>(16);
            for (Map.Entry<Long, String> entry : checkIdAdjustNumberMap.entrySet()) {
                if (isAudit) {
                    Object[] params = new Object[6];
                    // On audit, a record is confirmed, carries the adjustment number and has
                    // isautoelim "0".
                    params[0] = CheckStatusEnum.CONFIRMED.value;
                    params[1] = entry.getValue();
                    params[2] = "0";
                    params[3] = userId;
                    params[4] = now;
                    params[5] = entry.getKey();
                    paramsList.add(params);
                } else {
                    Object[] params = new Object[7];
                    // On un-audit, a record is set back to unconfirmed with blank number and diff
                    // mode, and isautoelim "1".
                    params[0] = CheckStatusEnum.UNCONFIRM.value;
                    params[1] = " ";
                    params[2] = "1";
                    params[3] = " ";
                    params[4] = userId;
                    params[5] = now;
                    params[6] = entry.getKey();
                    paramsList.add(params);
                }

            }
            DB.executeBatch(BCMConstant.DBROUTE, updateSql, paramsList);
            // Raw SQL bypasses the ORM, so the entity cache is cleared before the records are read
            // back.
            SaveServiceHelper.clearDataEntityCache("bcm_checkrecord");
            // The organizations of the changed records are collected so their smart-merge check
            // status can be recalculated.
            Set<Long> mergeIds = QueryServiceHelper.query("bcm_checkrecord", "id,entity.id", new QFilter[]{
                    new QFilter("id", "in", checkIdAdjustNumberMap.keySet())
            }).stream().map(d -> d.getLong("entity.id")).collect(Collectors.toSet());
            CheckUtil.updateSmartMergeCheckStatus(model, sceneId, yearId, periodId, mergeIds);
        }
    }

    public static boolean adjustNumberIsExist(Object adjustId, Object modelId, Object yearId, Object scenarioId, Object periodId, String number) {
        // Uniqueness is checked across the whole model, not per period, and the adjustment itself
        // is excluded so re-saving keeps its number.
        QFBuilder qfBuilder = new QFBuilder("id", "!=", adjustId);
        qfBuilder.and("model", "=", modelId);
        qfBuilder.and("number", "=", number);
        return QueryServiceHelper.exists("bcm_rptadjust", qfBuilder.toArray());
    }

    public static boolean newAdjustNumberIsExist(Object modelId, Object yearId, Object scenarioId, Object periodId, String number) {
        // Checks within model, year, scenario and period with no exclusion, so a saved adjustment
        // finds its own number here.
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.and("year", "=", yearId);
        qfBuilder.and(" scenario", "=", scenarioId);
        qfBuilder.and("period", "=", periodId);
        qfBuilder.and("number", "=", number);
        return QueryServiceHelper.exists("bcm_rptadjust", qfBuilder.toArray());
    }

    public static boolean adjustNumberIsExist(AdjustModel adjustModel, String number) {
        // Throws a business error when the model is null, before any query.
        if (null == adjustModel) {
            throw new KDBizException(ResManager.loadKDString("adjustModel为空，不能进行编码效验。", "AdjustmentServiceHelper_21", "fi-bcm-business", new Object[0]));
        }
        // The model's own id is excluded from the match, so it can keep its current number.
        return adjustNumberIsExist(adjustModel.getId(), adjustModel.getModelId(),
                adjustModel.getYearId(), adjustModel.getScenarioId(), adjustModel.getPeriodId(),
                number);
    }

    /**
     * 批量检查调整单对应的联动分录来源调整单是否在指定状态
     *
     * @param adjusts        调整单
     */
    public static Map<Long, Boolean> batchCheckSourceAdjust(List<DynamicObject> adjusts, RptAdjustStatusEnum status, OperationResult operationResult) {
        Map<Long, Boolean> resultMap = new HashMap<>(16);

        // Source ids are gathered from every header, even non-linkage headers, whose value is not
        // used.
        List<Long> sourceId = adjusts.stream().map(adjust -> adjust.getLong("linkagelinksource")).collect(Collectors.toList());
        // Only sources that are not linkage headers themselves are loaded, so a linkage header
        // whose source is another linkage header finds no source.
        QFilter sourceAdjustQF = new QFilter("id", "in", sourceId)
                .and("entrysource", "not in",
                        new String[]{ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue(), ElimHeaderSourceEnum.SHARE_LINKAGE.getValue()}
                );
        Map<Object, DynamicObject> linkageAdjusts = BusinessDataServiceHelper.loadFromCache("bcm_rptadjust", "entrysource,status", sourceAdjustQF.toArray());

        for (DynamicObject adjust : adjusts) {
            boolean isLinkageHeader = adjust.getString("entrysource").equals(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue()) ||
                    adjust.getString("entrysource").equals(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue());

            // Non-linkage headers stand for themselves and always pass, since only linkage headers
            // are checked.
            DynamicObject sourceAdjust = isLinkageHeader ? linkageAdjusts.get(adjust.getLong("linkagelinksource")) : adjust;
            // With checkSource true on a non-linkage source, checkAdjustStatus compares the
            // source's own status without re-querying. A source that was not loaded is null and
            // passes.
            if (isLinkageHeader && !checkAdjustStatus(sourceAdjust, status, true)) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setMessage(ResManager.loadKDString("当前联动分录所属源分录未审核，无法执行操作。", "AdjustmentServiceHelper_15", "fi-bcm-business", new Object[0]));
                operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                operationResult.addErrorInfo(operateErrorInfo);
                // A failed header is taken out of the success ids and gets an error entry, so the
                // caller's result reflects it.
                operationResult.getSuccessPkIds().remove(adjust.getLong("id"));
                resultMap.put(adjust.getLong("id"), Boolean.FALSE);
            } else {
                resultMap.put(adjust.getLong("id"), Boolean.TRUE);
            }
        }
        return resultMap;
    }

    /**
     * 校验各种调整单状态，会查询源调整单信息
     *
     * @param dy          校验的调整单
     * @param status      校验的状态
     * @param checkSource 校验是否为源头
     * @return true：通过，false：不通过
     */
    public static boolean checkAdjustStatus(DynamicObject dy, RptAdjustStatusEnum status, boolean checkSource) {
        // A null header passes.
        if (dy == null) return true;

        DynamicObject adjust = dy;

        boolean isLinkageHeader = dy.getString("entrysource").equals(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue()) ||
                dy.getString("entrysource").equals(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue());

        // When checkSource equals isLinkageHeader, the row pointed to by linkagelinksource is
        // queried and checked; otherwise dy's own status is compared.
        if (!(checkSource ^ isLinkageHeader)) {
            long sourceAdjustId = dy.getLong("linkagelinksource");
            adjust = QueryServiceHelper.queryOne("bcm_rptadjust", "number,name,status",
                    new QFBuilder("id", "=", sourceAdjustId).toArray());
        }
        // A source that cannot be found fails the check.
        return adjust != null && adjust.getString("status").equals(status.status());
    }

    /**
     * 获取调整单分录qf，按过程区分合并组织与单体组织
     */
    public static QFilter getAdjustDataQFByProcess(List<String> processList, Set<String> orgSet, Set<String> mergeSet) {
        if (processList != null && processList.size() > 0) {
            // Processes are split into merge-relation and ordinary processes, since each kind
            // stores its organization in a different field.
            Map<Boolean, List<String>> processMap = processList.stream().collect(Collectors.groupingBy(p -> OrgRelaProcessMembPool.isRelaProcess(p)));
            QFilter hasMerge = null;
            QFilter noMerge = null;

            if (processMap.get(true) != null && processMap.get(true).size() > 0
                    && mergeSet != null && mergeSet.size() > 0) {
                // Merge-relation rows match on the header entity or on the row's merge org.
                hasMerge = new QFilter("process.number", "in", processMap.get(true)).and(
                        new QFilter("adjust.entity.number", "in", mergeSet).or("merge.number", "in", mergeSet)
                );
            }

            if (processMap.get(false) != null && processMap.get(false).size() > 0
                    && orgSet != null && orgSet.size() > 0) {
                // Ordinary rows match on the row's own entity.
                noMerge = new QFilter("process.number", "in", processMap.get(false)).and("entity.number", "in", orgSet);
            }
            if (hasMerge != null && noMerge != null) {
                return hasMerge.or(noMerge);
            } else if (hasMerge != null) {
                return hasMerge;
            } else if (noMerge != null) {
                return noMerge;
            }
        }
        // When no part can be built, for example with no processes or empty org sets, the filter
        // matches nothing instead of everything.
        return new QFilter("1", "!=", 1);

    }

    /**
     * 按所属组织收集调整单
     */
    @Deprecated
    @SDKMark
    public static Map<Long, Set<Object>> collectAdjust(long model, long scene, long year, long period, Set<Long> orgid, QFilter otherQF) {
        // The optional extra filter is passed on as a one-element list, or null when absent.
        return AdjustQueryServiceHelper.queryAdjustIdsGroupByBelongOrg(model, scene, year, period, orgid, otherQF == null ? null : Collections.singletonList(otherQF));
    }


    /**
     * 收集内部未审核单据
     */
    public static Set<String> collectUnAuditAdjust(long model, long scene, long year, long period, DynamicObjectCollection dyc) {
        // Any status other than "3" counts as not yet audited.
        QFBuilder statusQF = new QFBuilder("status", "!=", "3");
        Set<Long> orgIdSet = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(dyc)) {
            // Organization ids come from the "memberid" field of each given row.
            orgIdSet.addAll(dyc.stream().map(d -> d.getLong("memberid")).collect(Collectors.toSet()));
        }
        return AdjustQueryServiceHelper.queryAdjustExistOrgSetFast(model, scene, year, period, orgIdSet, statusQF.toList());
    }

    /**
     * 获取维度值的id
     */
    public static Long transformDimid(DynamicObject dim, String key) {
        return DynUtils.getBaseId(dim, key);
    }


    public static Pair<String, String> requestMutex(long dataId) {
        // The lock key is the data id as text, locked on the adjustment data of "bcm_rptadjust".
        String mutexKey = dataId + "";
        Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(mutexKey, "bcm_rptadjust", "adjustdata");
        // With no existing lock a new one is requested; a null message in the result means the
        // lock is held.
        if (lockInfo == null) {
            boolean success = MutexServiceHelper.request(mutexKey, "bcm_rptadjust", "adjustdata");
            if (success) {
                return Pair.onePair(mutexKey, null);
            } else {
                return Pair.onePair(mutexKey, ResManager.loadKDString("申请互斥锁失败", "AdjustmentServiceHelper_24", "fi-bcm-business", new Object[0]));
            }
        } else {
            // A lock held by the current user counts as acquired, so the same user can re-enter. A
            // lock held by another user returns a message naming that user.
            if (!RequestContext.getOrCreate().getUserId().equals(lockInfo.get("userid"))) {
                return Pair.onePair(mutexKey,
                        String.format(ResManager.loadKDString("已被%s锁定，如需修改请到系统管理-网络互斥中解锁。", "AdjustmentServiceHelper_25", "fi-bcm-business", new Object[0]), UserServiceHelper.getUsernameByUserid(lockInfo.get("userid")))
                );
            } else {
                return Pair.onePair(mutexKey, null);
            }
        }
    }

    public static void batchRelease(List<String> lockKeys) {
        // A null or empty list returns without calling the mutex service.
        if (lockKeys == null || lockKeys.isEmpty()) {
            return;
        }
        MutexServiceHelper.batchRelease(lockKeys, "bcm_rptadjust", "adjustdata");
    }

    public static String toString_Adj(Throwable t) {
        if (t instanceof CvtExchangeException) {
            // Strips the class name and the colon that follow it in the default "ClassName:
            // message" text. For example, "...CvtExchangeException: rate missing" becomes " rate
            // missing".
            return t.toString().substring(CvtExchangeException.class.getName().length() + 1);
        } else if (t instanceof KDBizException) {
            // Business errors show only their message; other throwables get their full text.
            return t.getMessage();
        }
        return ThrowableHelper.toString(t);
    }

    public static OperationResult checkAdjustByValidator(long modelId, List<Object> pkIds, Consumer<AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>>> adjConsumer) {
        AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> validatorExecute = new AdjustValidatorExecute<>(modelId);
        // The consumer registers validators before excute runs them over the ids.
        adjConsumer.accept(validatorExecute);
        validatorExecute.excute(pkIds);
        return validatorExecute.getValidateResult();
    }

    public static boolean isBigicmalCol(String colKey) {
        switch (colKey) {
            case "debit":
            case "credit":
            case "summoney":
            case "rate":
            case "cvtbeforedebit":
            case "cvtbeforecredit":
            case "cvtbeforesummoney":
                return true;
            default:
                // Any column starting with an amount prefix counts, so "debit2" and "rateType"
                // both return true. "cvtbefore..." columns are only matched by the explicit cases.
                if (colKey.startsWith("debit") || colKey.startsWith("credit") || colKey.startsWith("summoney") || colKey.startsWith("rate")) {
                    return true;
                }
                return false;
        }
    }

    public static boolean hasPermClassWriteTCache(String entityName, String modelId, Long id) {
        // Cached once per thread under entity, model and user; the id is not part of the key, so
        // later calls reuse the set.
        String userId = String.valueOf(RequestContext.get().getUserId());
        return !((Set<Long>) ThreadCache.get(entityName + "_" + modelId + "&" + userId, () -> {
            Set<Long> set = new HashSet<>(16);
            ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap(entityName, modelId, userId);
            Collection<Map.Entry<String, Long>> entries = map.entries();
            for (Map.Entry<String, Long> entrie : entries) {
                // Collects ids granted through any permission type other than WRITEIN.
                if (!DataTypeEnum.WRITEIN.getIndex().equals(entrie.getKey())) {
                    set.add(entrie.getValue());
                }
            }
            return set;
        })).contains(id);
    }

    public static void saveContinueHistory(List<DynamicObject> adjustDyns) {
        // Only adjustments whose sourcetype is CONTINUE get history; "extend" holds the id of the
        // adjustment they continue from.
        List<DynamicObject> continueDyns = adjustDyns.stream().filter(e -> ElimRptAdjSourceTypeEnum.CONTINUE.getValue() == e.getInt("sourcetype"))
                .collect(Collectors.toList());
        if (continueDyns.size() > 0) {
            DynamicObjectCollection continueHis = QueryServiceHelper.query("bcm_adjustcontinuehis", "id,adjust.id,lastadjust.id,sourceadjust.id,createtime",
                    new QFilter[]{new QFilter("adjust.id", "in", continueDyns.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()))});
            // Existing history is recognised by the adjustment id text followed by the previous
            // adjustment id text.
            Set<String> continueHisKeySet = continueHis.stream().map(e -> e.getString("adjust.id") + e.getString("lastadjust.id")).collect(Collectors.toSet());
            DynamicObjectCollection extendContinueHis = QueryServiceHelper.query("bcm_adjustcontinuehis", "id,adjust.id,lastadjust.id,sourceadjust.id,createtime",
                    new QFilter[]{new QFilter("adjust.id", "in", continueDyns.stream().map(e -> e.getLong("extend")).collect(Collectors.toSet()))});
            // The previous adjustments' own history supplies the root source adjustment; if there
            // are several records, the first one wins.
            Map<Long, DynamicObject> extendHisMap = extendContinueHis.stream().collect(Collectors.toMap(k -> k.getLong("adjust.id"), v -> v, (v1, v2) -> v1));

            List<DynamicObject> needSaveDyns = new ArrayList<>(continueDyns.size());
            Long userId = LongUtil.toLong(RequestContext.get().getUserId());
            Date now = TimeServiceHelper.now();
            continueDyns.forEach(e -> {
                if (!continueHisKeySet.contains(e.getString("id") + e.getString("extend"))) {
                    DynamicObject lastHis = extendHisMap.get(e.getLong("extend"));
                    Long sourceAdjustId = 0L;
                    // The root is inherited through the chain. With A continued by B, and B by C,
                    // B's history names A as source, so C also gets source A. Without history the
                    // previous adjustment itself is the source.
                    if (lastHis != null) {
                        sourceAdjustId = lastHis.getLong("sourceadjust.id");
                    } else {
                        sourceAdjustId = e.getLong("extend");
                    }
                    // An adjustment with no previous adjustment (extend 0) gets no history.
                    if (sourceAdjustId != 0L) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_adjustcontinuehis");
                        dynamicObject.set("adjust", e.getLong("id"));
                        dynamicObject.set("lastadjust", e.getLong("extend"));
                        dynamicObject.set("sourceadjust", sourceAdjustId);
                        dynamicObject.set("creator", userId);
                        dynamicObject.set("createtime", now);
                        needSaveDyns.add(dynamicObject);
                    }
                }
            });
            if (needSaveDyns.size() > 0) {
                // All new history records are saved in a single call.
                SaveServiceHelper.save(needSaveDyns.toArray(new DynamicObject[needSaveDyns.size()]));
            }
        }

    }

    public static int getDimensionNoPermAndRead(Long modelId, Long memberId, String dimNum) {

        // No permission is checked first, then read-only, and anything else counts as read-write.
        if (PermissionServiceImpl.getInstance(modelId).hasNoPerm(MemberReader.getDimensionIdByNum(modelId, dimNum), memberId)) {
            return PermEnum.NOPERM.getValue();
        } else if (PermissionServiceImpl.getInstance(modelId).hasReadPerm(MemberReader.getDimensionIdByNum(modelId, dimNum), memberId)) {
            return PermEnum.READONLY.getValue();
        } else {
            return PermEnum.READWRITE.getValue();
        }
    }

    public static void checkPermission(long modelId, String entityNum, String permItemId) {
        int permission = PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()), "bcm_model", modelId, //模型id
                AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.getAppnum()).getId(), entityNum, permItemId);// 权限项（业务操作标识）
        // 0 means the permission item is not granted; a user with root permission on the model is
        // still let through.
        if (permission == 0) {
            if (MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId))) {
                return;
            }
            throw new KDBizException(ResManager.loadKDString("无执行操作权限。", "AbstractBcmBaseOpServicePlugin_1", "fi-bcm-business", new Object[0]));
        }
    }

    public static void rebuildAdjustCommembEntry(long modelId, List<DynamicObject> heads, List<DynamicObject> entries) {
        // Wraps each row in a model view and delegates.
        rebuildAdjustCommembEntryR2(modelId, heads, entries.stream().map(LoadDynamicModel::new).collect(Collectors.toList()));
    }

    public static void rebuildAdjustCommembEntryR2(long modelId, List<DynamicObject> heads, List<IDynamicObjectModel> entries) {
        // Nothing is done unless both headers and rows are present.
        if (heads == null || heads.isEmpty() || entries == null || entries.isEmpty()) {
            return;
        }
        // Dimensions are keyed by id so each common-member entry's dimension can be found quickly.
        final Map<String, DynamicObject> dimNumDynsMap = MemberReader.getDimDyoByModelId(modelId);
        final String modelNumber = MemberReader.findModelNumberById(modelId);
        Map<Long, DynamicObject> dimIdDynsMap = dimNumDynsMap.values().stream()
                .collect(Collectors.toMap(e -> e.getLong("id"), v -> v, (v1, v2) -> v1));
        // Rows are grouped by header id; a header without rows is left unchanged.
        Map<Long, List<IDynamicObjectModel>> adjustDataMap = entries.stream()
                .collect(Collectors.groupingBy(e -> e.getBaseDataId("adjust")));
        heads.forEach(head -> {
            List<IDynamicObjectModel> adjustDatas = adjustDataMap.get(head.getLong("id"));
            if (adjustDatas != null && !adjustDatas.isEmpty()) {
                Set<DynamicObject> needChangeComDim = new HashSet<>(16);
                DynamicObjectCollection commembentry = head.getDynamicObjectCollection("commembentry");
                DynamicObjectCollection spreadmembentry = head.getDynamicObjectCollection("spreadmembentry");
                commembentry.forEach(com -> {
                    // Each commembentry entry fixes one dimension's member for the whole
                    // adjustment.
                    Long dimId = DynUtils.getBaseId("rebuildAdjustCommembEntry_commembentry", com, "comdimension");
                    Long comMemId = DynUtils.getBaseId("rebuildAdjustCommembEntry_commembentry", com, "commembid");
                    DynamicObject dimDyn = dimIdDynsMap.get(dimId);
                    if (dimDyn != null) {
                        // System dimensions are keyed by number and custom ones by fieldmapped,
                        // matching the keys of COMM_DIM_LINK_MAP.
                        String dimNumber = dimDyn.getBoolean("issysdimension") ? dimDyn.getString("number") : dimDyn.getString("fieldmapped");
                        if (COMM_DIM_LINK_MAP.containsKey(dimNumber)) {
                            String comMemNum = BcmThreadCache.findNodeById(modelNumber, dimNumber, comMemId).getNumber();
                            // Collects the distinct member ids the rows use for this dimension and
                            // then their numbers, so ids with the same number count once.
                            Set<Long> ids = adjustDatas.stream().map(e -> e.getBaseDataId(COMM_DIM_LINK_MAP.get(dimNumber))).collect(Collectors.toSet());
                            Set<String> numbers = ids.stream().map(id -> BcmThreadCache.findNodeById(modelNumber, dimNumber, id).getNumber()).collect(Collectors.toSet());
                            // When rows use more than one member, the dimension can no longer be
                            // common and is marked to move to the spread entries.
                            if (numbers.size() > 1) {
                                needChangeComDim.add(com);
                            }
                            // When rows agree on one member that differs from the header's, the
                            // header's common member is switched to one of the row ids, unless it
                            // is the RELATE_ENTITY system variable.
                            if (numbers.size() == 1 && !comMemNum.equals(numbers.iterator().next())) {
                                if (!comMemId.equals(LongUtil.toLong(SystemVarsEnum.RELATE_ENTITY.getId()))) {
                                    com.set("commembid", ids.iterator().next());
                                }
                            }
                        }
                    }
                });
                // Moving a dimension clears the header's spreadjson and data.
                if (!needChangeComDim.isEmpty()) {
                    head.set("spreadjson", null);
                    head.set("data", null);
                    commembentry.removeAll(needChangeComDim);
                    // The remaining common entries keep their order and are renumbered from 0.
                    commembentry.sort(Comparator.comparing(e -> e.getInt("seq")));
                    int seq = 0;
                    for (DynamicObject c : commembentry) {
                        c.set("seq", seq++);
                    }
                    // New spread entries go after the current highest seq, or after the entry
                    // count when there are none. With seqs 0, 1, 2 the new entries get 3 and 4;
                    // with no entries the first gets 1.
                    int maxSeq = spreadmembentry.size();
                    OptionalInt optionalInt = spreadmembentry.stream().mapToInt(e -> e.getInt("seq")).max();
                    if (optionalInt.isPresent()) {
                        maxSeq = optionalInt.getAsInt();
                    }
                    for (DynamicObject c : needChangeComDim) {
                        DynamicObject dynaObj = spreadmembentry.addNew();
                        dynaObj.set("spreaddimension", DynUtils.getBaseId("rebuildAdjustCommembEntry_commembentry", c, "comdimension"));
                        // Its member is left empty.
                        dynaObj.set("spreadmembid", null);
                        maxSeq++;
                        dynaObj.set("seq", maxSeq);
                    }
                }
            }
        });
    }

    public static void doOperationForeAudit(AdjustOperationContext _ctx, List<DynamicObject> heads, List<DynamicObject> datas,
                                            AdjRecordLog recordLog) {
        // Without save parameters, headers or rows, none of the steps runs.
        if (_ctx.getDataSaveParam() == null || CollectionUtils.isEmpty(heads)
                || CollectionUtils.isEmpty(datas)) {
            return;
        }
        // Each header id starts with one pair of (header, its rows); later steps can drop entries
        // or append linkage pairs to them.
        Map<Long, List<Pair<DynamicObject, List<DynamicObject>>>> adjustMap = new HashMap<>(16);
        Map<Long, List<DynamicObject>> dataMap = datas.stream().collect(Collectors.groupingBy(e ->
                DynUtils.getBaseId(e, "adjust")));
        // A header with no rows gets an empty, growable list.
        heads.forEach(h -> adjustMap.put(h.getLong("id"), new ArrayList<>(Collections.singletonList(Pair.onePair(h,
                dataMap.getOrDefault(h.getLong("id"), new ArrayList<>(16)))))));
        //1、审核前重建联动分录
        rebuildLinkAdjust(_ctx, recordLog, false, adjustMap);
        //2、重新生成汇率折算差
        Pair<Boolean, Set<Long>> error = createRateRiff(_ctx, recordLog, false, adjustMap);
        // When rate-difference creation aborted, reseq and auto-audit are skipped.
        if (error.p1) {
            return;
        }
        // 重新设置顺序
        if (_ctx.getDataSaveParam().isResetGmSeq()) {
            // Rows are reloaded from the database for every header in the map, including linkage
            // heads added earlier, then renumbered per header and saved.
            Set<Long> needResetGmSeqIds = adjustMap.values().stream().flatMap(Collection::stream)
                    .map(e -> e.p1.getLong("id")).collect(Collectors.toSet());
            DynamicObject[] rptAdjustDatas = BusinessDataServiceHelper.load("bcm_rptadjustdata",
                    "id,adjust.id,dseq,groupnum,showseq,entrysource,isdefaultcurrency",
                    new QFilter[]{new QFilter("adjust", "in", needResetGmSeqIds)});
            Arrays.stream(rptAdjustDatas).collect(Collectors.groupingBy(e -> DynUtils.getBaseId(e, "adjust"))).forEach((id, list) -> AdjustConvertUtil.resetSeq(list));
            SaveServiceHelper.save(rptAdjustDatas);
        }

        if (_ctx.getDataSaveParam().isAutoAudit()) {
            //自动审核前校验
            AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> auditExecute = new AdjustValidatorExecute<>(_ctx);
            auditExecute.addValidator(new AdjustCheckArchiveStatusValidator());
            auditExecute.addValidator(new AdjustCheckDataSysToMDDValidator());
            auditExecute.addValidator(new AdjustCheckDataNotNullValidator());
            auditExecute.addValidator(new AdjustCheckDimMemValidator());
            auditExecute.addValidator(new AdjustCheckOlapLockValidator().setCheck(true));
            // Validators receive all headers plus their rows regrouped by header id.
            Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> adjustDataPair = Pair.onePair(adjustMap.values().stream()
                    .flatMap(Collection::stream)
                    .map(e -> e.p1)
                    .collect(Collectors.toList()), adjustMap.values().stream()
                    .flatMap(Collection::stream)
                    .map(e -> e.p2)
                    .flatMap(Collection::stream)
                    .collect(Collectors.groupingBy(e -> DynUtils.getBaseId(e, "adjust"))));
            OperationResult validateResult = auditExecute.excute(adjustDataPair);
            if (validateResult != null && !validateResult.isSuccess()) {
                // A header entry is dropped when any of its pairs, linkage heads included, did not
                // pass validation.
                adjustMap.entrySet().removeIf(e -> e.getValue().stream().anyMatch(pair ->
                        !validateResult.getSuccessPkIds().contains(pair.p1.getLong("id"))));
                // Validation errors are only logged as warnings; the remaining headers still go on
                // to audit.
                validateResult.getAllErrorInfo().forEach(e -> recordLog.addWarningMsg(e.getMessage()));
            }
            Set<Long> needAuditIds = adjustMap.values().stream().flatMap(Collection::stream)
                    .map(e -> e.p1.getLong("id")).collect(Collectors.toSet());
            // Audit data is synced to MDD for the headers that passed, then continue history is
            // written for them.
            AdjustCheckServiceHelper.doSysToMddSameProcess(_ctx.getModelId(), _ctx.getScenarioId(),
                    _ctx.getFyId(), _ctx.getPeriodId(), needAuditIds, true);
            saveContinueHistory(adjustMap.values().stream().flatMap(Collection::stream).map(e -> e.p1).collect(Collectors.toList()));
        }
    }

    /**
     * 重新生成联动分录
     */
    public static Set<Long> rebuildLinkAdjust(AdjustOperationContext _ctx, AdjRecordLog recordLog, Boolean isKeep,
                                              Map<Long, List<Pair<DynamicObject, List<DynamicObject>>>> adjustMap) {
        Set<Long> failAdjustIds = new HashSet<>(16);
        // Model parameter CM017 suppresses automatic relinking of auto-created adjustments unless
        // a rebuild is requested explicitly.
        boolean isCM017 = ConfigServiceHelper.getBoolParam(_ctx.getModelId(), "CM017");
        // Link-type adjustments and adjustments marked COMMONADJUST are never relinked.
        final Map<Long, DynamicObject> ids = adjustMap.values().stream().flatMap(Collection::stream)
                .map(e -> e.p1)
                .filter(e -> ElimRptAdjSourceTypeEnum.LINK.getValue() != e.getInt("sourcetype"))
                .filter(adjustDy -> !AdjustLinkCreateEnum.COMMONADJUST.getStatus().equals(adjustDy.getString("linkcreatetype")))
                .filter(adjustDy -> _ctx.getDataSaveParam().isRebuildLinkMap()
                        || (!isCM017 && AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus().equals(adjustDy.getString("linkcreatetype")))
                )
                .collect(Collectors.toMap(k -> k.getLong("id"), k -> k));
        if (!ids.isEmpty()) {
            // Beans are built for every pair in the map, not only for the selected ids.
            Map<Long, AdjustDataBean<IDynamicObjectModel>> srcBeans = new HashMap<>(adjustMap.size());
            adjustMap.forEach((k, v) -> v.forEach(pair ->
                    srcBeans.put(pair.p1.getLong("id"), AdjustQueryServiceHelper.buildAdjustDataBean(pair.p1, pair.p2))));
            LinkageDataCollector linkageDataCollector = LinkageFunction.create(_ctx.getModelId(), _ctx.getScenarioId(),
                            _ctx.getFyId(), _ctx.getPeriodId())
                    .createLink(srcBeans, EntrySourceEnum.MANUALLINKAGECREATE, _ctx.getDataSaveParam().isKeepMotify())
                    .convertLinkageDataCollector();
            Set<Long> successSrcIds = new HashSet<>(16);
            ids.forEach((k, v) -> {
                // Only adjustments whose linkage came out complete are merged back; the others are
                // dropped from the map unless isKeep is set, and are reported as failures.
                if (linkageDataCollector.createLinkageIsOk(k)) {
                    successSrcIds.add(k);
                } else {
                    if (!isKeep) {
                        adjustMap.remove(k);
                    }
                    failAdjustIds.add(k);
                    recordLog.addWarningMsg(k, ResManager.loadKDString("生成的联动分录有维度成员不完整，请在联动分录界面维护再重新保存或提交。", "AdjustSaveOperation_27", "fi-bcm-business", new Object[]{}));
                }
            });
            Map<Long, DynamicObject> linkHeads = linkageDataCollector.getCreateLinkageHeads().stream()
                    .collect(Collectors.toMap(k -> k.getLong("id"), k -> k));
            Map<Long, Long> sourceId2LinkageIdMap = linkageDataCollector.getSourceId2LinkageIdMap();
            // Rows are loaded for both source and linkage-head ids, because linkage rows can sit
            // on the source itself or on a separate head; id 0 is dropped.
            Set<Long> allIds = new HashSet<>(sourceId2LinkageIdMap.keySet());
            allIds.addAll(sourceId2LinkageIdMap.values());
            allIds.removeIf(id -> id == 0L);
            Map<Long, List<DynamicObject>> linkDatas = Arrays.stream(BusinessDataServiceHelper.load("bcm_rptadjustdata",
                            String.join(",", EntityMetadataCache.getDataEntityType("bcm_rptadjustdata").getAllFields().keySet()),
                            new QFilter[]{new QFilter("adjust", "in", allIds),
                                    new QFilter("entrySource", "in", EntrySourceEnum.getLinkListToString())}, null))
                    .collect(Collectors.groupingBy(e -> DynUtils.getBaseId(e, "adjust")));
            successSrcIds.forEach(srcId -> {
                List<Pair<DynamicObject, List<DynamicObject>>> adjustPairList = adjustMap.get(srcId);
                // Old linkage rows are removed from the in-memory rows before the freshly loaded
                // ones are added, so they are not duplicated.
                adjustPairList.forEach(l -> l.p2.removeIf(p -> EntrySourceEnum.getLinkList().contains(p.getInt("entrysource"))));
                Long linkHeadId = sourceId2LinkageIdMap.getOrDefault(srcId, 0L);
                // No separate head, or a head equal to the source, means the linkage rows belong
                // to the source's own first pair.
                if (linkHeadId == 0L || linkHeadId.equals(srcId)) {
                    List<DynamicObject> linkDataDyns = linkDatas.get(srcId);
                    if (CollectionUtils.isNotEmpty(linkDataDyns) && CollectionUtils.isNotEmpty(adjustPairList)) {
                        adjustPairList.get(0).p2.addAll(linkDataDyns);
                    }
                } else {
                    DynamicObject linkHeadDyn = linkHeads.get(linkHeadId);
                    List<DynamicObject> linkDataDyns = linkDatas.get(linkHeadId);
                    if (linkHeadDyn != null && CollectionUtils.isNotEmpty(linkDataDyns)) {
                        // A separate linkage head is appended as an extra pair under the source's
                        // key, so later steps handle it with the source.
                        adjustPairList.add(Pair.onePair(linkHeadDyn, linkDataDyns));
                    }
                }
            });
        }
        return failAdjustIds;
    }


    public static Pair<Boolean, Set<Long>> createRateRiff(AdjustOperationContext _ctx, AdjRecordLog recordLog, boolean isKeep,
                                                          Map<Long, List<Pair<DynamicObject, List<DynamicObject>>>> adjustMap) {
        // Failures are tracked both by map key (source) and by each pair's own header id, linkage
        // heads included.
        Set<Long> failSrcIds = new HashSet<>(16);
        Set<Long> failAllIds = new HashSet<>(16);
        // When the flag is off nothing is done and (false, empty) is returned.
        if (_ctx.getDataSaveParam().isAutoCreateRiff()) {
            List<String> rateDiffType = new ArrayList<>(Arrays.asList(AdjustEntryRowTypeEnum.CURR_DIFF.getValue() + "",
                    AdjustEntryRowTypeEnum.RATE_DIFF.getValue() + ""));
            Set<Long> adjustIds = adjustMap.values().stream().flatMap(Collection::stream)
                    .map(e -> e.p1.getLong("id")).collect(Collectors.toSet());
            // Existing currency- and rate-difference rows are deleted in the database first, so
            // the regenerated rows do not duplicate them.
            DeleteServiceHelper.delete("bcm_rptadjustdata", new QFilter[]{new QFilter("adjust", "in", adjustIds),
                    new QFilter("entryrowtype", "in", rateDiffType)});
            try {
                List<DynamicObject> needSaveRateDiff = new ArrayList<>(16);
                AdjustRateDiffCreateService rateDiff = new AdjustRateDiffCreateService(_ctx.getModelId(), _ctx.getScenarioId(),
                        _ctx.getFyId(), _ctx.getPeriodId());
                adjustMap.forEach((id, list) -> list.forEach(pair -> {
                    try {
                        // The service returns the pair's full new row list; only the difference
                        // rows are saved, and the pair's rows are replaced by the whole list.
                        List<DynamicObject> riffs = rateDiff.createRateDiffSingleElim(pair.p2,
                                pair.p1.getBoolean("multiplecurrency"), pair.p1);
                        needSaveRateDiff.addAll(riffs.stream().filter(e -> rateDiffType.contains(e.getString("entryrowtype")))
                                .collect(Collectors.toList()));
                        pair.p2.clear();
                        pair.p2.addAll(riffs);
                    } catch (CvtExchangeException e) {
                        failSrcIds.add(id);
                        failAllIds.add(pair.p1.getLong("id"));
                        recordLog.addErrorMsg(pair.p1.getLong("id"), e.toString().substring(CvtExchangeException.class.getName().length() + 1));
                    } catch (Exception e) {
                        failSrcIds.add(id);
                        failAllIds.add(pair.p1.getLong("id"));
                        recordLog.addErrorMsg(pair.p1.getLong("id"), String.format(ResManager.loadKDString("生成汇率折算差失败，失败原因：%s", "AdjustSaveOperation_23", "fi-bcm-business", new Object[]{}), ThrowableHelper.toString(e)));
                    }
                }));
                if (!needSaveRateDiff.isEmpty()) {
                    // Rows are saved in two separate calls, split by whether "merge" holds an
                    // object.
                    Map<Boolean, List<DynamicObject>> rateDiffGroup = needSaveRateDiff.stream().collect(Collectors.groupingBy(srcEntry -> srcEntry.get("merge") instanceof DynamicObject));
                    rateDiffGroup.values().forEach(datas -> {
                        if (!datas.isEmpty()) {
                            SaveServiceHelper.save(datas.toArray(new DynamicObject[0]));
                        }
                    });
                }
            } catch (KDBizException e) {
                recordLog.addWarningMsg(ResManager.loadKDString("变动类型维度缺少开启用于生成汇率折算差的成员。", "AdjustSaveOperation_26", "fi-bcm-business", new Object[]{}));
                logger.info(e.getMessage());
                return Pair.onePair(true, failAllIds);
            }
            // Unless isKeep is set, sources that had any failing pair are removed from the map.
            if (!isKeep) {
                adjustMap.entrySet().removeIf(e -> failSrcIds.contains(e.getKey()));
            }
        }
        // A false first value means creation was not aborted; failed header ids are reported in
        // the second.
        return Pair.onePair(false, failAllIds);
    }
}
