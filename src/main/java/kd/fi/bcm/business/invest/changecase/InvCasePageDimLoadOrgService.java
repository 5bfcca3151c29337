/*
 * Builds investment change-case page-dimension records (bcm_invcasepagedim) for one model, view,
 * scenario and fiscal year, from the business-change records of entity members. The constructor
 * checks the four ids and the scenario permission. doHandleLoadOrg first calls prepareData, which
 * resolves the leaf periods bound to the scenario, builds one OrgBizTypeArrayModel per period
 * while the applicable cases are queried, and then fills every model with change records. It then
 * analyses each period on the thread pool, adding candidates to the shared concurrent set
 * newPageDims. Last, inside a per-year lock, it drops candidates already in the database, without
 * target write permission or repeated in this run, saves the rest and returns the sorted log lines
 * with the saved records.
 */
package kd.fi.bcm.business.invest.changecase;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.extension.ConcurrentHashSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.IRunner;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.helper.InvLockHelper;
import kd.fi.bcm.business.invest.invstructuretable.model.InvStructureContext;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.invest.InvCaseChangeTypeEnum;
import kd.fi.bcm.common.enums.invest.InvCaseHandleRunStatusEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.papertemplate.PaperTemplateScenarioSettingConstant;
import kd.fi.bcm.common.util.KDAssert;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.lang.StringUtils;

/**
 * 方案页面维自动获取组织服务
 */
public class InvCasePageDimLoadOrgService {
    private final long modelId;
    private final long cslSchemeId;
    private final long scenarioId;
    private final long yearId;
    /**
     * Built with period 0 and used only for its model, scenario, fiscal-year ids and model number;
     * per-period work passes the period id on its own.
     */
    private InvStructureContext ctx;
    private final PermissionService permissionService;
    /**
     * Only period ids from the caller's range that are bound to the scenario and are leaf members;
     * filled once by prepareData and then read by the tasks.
     */
    private final List<Long> periodIds = new ArrayList<>(16);
    /**
     * 情景绑定的期间
     */
    private final Map<Long, Date[]> scenePeriodIdMap = new HashMap<>();
    /**
     * Period id to its organisation model; concurrent because one thread-pool runner per period
     * writes into it at the same time.
     */
    private final Map<Long, OrgBizTypeArrayModel> orgBizTypeArrayModelMap = new ConcurrentHashMap<>(12);
    /**
     * 待新增的方案页面维
     */
    private final Set<DynamicObject> newPageDims = new ConcurrentHashSet<>(16);
    /**
     * 与选择的期间和情景相关的变动方案
     */
    private List<DynamicObject> cases = new CopyOnWriteArrayList<>();
    /**
     * 从数据库查出的已有的方案页面维唯一键
     */
    private Set<String> uniqueKeyInDB = new ConcurrentHashSet<>();

    /**
     * Indexes of every change type except DEALPARENT and NEWPARENT; those two are handled through
     * same-control organisation pairs rather than through change records, so they are kept out of
     * the record query.
     */
    private static final Set<String> CHANGE_TYPES = Arrays.stream(InvCaseChangeTypeEnum.values())
            .filter(invCaseChangeType -> invCaseChangeType != InvCaseChangeTypeEnum.DEALPARENT
                    && invCaseChangeType != InvCaseChangeTypeEnum.NEWPARENT)
            .map(InvCaseChangeTypeEnum::getIndex).collect(Collectors.toSet());

    /**
     * All failed checks are collected first and thrown together as one exception with one message
     * per line, so model 0 and year 0 produce a two-line error.
     */
    public InvCasePageDimLoadOrgService(long modelId, long cslSchemeId, long scenarioId, long yearId) {
        this.modelId = modelId;
        this.cslSchemeId = cslSchemeId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        List<String> checkRs = new ArrayList<>(4);
        if (this.modelId == 0) {
            checkRs.add(ResManager.loadKDString("“体系”不能为空。", "InvCasePageDimLoadOrgService_1", "fi-bcm-business"));
        }
        if (this.cslSchemeId == 0) {
            checkRs.add(ResManager.loadKDString("“视图”不能为空。", "InvCasePageDimLoadOrgService_2", "fi-bcm-business"));
        }
        if (this.yearId == 0) {
            checkRs.add(ResManager.loadKDString("“财年”不能为空。", "InvCasePageDimLoadOrgService_3", "fi-bcm-business"));
        }
        // Fetched before the scenario check because that check needs it, and kept for the entity
        // write-permission filter later.
        permissionService = PermissionServiceImpl.getInstance(modelId);
        if (this.scenarioId == 0) {
            checkRs.add(ResManager.loadKDString("“情景”不能为空。", "InvCasePageDimLoadOrgService_4", "fi-bcm-business"));
        } else {
            // The scenario permission is only checked for a non-zero scenario id, since a zero id
            // is already reported as empty.
            Long dimensionId = MemberReader.getDimensionIdByNum(modelId, "Scenario");
            if (permissionService.hasNoPerm(dimensionId, scenarioId)) {
                checkRs.add(ResManager.loadKDString("当前“情景”无权。", "InvCasePageDimLoadOrgService_5", "fi-bcm-business"));
            }
        }
        this.ctx = new InvStructureContext(modelId, scenarioId, yearId, 0l);
        KDAssert.assertTrue(checkRs.isEmpty(), () -> new KDBizException(String.join("\n", checkRs)));
    }

    /**
     * 执行获取方案页面维逻辑
     *
     * @param periodStr       期间范围
     * @param entityNumberSet 要参与分析的实体编码范围
     * @param selectedCaseIds 选定的方案ID范围
     * @param isAllCase       获取范围
     * @param noPermCase      当前用户/角色没有权限看到的方案列表
     * @return 获取日志及新增的方案页面维
     */
    public ResultBox doHandleLoadOrg(String periodStr, Set<String> entityNumberSet, Set<Long> selectedCaseIds,
                                     String isAllCase, List<Long> noPermCase) {
        // prepareData throws when no period, no bound scenario period or no selected case is
        // available, so the steps below start with periods and a case list.
        prepareData(periodStr, entityNumberSet, selectedCaseIds, isAllCase);
        if (periodIds.isEmpty()) {
            return ResultBox.of();
        }
        // 收集日志
        Collection<String> logs = new ConcurrentLinkedQueue<>();
        // 不具有权限的方案去除，并记录提示信息
        cases.removeIf(dy -> {
            // noPermCase must not be null; each case whose id is in it is dropped and gets a
            // no-permission log line.
            boolean thisCaseNodePerm = noPermCase.contains(dy.getLong("id"));
            if (thisCaseNodePerm) {
                logs.add(logCaseNoPerm(dy));
            }
            return thisCaseNodePerm;
        });
        // Also triggered when prepareData found no entity root for the view, because it returns
        // early and the cases are then never loaded.
        KDAssert.assertFalse(cases.isEmpty(), () -> new KDBizException(ResManager.loadKDString(
                "无可用方案，请确认方案适用当前情景、已分配到当前视图、当前用户有权。",
                "InvCasePageDimLoadOrgService_9", "fi-bcm-business")));
        // Case id to case number for the log messages; on a repeated id the first number is kept.
        Map<Long, String> caseId2Number = cases.stream().collect(Collectors.
                toMap(sy -> sy.getLong("id"), dy -> dy.getString("number"), (v1, v2) -> v1));
        // 多线程循环期间
        List<IRunner> task = new LinkedList<>();
        // prepareData keeps only leaf periods already; each leaf period gets one task that reads
        // its model from the map, and a null model is skipped inside the task.
        for (Long periodId : periodIds) {
            IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelId, periodId);
            if (periodNode.isLeaf()) {
                task.add((IRunner) () -> analyzeEachPeriod(periodId, orgBizTypeArrayModelMap.get(periodId)));
            }
        }
        // The code after this reads newPageDims straight away, so it relies on this call finishing
        // every period task first.
        ThreadPoolService.runInWaiting4AdjustChildTaskThread(task.toArray(new IRunner[0]));
        // 预筛选有权限的组织

        List<Long> targetIds =
                newPageDims.stream().map(dy -> dy.getLong("tarparentorg")).collect(Collectors.toList());
        Long dimensionId = MemberReader.getDimensionIdByNum(modelId, "Entity");
        // The result is used below as the set of target parent organisations the current user may
        // write to; candidates whose parent is missing from it are rejected.
        Set<Long> writePermTarget = permissionService.matchWritePermMembers(dimensionId,
                "bcm_entitymembertree", targetIds);
        // 比较数据库中已生成的页面维，不重复生成
        Optional<String> rs = InvLockHelper.newAddOrRemoveCasePageDimTryLock(this.yearId, 2000L, () -> {
            // The database read, the filtering and the save all run inside the year lock, so a
            // parallel run for the same year cannot read the keys before this one has saved; a
            // message returned by the lock helper is added to the logs afterwards.
            queryUniqueKeyInDB();
            // 待新增的唯一键

            Set<String> uniqueKeyNew = new HashSet<>(16);
            // Checks in order: a key already in the database is logged and dropped, then a target
            // parent without write permission is logged and dropped, and then a key repeated
            // within this run is dropped silently, keeping the first record with that key.
            newPageDims.removeIf(dy -> {
                long tarParentId = dy.getLong("tarparentorg");
                String key = buildUniqueKey(dy);
                boolean isLoaded = uniqueKeyInDB.contains(key);
                if (isLoaded) {
                    logs.add(logLoaded(caseId2Number, dy));
                    return true;
                }
                boolean noPerm = !writePermTarget.contains(tarParentId);
                if (noPerm) {
                    logs.add(logTarParentNoPerm(caseId2Number, dy, tarParentId));
                    return true;
                }
                return !uniqueKeyNew.add(key);
            });
            // Built after the filtering, so only records that are about to be saved are reported
            // as successful.
            logs.addAll(logSuccess(caseId2Number));
            SaveServiceHelper.save(newPageDims.toArray(new DynamicObject[0]));
        });
        rs.ifPresent(logs::add);
        ResultBox resultBox = ResultBox.of();
        // The TreeSet removes repeated log lines and sorts them alphabetically before they are
        // joined with CRLF.
        resultBox.add(String.join("\r\n", new TreeSet<>(logs)));
        // The data is the filtered set, so the caller receives exactly the records passed to the
        // save.
        resultBox.setData(newPageDims);
        return resultBox;
    }

    /**
     * 准备数据
     *
     * @param periodStr       期间范围
     * @param entityNumberSet 要参与分析的实体编码范围
     * @param selectedCaseIds 选定的方案ID范围
     * @param isAllCase       获取范围
     */
    private void prepareData(String periodStr, Set<String> entityNumberSet, Set<Long> selectedCaseIds,
                             String isAllCase) {
        // When the scope is anything other than all cases, at least one selected id must pass
        // LongUtil.isvalidLong; an empty or null set throws.
        KDAssert.assertFalse(!CaseScopeEnum.ALL_CASE.getCode().equals(isAllCase)
                        && (selectedCaseIds == null || selectedCaseIds.isEmpty()
                        || selectedCaseIds.stream().noneMatch(LongUtil::isvalidLong)),
                () -> new KDBizException(
                ResManager.loadKDString("指定方案获取时，请选择方案。",
                        "InvCasePageDimLoadOrgService_6", "fi-bcm-business")));
        // Loads every period bound to the scenario and works out its start and end dates in this
        // fiscal year once, for the later date comparisons.
        QueryServiceHelper.query("bcm_scenemembertree", "sceneperiod.fbasedataid_id",
                new QFilter[]{new QFilter("id", "=", scenarioId)}).forEach(dy -> {
            long periodId = dy.getLong("sceneperiod.fbasedataid_id");
            scenePeriodIdMap.put(periodId, PeriodUtils.calcStartAndEndDate(ctx.getModelId(), ctx.getFyId(), periodId));
        });
        KDAssert.assertFalse(scenePeriodIdMap.isEmpty(), () -> new KDBizException(
                ResManager.loadKDString("当前“情景”无可用期间。",
                        "InvCasePageDimLoadOrgService_8", "fi-bcm-business")));
        // periodStr is a Base64-serialized DimensionScope; of its resolved ids, only those bound
        // to the scenario and being leaf periods are kept.
        for (Long periodId : ((DimensionScope) SerializationUtils.deSerializeFromBase64(periodStr)).getResolveScopeIds()) {
            if (scenePeriodIdMap.containsKey(periodId)
                    && BcmThreadCache.findNodeById(ctx.getModelNum(), "Period", periodId).isLeaf()) {
                periodIds.add(periodId);
            }
        }
        KDAssert.assertFalse(periodIds.isEmpty(), () -> new KDBizException(
                ResManager.loadKDString("所选期间解析明细为空，请重新选择。",
                        "InvCasePageDimLoadOrgService_7", "fi-bcm-business")));
        // 查找出视图下的所有组织

        Optional<IDNumberTreeNode> rootNodeOp = BcmThreadCache.findMemberByNum(ctx.getModelNum(), "Entity", "Entity")
                .getChildren().stream()
                .filter(child -> cslSchemeId == ((Long) child.getProperty("cslscheme.id"))).findFirst();
        // With no entity child bound to this view there are no models and the case list stays
        // empty, so doHandleLoadOrg then throws its no-usable-case error.
        if (!rootNodeOp.isPresent()) {
            return;
        }
        // One model-building runner per period, each given all descendant ids of the view's entity
        // root; the case query is added as one more runner and all of them run together.
        List<IRunner> taskList = periodIds.stream()
                .map(periodId -> buildOrgBizTypeArrayModel(periodId, rootNodeOp.get().getAllChildrenIds()))
                .collect(Collectors.toList());
        // 向数据库请求数据

        taskList.add((IRunner) () -> filterRelevantCaseFromDB(filter -> {
            // With the selected scope the case query is narrowed to the chosen ids; with all cases
            // no id filter is added.
            if (!CaseScopeEnum.ALL_CASE.getCode().equals(isAllCase)) {
                filter.and("id", "in", selectedCaseIds);
            }
        }));
        ThreadPoolService.runInWaiting4AdjustChildTaskThread(taskList.toArray(new IRunner[0]));
        // Must run after the runners above, because it feeds change records into every model
        // already in orgBizTypeArrayModelMap.
        prepareOrgBizTypeList(entityNumberSet);
    }

    /**
     * 构建组织业务类型数组模型
     *
     * @param periodId         期间ID
     * @param allChildrenIds   总的实体子成员
     * @return 构建执行体
     */
    private IRunner buildOrgBizTypeArrayModel(Long periodId, Set<Long> allChildrenIds) {
        // Returns a deferred runner rather than doing the work, so prepareData can run all periods
        // and the case query on the thread pool together.
        return () -> {
            OrgBizTypeArrayModel orgBizTypeArrayModel = new OrgBizTypeArrayModel(ctx, periodId);
            FilterOrgStructParam param = new FilterOrgStructParam(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(),
                    periodId);
            // The model keeps only the organisations that filterEffectiveOrgByMergeStruct reports
            // as effective in the merge structure for this period.
            orgBizTypeArrayModel.setEfftiveOrgSet(
                    EntityVersioningUtil.filterEffectiveOrgByMergeStruct(param, allChildrenIds).keySet());
            orgBizTypeArrayModelMap.put(periodId, orgBizTypeArrayModel);
        };
    }

    /**
     * 当前用户没有操作指定方案的权限
     */
    private String logCaseNoPerm(DynamicObject dy) {
        // Builds the localized no-permission message for one case from its number.
        String number = dy.getString("number");
        return String.format(ResManager.loadKDString(
                "方案%1$s，无数据权限。",
                "InvCasePageDimLoadOrgService_11", "fi-bcm-business"), number);
    }

    /**
     * 页面维存在，不重新获取
     */
    private String logLoaded(Map<Long, String> caseId2Number, DynamicObject dy) {
        // The message names the case number, the source period and organisation, the target period
        // and the target parent organisation, all looked up from their ids.
        long srcOrgId = dy.getLong("org");
        IDNumberTreeNode srcOrgNode = MemberReader.findEntityMemberById(this.modelId, srcOrgId);
        long tarPOrgId = dy.getLong("tarparentorg");
        IDNumberTreeNode tarOrgNode = MemberReader.findEntityMemberById(this.modelId, tarPOrgId);
        long caseId = dy.getLong("case");
        long periodId = dy.getLong("period");
        IDNumberTreeNode srcPeriod = MemberReader.findPeriodMemberById(modelId, periodId);
        long tarPeriodId = dy.getLong("tarperiod");
        IDNumberTreeNode tarPeriod = MemberReader.findPeriodMemberById(modelId, tarPeriodId);
        return String.format(ResManager.loadKDString(
                "方案%1$s，%2$s月%3$s->%4$s月%5$s存在记录，不重新获取。",
                "InvCasePageDimLoadOrgService_14", "fi-bcm-business"), caseId2Number.get(caseId), srcPeriod.getNumber(),
                srcOrgNode.getNumber(), tarPeriod.getNumber(), tarOrgNode.getNumber());
    }

    /**
     * 目标父级成员无权限不允许获取
     */
    private String logTarParentNoPerm(Map<Long, String> caseId2Number, DynamicObject dy, long tarParentId) {
        // Reports the target parent by its number, looked up from the id that failed the
        // write-permission check.
        long caseId = dy.getLong("case");
        IDNumberTreeNode tarParentNode = MemberReader.findEntityMemberById(this.modelId, tarParentId);
        return String.format(ResManager.loadKDString(
                "方案%1$s，目标父级组织%2$s无写入权限。",
                "InvCasePageDimLoadOrgService_15", "fi-bcm-business"), caseId2Number.get(caseId),
                tarParentNode.getNumber());
    }

    /**
     * 获取成功的日志输出
     */
    private Set<String> logSuccess(Map<Long, String> caseId2Number) {
        // Collected into a set, so five records of one case in one source period produce a single
        // success line.
        return newPageDims.stream().map(dy -> {
            long caseId = dy.getLong("case");
            long periodId = dy.getLong("period");
            IDNumberTreeNode srcPeriod = MemberReader.findPeriodMemberById(modelId, periodId);
            return String.format(ResManager.loadKDString(
                    "方案%1$s，%2$s月变动组织获取成功。",
                    "InvCasePageDimLoadOrgService_16", "fi-bcm-business"), caseId2Number.get(caseId),
                    srcPeriod.getNumber());
        }).collect(Collectors.toSet());
    }

    /**
     * Target periods are every scenario period whose date range compareCompare marks as greater
     * than this period's range, plus this period itself; one record is produced per target period
     * for each accepted source and target pair.
     */
    private void analyzeEachPeriod(Long periodId, OrgBizTypeArrayModel orgBizTypeArrayModel) {
        if (null == orgBizTypeArrayModel) {
            return;
        }
        Date[] periodDates = PeriodUtils.calcStartAndEndDate(ctx.getModelId(), ctx.getFyId(), periodId);
        List<Long> tarPeriods = scenePeriodIdMap.entrySet().stream()
                .filter(p -> InvDynamicStockRatioHelper.comparePeriod(p.getValue(), periodDates) > 0)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        // Added last so every accepted pair also gets a record for its own period, even when no
        // later scenario period exists.
        tarPeriods.add(periodId);
        // Inverts the model's organisation-to-business-type pairs into business type to
        // organisations, so each ordinary case can take its organisations by change type index.
        HashMultimap<String, Long> changeTypeNumber2Org = HashMultimap.create();
        orgBizTypeArrayModel.forEachBizType((orgId, bizType) -> {
            changeTypeNumber2Org.put(bizType, orgId);
        });
        List<InvCaseChangeTypeEnum> parentControl = Lists.newArrayList(InvCaseChangeTypeEnum.DEALPARENT,
                InvCaseChangeTypeEnum.NEWPARENT);
        // Cleared for each case, so one pair is produced once per case in this period but may
        // appear again under another case.
        Set<String> deduplication = new HashSet<>(16);
        for (DynamicObject caseObject : cases) {
            deduplication.clear();
            long caseId = caseObject.getLong("id");
            // 为1时源期间取目标期间
            String chargeAgainst = caseObject.getString("chargeagainst");
            // chargeagainst equal to "1" makes each record's source period equal to its target
            // period; otherwise the source period is the period being analysed, or the disposal
            // period for DEALPARENT.
            InvCaseChangeTypeEnum changeTypeEnum =
                    InvCaseChangeTypeEnum.getByChangeType(caseObject.getString("changetype"));
            // 父级控制类变动方案
            if (parentControl.contains(changeTypeEnum)) {
                // 获取视图范围内有相同控制的两个组织
                orgBizTypeArrayModel.forEachSameControlPair(this.cslSchemeId, (disposalId, newlyAddId) -> {
                    // A pair is skipped when either organisation is not in the cached entity tree.
                    IDNumberTreeNode disposalNode = BcmThreadCache.findNodeById(ctx.getModelNum(), "Entity", disposalId);
                    IDNumberTreeNode newlyAddNode = BcmThreadCache.findNodeById(ctx.getModelNum(), "Entity", newlyAddId);
                    if (disposalNode == IDNumberTreeNode.NotFoundTreeNode
                            || newlyAddNode == IDNumberTreeNode.NotFoundTreeNode) {
                        return;
                    }
                    // For DEALPARENT the source is the disposed organisation, and the target is
                    // the branch on its path just below the ancestor it shares with the newly
                    // added one.
                    if (changeTypeEnum == InvCaseChangeTypeEnum.DEALPARENT) {
                        IDNumberTreeNode srcNode = disposalNode;
                        // 目标组织为被处置单位和新增单位的同级公共组织
                        String commonParentLongNum = pathCommonParentLongNumber(disposalNode.getLongNumber(),
                                newlyAddNode.getLongNumber());
                        // When the computed long number does not resolve to a member, the test
                        // below skips this pair.
                        IDNumberTreeNode tarNode = MemberReader.findMemberByLongNumber(ctx.getModelNum(),
                                DimTypesEnum.ENTITY.getNumber(), commonParentLongNum);
                        // 被处置单位的某一处置日期，根据这个日期生成方案页面维组织
                        Date disposalDate = orgBizTypeArrayModel.getNoCurPeriodMap().get(disposalId);
                        // Source periods: only the analysed period when the model has no
                        // off-period disposal date for this organisation; otherwise every scenario
                        // period whose range contains that date.
                        Set<Long> srcPeriodIds = new HashSet<>(16);
                        if (disposalDate == null) {
                            srcPeriodIds.add(periodId);
                        } else {
                            // 从异期处置日期寻找到包含该日期的所有处置期间
                            scenePeriodIdMap.entrySet().stream()
                                    .filter(p -> InvDynamicStockRatioHelper.isCurPeriod(p.getValue(), disposalDate))
                                    .forEach(p -> srcPeriodIds.add(p.getKey()));
                        }
                        // The key joins the source period id, the source number and the target
                        // number, so the same pair coming from two disposal periods is kept
                        // separately.
                        for (Long srcPeriodId : srcPeriodIds) {
                            if (tarNode != IDNumberTreeNode.NotFoundTreeNode && deduplication.add(
                                    srcPeriodId + srcNode.getNumber().concat("_").concat(tarNode.getNumber()))) {
                                for (Long tarPeriod : tarPeriods) {
                                    newPageDims.add(createNewPageDim(caseId, "1".equals(chargeAgainst) ?
                                            tarPeriod : srcPeriodId, srcNode, tarPeriod, tarNode));
                                }
                            }
                        }
                    } else {
                        // For NEWPARENT the roles swap: the newly added organisation is the
                        // source, the common-parent branch is found on its path, and the source
                        // period is always the analysed period.
                        IDNumberTreeNode srcNode = newlyAddNode;
                        // 目标组织为被处置单位和新增单位的同级公共组织
                        String commonParentLongNum = pathCommonParentLongNumber(newlyAddNode.getLongNumber(),
                                disposalNode.getLongNumber());
                        IDNumberTreeNode tarNode = MemberReader.findMemberByLongNumber(ctx.getModelNum(),
                                DimTypesEnum.ENTITY.getNumber(), commonParentLongNum);
                        if (tarNode != IDNumberTreeNode.NotFoundTreeNode && deduplication.add(
                                periodId + srcNode.getNumber().concat("_").concat(tarNode.getNumber()))) {
                            for (Long tarPeriod : tarPeriods) {
                                newPageDims.add(createNewPageDim(caseId, "1".equals(chargeAgainst) ?
                                        tarPeriod : periodId, srcNode, tarPeriod, tarNode));
                            }
                        }
                    }
                    // Returns from the pair callback only; the next pair is then processed.
                    return;
                });
                // Parent-control cases never go through the ordinary change-record path below.
                continue;
            }
            // 普通变动方案
            for (Long dealOrg : changeTypeNumber2Org.get(changeTypeEnum.getIndex())) {
                // Only organisations effective in this period's merge structure are used; for
                // ordinary cases the source and target are the same node, so the target parent is
                // the organisation's own parent.
                if (orgBizTypeArrayModel.isEfftiveOrg(dealOrg)) {
                    IDNumberTreeNode srcNode = BcmThreadCache.findNodeById(ctx.getModelNum(), "Entity", dealOrg);
                    // Deduplicated by the node's parent-son number, so the same member under one
                    // parent is emitted once per case.
                    if (srcNode != IDNumberTreeNode.NotFoundTreeNode && deduplication.add(srcNode.getParent_SonNumber())) {
                        for (Long tarPeriod : tarPeriods) {
                            newPageDims.add(createNewPageDim(caseId, "1".equals(chargeAgainst) ?
                                    tarPeriod : periodId, srcNode, tarPeriod, srcNode));
                        }
                    }
                }
            }
        }
    }

    /**
     * 查找两个组织的同级公共组织长编码
     *
     * @param longNumberTarget 组织1
     * @param longNumberShare  组织2
     * @return 同级公共组织长编码
     */
    private String pathCommonParentLongNumber(String longNumberTarget, String longNumberShare) {
        // Long numbers are member numbers joined by "!", root first.
        String[] orgTargetString = longNumberTarget.split("!");
        String[] orgShareString = longNumberShare.split("!");
        List<String> orgTargetList = Arrays.asList(orgTargetString);
        List<String> orgShareList = Arrays.asList(orgShareString);
        // Both loops start at the second-to-last segment, so the organisations themselves are
        // never matched; the first match found walks up from the first path's parent, giving the
        // deepest shared ancestor on that path.
        for (int i = orgTargetList.size() - 2; i >= 0; i--) {
            for (int j = orgShareList.size() - 2; j >= 0; j--) {
                if (orgTargetList.get(i).equals(orgShareList.get(j))) {
                    StringJoiner pathLongNumber = new StringJoiner("!");
                    // Returns the first path cut one segment below the shared ancestor: for
                    // "E!A!B!X" and "E!A!C!Y" the match is "A" and the result is "E!A!B"; for
                    // "E!A!X" and "E!A!Y" it is "E!A!X" itself.
                    for (int k = 0; k < i + 2; k++) {
                        pathLongNumber.add(orgTargetList.get(k));
                    }
                    // Paths with no shared segment, or with a single segment, fall through to the
                    // exception below.
                    return pathLongNumber.toString();
                }
            }
        }
        // 异常数据抛出，无公共父级
        throw new KDBizException(String.format(
                ResManager.loadKDString("%1$s和%2$s无共同父级。",
                        "InvCasePageDimLoadOrgService_17", "fi-bcm-business"), longNumberTarget, longNumberShare));
    }

    /**
     * 从数据库中查询出与当前情景相关的并且状态合法的变动方案
     *
     * @param moreQFilter 额外方案过滤条件
     */
    private void filterRelevantCaseFromDB(Consumer<QFilter> moreQFilter) {
        // An unknown scenario leaves an empty case list, which makes doHandleLoadOrg throw its
        // no-usable-case error.
        IDNumberTreeNode scenarioMemberNode = MemberReader.findScenaMemberById(this.modelId, this.scenarioId);
        if (scenarioMemberNode == IDNumberTreeNode.NotFoundTreeNode) {
            cases = new LinkedList<>();
            return;
        }
        Long currentSce = scenarioMemberNode.getId();
        // Ancestors of the scenario, nearest first, used to match cases set up on a parent
        // scenario.
        List<Long> parentIds = new ArrayList<>(4);
        findAllParent(scenarioMemberNode, parent -> {
            parentIds.add(parent.getId());
        });
        List<Long> caseSuitable = new ArrayList<>(16);
        List<Long> caseIsExcept = new ArrayList<>(16);
        // A case matches when a scenario entry names the current scenario directly, or names an
        // ancestor with the RangeEnum.VALUE_90 scope.
        QFilter currentSceSetting = new QFilter("scenarios.scenariomeb", "in", currentSce);
        QFilter parentSceSetting = new QFilter("scenarios.scenariomeb", "in", parentIds).and(
                "scenarios.scenarioscope", "=", String.valueOf(RangeEnum.VALUE_90.getValue()));
        QFilter filter = new QFilter("model", "=", modelId);
        // The caller's extra condition, the selected ids, is added to the model filter before the
        // view, status and scenario conditions.
        moreQFilter.accept(filter);
        filter.and("distributeentry.cslscheme", "=", cslSchemeId);
        filter.and("status", "=", "1");
        filter.and(currentSceSetting.or(parentSceSetting));
        String selectFields = "id,number,changetype,chargeagainst,scenarios.isexcept";
        DynamicObjectCollection query =
                QueryServiceHelper.query("bcm_invchangecaseentity", selectFields, filter.toArray());
        Map<Long, DynamicObject> caseSuitableMap = new HashMap<>(16);
        // The query returns one row per matching scenario entry, so one case can appear several
        // times with different except flags.
        for (DynamicObject dy : query) {
            String isExcept = dy.getString("scenarios.isexcept");
            long id = dy.getLong("id");
            if (PaperTemplateScenarioSettingConstant.ExceptEnum.APPLICABLE.getCode().equals(isExcept)) {
                caseSuitable.add(id);
                caseSuitableMap.put(id, dy);
            } else {
                caseIsExcept.add(id);
            }
        }
        // A case flagged as not applicable in any matching row is dropped even if another row
        // marks it applicable, for example applicable through a parent scenario but excepted for
        // the current one.
        caseSuitable.removeAll(caseIsExcept);
        // Appends to the existing list rather than replacing it, keeping one row per case id from
        // the map.
        this.cases.addAll(caseSuitableMap.entrySet().stream()
                .filter(entry -> caseSuitable.contains(entry.getKey()))
                .map(Map.Entry::getValue)
                .collect(Collectors.toList()));
    }

    /**
     * 向上查找所有的父级节点
     *
     * @param scenarioMemberNode 情景节点
     * @param func               对向上查找前一个父级节点执行的函数
     */
    private void findAllParent(IDNumberTreeNode scenarioMemberNode, Consumer<IDNumberTreeNode> func) {
        // Recursion stops at a null parent, the not-found node or an id of 0, so the visitor sees
        // real ancestors only, nearest first.
        IDNumberTreeNode parent = scenarioMemberNode.getParent();
        if (parent == null || parent == IDNumberTreeNode.NotFoundTreeNode || parent.getId() == 0) {
            return;
        }
        func.accept(parent);
        findAllParent(parent, func);
    }

    private void prepareOrgBizTypeList(Set<String> entityNumberSet) {
        // 按照期间的月、日排序
        Comparator<IDNumberTreeNode> expmonthComparator = Comparator
                .comparingInt(p -> Integer.parseInt(p.getProperty("expmonth").toString()));
        // Periods are sorted by the integer values of their expmonth and then expday properties;
        // the last one gives the latest end date of the selected range.
        Comparator<IDNumberTreeNode> expdayComparator = Comparator
                .comparingInt(p -> Integer.parseInt(p.getProperty("expday").toString()));
        // periodIds is not empty here, because prepareData asserted it before calling.
        List<IDNumberTreeNode> periodSortedList =
                periodIds.stream().map(periodId -> MemberReader.findPeriodMemberById(ctx.getModelNum(), periodId))
                        .sorted(expmonthComparator.thenComparing(expdayComparator))
                        .collect(Collectors.toList());
        Date[] periodScope = PeriodUtils.calcStartAndEndDate(ctx.getModelId(), ctx.getFyId(),
                periodSortedList.get(periodSortedList.size() - 1).getId());
        // Without an end date the models keep only their effective organisations and get no change
        // records.
        if (periodScope.length < 2) {
            return;
        }
        // 过滤得到的期间范围以及体系

        QFBuilder qb = new QFBuilder("model", "=", ctx.getModelId());
        // Restricts the entity records to this view, excludes exchange-rate members and excludes
        // status "A".
        qb.and("cslscheme", "=", cslSchemeId);
        qb.and("isexchangerate", "=", false);
        qb.and("status", "!=", "A");
        // The entity-number filter is applied only when at least one number is not blank; blank
        // entries are still passed in the in-list then.
        if (entityNumberSet != null && !entityNumberSet.isEmpty()
                && entityNumberSet.stream().anyMatch(entityNumber -> !StringUtils.isBlank(entityNumber))) {
            qb.and("number", "in", entityNumberSet);
        }
        // Only records whose change type falls in the scope resolved from CHANGE_TYPES are read,
        // so parent-control types are left out.
        qb.and("bizchangerds.changetype", "in",
                InvDynamicStockRatioHelper.resolveBizTypeScope(ctx.getModelId(), CHANGE_TYPES));
        // Records taking effect after the end of the latest selected period are excluded.
        qb.add("bizchangerds.bizeffdate", "<=", periodScope[1]);
        Set<String> bizSelectFieldSet = InvDynamicStockRatioHelper.getChangeTypeBizSelectField();
        // Adds the resolved change-type field under the alias relatedChangetype, used as the
        // second sort key.
        bizSelectFieldSet.add(InvDynamicStockRatioHelper.getBizTypeScopeFieldStr(ctx.getModelId(),
                "bizchangerds.changetype", "relatedChangetype"));
        // 准备数据，按照生效日期倒序排列
        try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_entitymembertree",
                        String.join(",", bizSelectFieldSet),
                        qb.toArray(), null)
                .orderBy(new String[]{"bizeffdate desc", "relatedChangetype asc"})) {
            // 为所有期间的模型组装数据
            ds.forEachRemaining(bizType -> {
                // Each record, in descending effective-date order, is fed to every period's model;
                // each model is given the organisation id, change type and effective date.
                for (OrgBizTypeArrayModel model : orgBizTypeArrayModelMap.values()) {
                    model.addOrgBizTypeRecord(bizType.getLong("id"),
                            bizType.getString("changetype"), bizType.getDate("bizeffdate"));
                }
            });
        }
    }

    /**
     * 新增方案页面维
     *
     * @param caseId        方案ID
     * @param periodId      期间ID
     * @param srcOrgNode    源组织
     * @param tarPeriod     目标期间
     * @param targetOrgNode 目标组织
     */
    private DynamicObject createNewPageDim(Long caseId, Long periodId, IDNumberTreeNode srcOrgNode, Long tarPeriod,
                                           IDNumberTreeNode targetOrgNode) {
        // Creates an unsaved record; the lock step in doHandleLoadOrg decides whether it is saved.
        DynamicObject tempObject = BusinessDataServiceHelper.newDynamicObject("bcm_invcasepagedim");
        tempObject.set("model", modelId);
        tempObject.set("scenario", this.scenarioId);
        tempObject.set("case", caseId);
        tempObject.set("year", this.yearId);
        tempObject.set("period", periodId);
        tempObject.set("tarperiod", tarPeriod);
        tempObject.set("org", srcOrgNode.getId());
        tempObject.set("tarorg", targetOrgNode.getId());
        // Both tarparentorg and tarorgnumber come from the target's parent, so tarorgnumber holds
        // the parent's number, not the target's own.
        tempObject.set("tarparentorg", targetOrgNode.getParent().getId());
        tempObject.set("tarorgnumber", targetOrgNode.getParent().getNumber());
        // New records start in the NOHANDLE status, with the current user and time as creator and
        // modifier.
        tempObject.set("status", InvCaseHandleRunStatusEnum.NOHANDLE.getIndex());
        tempObject.set("sourcetype", "1");
        tempObject.set("modifier", RequestContext.get().getCurrUserId());
        tempObject.set("modifydate", TimeServiceHelper.now());
        tempObject.set("creator", RequestContext.get().getCurrUserId());
        tempObject.set("createdate", TimeServiceHelper.now());
        return tempObject;
    }

    /**
     * 请求数据库中已存在的唯一键
     */
    private void queryUniqueKeyInDB() {
        // Loads every existing page dimension of this model, scenario and year, and keys them with
        // buildUniqueKey so they compare directly with the new candidates.
        QFilter filter = new QFilter("model", "=", this.modelId);
        filter.and("scenario", "=", this.scenarioId);
        filter.and("year", "=", this.yearId);
        // Only the fields that buildUniqueKey reads are selected, and tarparentorg.
        String selectFields = String.join(",", "org", "tarorg", "case", "period", "tarperiod", "tarparentorg");
        DynamicObjectCollection query =
                QueryServiceHelper.query("bcm_invcasepagedim", selectFields, filter.toArray());
        // Adds to the set, so keys from earlier calls on this instance are kept as well.
        uniqueKeyInDB.addAll(query.stream().map(this::buildUniqueKey).collect(Collectors.toSet()));
    }

    /**
     * 构建页面维的唯一键
     *
     * @param dynamicObject 方案页面维
     * @return 方案页面维的唯一键
     */
    private String buildUniqueKey(DynamicObject dynamicObject) {
        // Organisation ids are turned into current member numbers, so the key compares members by
        // number and parent number rather than by id.
        long srcOrgId = dynamicObject.getLong("org");
        IDNumberTreeNode srcOrgNode = MemberReader.findEntityMemberById(this.modelId, srcOrgId);
        long tarOrgId = dynamicObject.getLong("tarorg");
        IDNumberTreeNode tarOrgNode = MemberReader.findEntityMemberById(this.modelId, tarOrgId);
        String caseId = dynamicObject.getString("case");
        String periodId = String.valueOf(dynamicObject.getLong("period"));
        String tarPeriodId = String.valueOf(dynamicObject.getLong("tarperiod"));
        String srcOrgNumber = srcOrgNode.getNumber();
        // A missing parent contributes an empty segment instead of failing.
        String srcOrgPNumber = Optional.ofNullable(srcOrgNode.getParent()).map(IDNumberTreeNode::getNumber).orElseGet(() -> "");
        String tarOrgPNumber = Optional.ofNullable(tarOrgNode.getParent()).map(IDNumberTreeNode::getNumber).orElseGet(() -> "");
        String tarOrgNumber = tarOrgNode.getNumber();
        // For case 101, period 5, target period 6, source X under A and target B under A, the key
        // is "101&5&6&X&A&A&B".
        return String.join("&", caseId, periodId, tarPeriodId, srcOrgNumber, srcOrgPNumber, tarOrgPNumber, tarOrgNumber);
    }

    /**
     * Only ALL_CASE is ever compared; any other isAllCase value, including "2", is treated as a
     * selected-case scope that requires case ids.
     */
    public enum CaseScopeEnum {
        /**
         * 范围
         */
        ALL_CASE("1"), SELECTED("2"),;

        private String code;

        CaseScopeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
