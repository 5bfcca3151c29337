/*
 * Performs the BACK action on consolidation flow status for a batch of organizations, both at org
 * level and per stage, on the EC and PC currency sides. init loads in bulk everything the later
 * steps need: the orgs' merge data, their parents' data reached through shared org records, the
 * flow tasks those rows point at, and model switches. check then runs the guards for every org,
 * side and stage, and for each target that passes it rewinds the status row to its previous task
 * and queues a new BACK task. submit saves the queued rows and releases stage data locks in one
 * transaction, so check must run after init and before submit.
 */
package kd.fi.bcm.business.mergecontrol.flow;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.allinone.model.StageMcStatus;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.dimension.datalock.DataLockHelper;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.datalock.StageServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.BcmMergeStatusOpenApiUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FlowStepTypeEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Reads and, in init, fills fields inherited from the base executor: ctx, sortOrg, mcDataMap,
 * taskMap, dealOrgNumber, mergeService and several switches such as OPEN_CM012, isEnableOC and
 * isCheckStageStatus.
 */
public class BatchMergeFlowBackExecutor extends AbstractMergeFlowExecutor {
    /**
     * 是否处理组织流程
     */
    public boolean dealOrgFlow = true;
    /**
     * 处理阶段流程
     */
    List<Long> stageIdList = new ArrayList<>(10);

    /**
     * parentid -> merge data
     */
    private Map<Long, MergeData> parentDataMap = new HashMap<>(16);

    /**
     * orgNumber -> 共享组织
     */
    private Map<String, List<DynamicObject>> orgShareMap = new HashMap<>(16);

    /**
     * Loaded from the isBackCheckOrgIsMerge parameter. When true, the direct-level checks skip any
     * parent whose entry for this org in orgIsMergeTable is Boolean.FALSE. A missing entry is
     * null, not FALSE, so that parent is still checked.
     */
    private boolean isBackNotCheckNotMergeOrg = false;

    /**
     * 专用合并关系
     */
    private Table<String, String, Boolean> orgIsMergeTable = HashBasedTable.create();

    /** 场景上配置的组织方案 */
    private Set<Long> sceneApplyOrgSchemeIds = new HashSet<>(16);

    /**
     * Maps stageId to (org id -> that org's EC stage status row). init fills it from both the
     * batch orgs and their parents, so an inner key may be a parent id. The direct-level stage
     * checks read it for the previous task, and generateStageFlowDataAndTask reads it for the row
     * to rewind.
     */
    private final Map<Long, Map<Long, DynamicObject>> EC_STAGE_MAP = new HashMap<>(16);
    /**
     * PC counterpart of EC_STAGE_MAP. It is built only from the batch orgs' PC stage rows; parents
     * add no PC stage data.
     */
    private final Map<Long, Map<Long, DynamicObject>> PC_STAGE_MAP = new HashMap<>(16);

    /**
     * 数据锁方案
     */
    private final Map<Long, Map<String, Long>> stageDataLockPlanIds = new HashMap<>(16);


    /**
     * Keys are level strings and values are stage ids. As a TreeMap keyed by String it orders
     * levels lexicographically, so "10" sorts before "2", and getCurrentStageIdList returns ids in
     * that order.
     */
    private final Map<String, Long> stageLevelMap = new TreeMap<>();//层级关联关系
    /**
     * Loaded from isValidateStageSeq. While false, getNextStageId returns 0, which turns off both
     * next-stage checks in check.
     */
    private boolean isCheckByStageLevel = false;//是否按阶段顺序校验（前面的流程提交后，才能提交后面的流程）


    /**
     * Loaded from isCheckAefArchived. Only when true does init query archived org numbers and the
     * EC org check reject orgs found in aefArchivedOrgNumber.
     */
    private boolean isCheckAefArchivedOrg = false;
    /**
     * Stays the initial empty set unless isCheckAefArchivedOrg is true.
     */
    private Set<String> aefArchivedOrgNumber = new HashSet<>(16);

    /**
     * 待更新的流程状态数据
     */
    private List<DynamicObject> orgFlowStatusList = new ArrayList<>(10);
    /**
     * 待更新的阶段流程状态数据
     */
    private List<DynamicObject> stageFlowStatusList = new ArrayList<>(10);
    /**
     * 待保存的流程节点数据
     */
    private List<DynamicObject> opTaskList = new ArrayList<>(10);
    /**
     * stageId -> (币别, 组织编码)
     */
    private Map<Long, List<Pair<String, String>>> stageLockMap = new HashMap<>(16);

    /**
     * 重新分组排序
     * @return 按照级次分组的组织
     */
    @Override
    protected TreeMap<Integer, List<DynamicObject>> sortGroup() {
        // Starts from the base class's grouping of orgs by level, then lets resetGroup regroup it
        // before ordering.
        Map<Integer, List<DynamicObject>> orgGroup = super.getOrgGroup();
        orgGroup = resetGroup(orgGroup);
        // Copying into a TreeMap orders the groups by ascending Integer key, so callers walk
        // levels from the smallest key up.
        return new TreeMap<>(orgGroup);
    }

    /**
     * Loads in bulk, for the current model, scenario, year and period, what check needs, so check
     * can do its per-org work from memory. It fills mcDataMap for the batch and parentDataMap for
     * every parent of a shared org record. It also builds the per-stage EC and PC flow maps, the
     * lock plans, taskMap for every referenced flow task, and the switches read from model
     * parameters.
     */
    @Override
    protected void init() {
        // All loads below are scoped by these four ids from the request context.
        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long yearId = ctx.getFyId();
        long periodId = ctx.getPeriodId();
        Map<String, Object> resultMap = ctx.getDataMap();

        // The org-level flow is processed unless the request carries orgFlow set to false.
        dealOrgFlow = (Boolean) resultMap.getOrDefault("orgFlow", true);
        // stageIdList is replaced only when the request carries a List under stageIdList.
        // Otherwise the empty list from the field initializer stays and no stage is processed.
        Object stageIdListOb = resultMap.get("stageIdList");
        if (stageIdListOb instanceof List) {
            this.stageIdList = (List<Long>) resultMap.get("stageIdList");
        }

        // A PC currency from the request is used only when isEffectPcNumber accepts it. Otherwise
        // it is null, and batchLoadMcData is told through the boolean not to use a fixed PC
        // currency.
        String pcCurrencyNumber = ConvertServiceHelper.isEffectPcNumber(resultMap.get("pcCurrencyNumber"))
                ? resultMap.get("pcCurrencyNumber").toString() : null;
        // sortOrg holds the batch of org rows. Their ids and numbers drive every bulk load below.
        List<Long> orgIds = sortOrg.stream().map(e -> e.getLong("id")).collect(Collectors.toList());

        //load org merge data
        this.mcDataMap = MergeStatusService.getInstance()
                .batchLoadMcData(modelId, scenarioId, yearId, periodId, orgIds, Objects.nonNull(pcCurrencyNumber), pcCurrencyNumber);

        Set<String> orgNumbers = sortOrg.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
        // Numbers of the orgs whose data status period is open. check uses this set only when the
        // CM012 switch is on.
        this.periodStatusOpenOrgNumbers = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, orgNumbers, scenarioId, yearId, periodId, "datastatus");

        // With CM012 on, check skips any org not found in periodStatusOpenOrgNumbers.
        this.OPEN_CM012 = ConfigServiceHelper.getBoolParam(modelId, "CM012");

        //orgShareMap
        DynamicObjectCollection orgColl = OrgServiceHelper.getAllShareOrgByVersion(modelId, scenarioId, yearId, periodId, orgNumbers);
        // Groups all shared org records by org number, so one number maps to every record of that
        // number under any parent. check walks these records to find the parents it compares
        // against.
        orgShareMap = orgColl.stream().collect(Collectors.groupingBy(o -> o.getString("number")));
        // Parents of all shared records. Their merge data goes into parentDataMap, keyed by parent
        // id, and is loaded the same way as the batch orgs, PC currency included.
        Set<Long> parentIds = orgColl.stream().map(o -> o.getLong("parent")).collect(Collectors.toSet());

        parentDataMap = MergeStatusService.getInstance()
                .batchLoadMcData(modelId, scenarioId, yearId, periodId, parentIds, Objects.nonNull(pcCurrencyNumber), pcCurrencyNumber);

        // task id
        Set<Long> taskIds = new HashSet<>(orgIds.size());

        // 遍历阶段，按阶段把流程数据分好
        for (Long stageId : this.stageIdList) {
            // Non-positive stage ids are skipped here, so they get no flow maps and no lock plans.
            if (stageId <= 0L) {
                continue;
            }

            // putIfAbsent keeps the first lock plan map if a stage id appears twice. The inner map
            // is keyed by org number and is read when a stage BACK task is built.
            stageDataLockPlanIds.putIfAbsent(stageId,
                    DataLockHelper.getDataLockPlanIds(modelId, scenarioId, yearId, periodId, stageId, orgNumbers));

            // An existing map for this stage is reused, so a repeated stage id adds to it instead
            // of replacing it.
            Map<Long, DynamicObject> ecFlowData = EC_STAGE_MAP.get(stageId);
            Map<Long, DynamicObject> pcFlowData = PC_STAGE_MAP.get(stageId);
            if (ecFlowData == null) {
                ecFlowData = new HashMap<>(10);
            }
            if (pcFlowData == null) {
                pcFlowData = new HashMap<>(10);
            }
            // The lambdas below need effectively final locals, hence these copies.
            final Map<Long, DynamicObject> finalEcFlowData = ecFlowData;
            final Map<Long, DynamicObject> finalPcFlowData = pcFlowData;


            // Every EC and PC stage row of every org adds its current and previous task ids,
            // whatever stage it belongs to. Only rows whose lockstage.id is the current stage go
            // into the flow maps, keyed by org id. A later row for the same org and stage
            // overwrites an earlier one.
            mcDataMap.forEach((orgId, mergeData) -> {
                List<DynamicObject> ecStageMergeData = mergeData.getEcStageMergeDataList();
                for (DynamicObject stageData : ecStageMergeData) {
                    taskIds.add(stageData.getLong("flowtask.id"));
                    long lastTaskId = stageData.getLong("flowtask.lasttask.id");
                    if (lastTaskId != 0L) {
                        taskIds.add(lastTaskId);
                    }
                    //同一个阶段的数据放在一起，key是orgId
                    if (stageId == stageData.getLong("lockstage.id")) {
                        finalEcFlowData.put(orgId, stageData);
                    }
                }

                // Same collection for PC stage rows, feeding PC_STAGE_MAP.
                List<DynamicObject> pcStageMergeData = mergeData.getPcStageMergeDataList();
                for (DynamicObject stageData : pcStageMergeData) {
                    taskIds.add(stageData.getLong("flowtask.id"));
                    long lastTaskId = stageData.getLong("flowtask.lasttask.id");
                    if (lastTaskId != 0L) {
                        taskIds.add(lastTaskId);
                    }
                    if (stageId == stageData.getLong("lockstage.id")) {
                        finalPcFlowData.put(orgId, stageData);
                    }
                }
            });

            // Parents with no EC org row are skipped. For the others, their EC stage rows feed the
            // EC map keyed by parent id and their current task ids join taskIds. A parent's
            // previous task is not collected because check reads only a parent's current step.
            parentDataMap.forEach((parentId, pmcData) -> {
                if (pmcData == null || pmcData.getEcData() == null) {
                    return;
                }
                List<DynamicObject> pEcStageMergeData = pmcData.getEcStageMergeDataList();
                for (DynamicObject stageData : pEcStageMergeData) {
                    taskIds.add(stageData.getLong("flowtask.id"));
                    if (stageId == stageData.getLong("lockstage.id")) {
                        finalEcFlowData.put(parentId, stageData);
                    }
                }

                // The parent's org-level EC task is added in every stage iteration; the set
                // ignores the repeats.
                long taskId = pmcData.getEcData().getLong("flowtask.id");
                if (taskId != 0L) {
                    taskIds.add(taskId);
                }

            });
            // Stored after the scan so that each non-skipped stage has a map, even one with no
            // matching rows.
            EC_STAGE_MAP.put(stageId, finalEcFlowData);
            PC_STAGE_MAP.put(stageId, finalPcFlowData);
        }

        // Org-level task ids are gathered only when the org flow is processed. A zero id marks a
        // row with no task and is left out.
        if (dealOrgFlow) {
            mcDataMap.forEach((orgId, mergeData) -> {
                DynamicObject ecData = mergeData.getEcData();
                DynamicObject pcData = mergeData.getPcData();
                if (ecData != null) {
                    long taskId = ecData.getLong("flowtask.id");
                    if (taskId != 0L) {
                        taskIds.add(taskId);
                    }

                    long lastTaskId = ecData.getLong("flowtask.lasttask.id");
                    if (lastTaskId != 0L) {
                        taskIds.add(lastTaskId);
                    }

                }
                // PC rows may be absent, for example when the org has no PC data loaded, so both
                // sides are null-checked.
                if (pcData != null) {
                    long taskId = pcData.getLong("flowtask.id");
                    if (taskId != 0L) {
                        taskIds.add(taskId);
                    }

                    long lastTaskId = pcData.getLong("flowtask.lasttask.id");
                    if (lastTaskId != 0L) {
                        taskIds.add(lastTaskId);
                    }
                }
            });

            // Parents contribute only their current EC task, which the org-level direct-level
            // check compares against.
            parentDataMap.forEach((parentId, pmcData) -> {
                if (pmcData == null || pmcData.getEcData() == null) {
                    return;
                }

                long taskId = pmcData.getEcData().getLong("flowtask.id");
                if (taskId != 0L) {
                    taskIds.add(taskId);
                }

            });
        }
        // One fetch for all collected ids. taskMap maps task id to task row and is read later for
        // flowstep.sort and flowstep.steptype. An id that is not in it counts as step 0 in
        // comparisons and gives no previous operation type.
        DynamicObjectCollection flowTasks = FlowStepServiceHelper.getFlowTasks(taskIds);
        this.taskMap = flowTasks.stream().collect(Collectors.toMap(t -> t.getLong("id"), t -> t));

        // orgIsMergeTable is read as (parent number, org number) -> Boolean in the direct-level
        // checks, and only while this switch is on.
        this.isBackNotCheckNotMergeOrg = ConfigServiceHelper.getBoolParam(modelId, "isBackCheckOrgIsMerge");
        //orgIsMergeTable
        this.orgIsMergeTable = InvestServiceHelper.getMergeStructInfoSetting(modelId, scenarioId, yearId, periodId);

        // When this set is empty, the direct-level checks consider parents from every org scheme.
        // Otherwise they consider only parents whose cslscheme.id is in it.
        this.sceneApplyOrgSchemeIds = DimensionServiceHelper.getSceneApplyOrgSchemeIds(modelId, scenarioId);


        // Each tuple carries the stage id in p1 and its level in p2, so stageLevelMap is filled
        // level -> id.
        List<Tuple<Long, String, String>> stageList = StageServiceHelper.getEnableStageInfo(modelId, scenarioId);
        stageList.forEach(r -> stageLevelMap.put(r.p2, r.p1));

        this.isCheckByStageLevel = ConfigServiceHelper.getBoolParam(modelId, "isValidateStageSeq");

        // OC counts as enabled when the model's currency dimension has an OC member. In that case
        // an EC stage BACK also queues the org's OC lock pair.
        this.isEnableOC = MemberReader.isExistMember(MemberReader.findModelNumberById(modelId),
                DimTypesEnum.CURRENCY.getNumber(), CurrencyEnum.OC.getNumber());

        this.isCheckAefArchivedOrg = ParamSettingServiceHelper.getBoolean(modelId, "isCheckAefArchived");
        // The archived-org lookup is made only when its switch is on, which keeps an extra query
        // out of the common path.
        if (this.isCheckAefArchivedOrg) {
            this.aefArchivedOrgNumber = BcmMergeStatusOpenApiUtil.checkAefHasArchivedOrg(modelId, scenarioId, yearId, periodId, orgIds);
        }

        // With this switch on, a stage PC BACK is refused while the org EC flow is submitted, and
        // a stage EC BACK while the org PC flow is submitted.
        this.isCheckStageStatus = ConfigServiceHelper.getBoolParam(modelId, "isFlowCommitCheckStageStatus");
    }

    /**
     * Walks sortOrg and, for each org, tries the PC and then the EC org-level BACK, then each
     * stage's PC and EC BACK from the last stage to the first. A failing guard adds a formatted
     * message and stops only that one target; the others still run. A target that passes every
     * guard gets status B in memory and has its rows queued for submit. The returned ResultBox
     * carries every message, some added with add and some with addError.
     */
    @Override
    public ResultBox check() {
        ResultBox result = ResultBox.of();
        // An empty batch returns at once with a message added through add rather than addError,
        // and nothing is queued.
        if (sortOrg.isEmpty()) {
            result.add(MergeMessage.EMPTY_DATA.getText());
            return result;
        }
        // A flow step is required because every queued task records its id.
        DynamicObject flowStep = ctx.getFlowStep();
        if (flowStep == null) {
            result.addError(MergeMessage.NONE_STEP.getText());
            return result;
        }
        long modelId = ctx.getModelId();
        // Clearing the four queues makes a repeated check start empty instead of queueing the same
        // rows twice.
        orgFlowStatusList.clear();
        stageFlowStatusList.clear();
        opTaskList.clear();
        stageLockMap.clear();
        for (DynamicObject org : sortOrg) {
            long orgId = org.getLong("id");
            String orgNumber = org.getString("number");
            //校验：CM012开关
            if (OPEN_CM012 && !periodStatusOpenOrgNumbers.contains(orgNumber)) {
                result.add(String.format(MergeMessage.NOT_OPENPERIOD.getText(), orgNumber));
                continue;
            }
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            String ecCurrency = orgNode.getCurrency();

            // The PC currency is the valid one from the request, else the parent's currency. An
            // org with no parent and no request currency keeps null, which makes ecEqualsPc false.
            // Example: EC CNY under a USD parent gives pcCurrency USD and ecEqualsPc false.
            String pcCurrency = null;
            if (ConvertServiceHelper.isEffectPcNumber(ctx.getDataMap().get("pcCurrencyNumber"))) {
                pcCurrency = (ctx.getDataMap().get("pcCurrencyNumber")).toString();
            } else {
                if (orgNode.getParent() != null) {
                    pcCurrency = orgNode.getParent().getCurrency();
                }
            }
            // EC和PC币别一样的情况下 不处理PC。
            boolean ecEqualsPc = ecCurrency.equals(pcCurrency);
            MergeData mergeData = mcDataMap.get(orgId);
            // mcStatus is the in-memory org status. Setting it to B below is seen by the stage
            // checks that follow for this org.
            McStatus mcStatus = mergeData.getMergeStatus();

            // Stage statuses keyed by stage id. The stage loop writes updated statuses back here
            // so later iterations see them.
            Map<Long, StageMcStatus> stageMergeStatusMap = mergeData.getStageMergeStatusMap();

            //数据转换记录
            Map<Long, List<DynamicObject>> stageAllConvertDataMap = mergeData.getStageAllConvertDataMap();

            //组织流程
            if (dealOrgFlow) {
                // Builds a dedup key such as A01|CNY|PC for org A01 with EC currency CNY.
                // dealOrgNumber.add returns false for a key already handled in this run, so each
                // org's PC org flow is processed at most once.
                String org_currency_key_pc = new StringBuilder().append(orgNumber).append('|').append(ecCurrency).append('|').append("PC").toString();
                if (dealOrgNumber.add(org_currency_key_pc)) {
                    //PC
                    DynamicObject mcData = mergeData.getPcData();

                    boolean isContinue = true;
                    // A direct child of the root member Entity gets a message and no PC BACK.
                    if (orgNode.getParent() != null && "Entity".equals(orgNode.getParent().getNumber())) {
                        result.add(String.format(MergeMessage.ROOT_CANTPC.getText(), orgNumber));
                        isContinue = false;
                    }
                    // When EC and PC currency match, the PC side is skipped without any message.
                    if (isContinue && ecEqualsPc) {
                        isContinue = false;
                    }
                    if (isContinue) {
                        // The user needs authority for the step the PC task currently sits on. A
                        // zero task id, or a task missing from taskMap, skips this check.
                        long taskId = mcData == null ? 0L : mcData.getLong("flowtask.id");
                        if (taskId > 0L) {
                            DynamicObject curTask = taskMap.get(taskId);
                            if (curTask != null) {
                                int stepSort = curTask.getInt("flowstep.sort");
                                if (!mergeService.hasStepAuth(modelId, RequestContext.get().getCurrUserId(), stepSort, orgId)) {
                                    result.add(String.format(MergeMessage.NONE_PERM.getText(), orgNumber));
                                    isContinue = false;
                                }
                            }
                        }
                    }

                    // Only a PC flow that is submitted or approved can be sent back. Any other
                    // state is reported with addError.
                    if (isContinue && !mcStatus.getPcFlow().isSubmitOrApproval()) {
                        result.addError(String.format(MergeMessage.PC_FLOW_IN_PROCESS.getText(), orgNumber));
                        isContinue = false;
                    }

                    if (isContinue) {
                        // The direct-level check is off while the isNotCheckDirectLevelStatus
                        // parameter is true. The parameter is read again for each target.
                        boolean isOpen = ParamSettingServiceHelper.getBoolean(modelId, "isNotCheckDirectLevelStatus");
                        if (!isOpen) {
                            // An org number with no shared records skips the direct-level check.
                            List<DynamicObject> shareOrgs = orgShareMap.get(orgNumber);
                            if (shareOrgs != null) {
                                Set<String> tipNumbers = new HashSet<>(shareOrgs.size());
                                // lastStep is the sort of the step of the task before the current
                                // one, or 0 when no such task is known.
                                int lastStep = 0;
                                long lastTaskId = mcData == null ? 0L : mcData.getLong("flowtask.lasttask.id");
                                DynamicObject lastTask = taskMap.get(lastTaskId);
                                if (lastTask != null) {
                                    lastStep = lastTask.getInt("flowstep.sort");
                                }
                                for (DynamicObject orgDyn : shareOrgs) {
                                    long parentId = orgDyn.getLong("parent");
                                    long shareOrgId = orgDyn.getLong("id");
                                    IDNumberTreeNode parentNode = MemberReader.findEntityMemberById(modelId, parentId);

                                    // Each shared record is screened, and its parent is skipped
                                    // when: it is outside the scene's org schemes (only when
                                    // schemes are configured), its merge source is not SIRpt, its
                                    // currency differs from pcCurrency, it is the root Entity, the
                                    // pair is marked not merged, or the entity's business change
                                    // is already disposed.
                                    if (!sceneApplyOrgSchemeIds.isEmpty()) {
                                        if (!sceneApplyOrgSchemeIds.contains(parentNode.getProperty("cslscheme.id"))) {
                                            continue;
                                        }
                                    }

                                    //只校验数据来源为SIRpt的上级
                                    MergeDataSourceEnum mergeDataSourceEnum = MergeControlHelper.getMergeSource(modelId,
                                            ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), parentId);
                                    boolean isSIRpt = mergeDataSourceEnum.getIndex().equals(MergeDataSourceEnum.SIRpt.getIndex());
                                    if (!isSIRpt) {
                                        continue;
                                    }
                                    String parentNumber = parentNode.getNumber();
                                    String sharePcCurrency = parentNode.getCurrency();

                                    if (!Objects.equals(pcCurrency, sharePcCurrency)) {
                                        continue;
                                    }

                                    if ("Entity".equals(parentNumber)) {
                                        continue;
                                    }

                                    if (isBackNotCheckNotMergeOrg) {
                                        if (Boolean.FALSE.equals(orgIsMergeTable.get(parentNumber, orgNumber))) {
                                            continue;
                                        }
                                    }

                                    // Read per shared record; when on, only entities whose
                                    // business change is not disposed stay in the check.
                                    if (ConfigServiceHelper.getBoolParam(modelId, "isFlowCommitByBizChange")) {
                                        boolean needBack = !EntityVersioningUtil.checkEntityIsBizChangeDispose(modelId, shareOrgId, ctx.getFyId(), ctx.getPeriodId());
                                        if (!needBack) {
                                            continue;
                                        }
                                    }

                                    int parStep = 0;
                                    MergeData pmcData = parentDataMap.get(parentId);
                                    if (pmcData != null && pmcData.getEcData() != null) {
                                        // A parent whose EC org flow is submitted always blocks
                                        // the BACK and is listed at once.
                                        if (pmcData.getMergeStatus().getFlow().isFlowSubmit()) {
                                            tipNumbers.add(parentNumber);
                                            continue;
                                        }
                                        long parTaskId = pmcData.getEcData().getLong("flowtask.id");
                                        DynamicObject parTask = taskMap.get(parTaskId);
                                        if (parTask != null) {
                                            parStep = parTask.getInt("flowstep.sort");
                                        }
                                    }
                                    // Otherwise a parent blocks when its current step sorts above
                                    // this org's previous step. Example: lastStep 2 and parent
                                    // step 3 lists the parent, while 3 and 3 does not. A parent
                                    // with no EC row stays at step 0 and never blocks.
                                    if (lastStep < parStep) {
                                        tipNumbers.add(parentNumber);
                                    }
                                }
                                // All blocking parents are reported in one message, joined by
                                // commas.
                                if (!tipNumbers.isEmpty()) {
                                    result.add(String.format(MergeMessage.CANT_LOW.getText(),
                                            orgNumber, String.join(",", tipNumbers)));
                                    isContinue = false;
                                }
                            }
                        }
                    }

                    if (isContinue) {
                        // Requires write permission on the org's parent member before the PC BACK
                        // is queued.
                        IDNumberTreeNode parentNode = orgNode.getParent();
                        PermissionService permissionService = PermissionServiceImpl.getInstance(modelId);
                        if (!permissionService.hasWritePerm(parentNode.getDimId(), parentNode.getId())) {
                            result.add(String.format(MergeMessage.NONE_PARENTPERM.getText(), orgNumber));
                            isContinue = false;
                        }
                    }

                    // Sets the PC flow to B in memory, so the stage EC check below that reads
                    // mcStatus.getPcFlow sees the new value, then rewinds the PC row and queues
                    // its task.
                    if (isContinue) {
                        mcStatus.setPcFlow("B");
                        generateOrgFlowDataAndTask(orgId, false);
                    }
                }

                // Same dedup scheme with the EC suffix, for example A01|CNY|EC.
                String org_currency_key_ec = new StringBuilder().append(orgNumber).append('|').append(ecCurrency).append('|').append("EC").toString();
                if (dealOrgNumber.add(org_currency_key_ec)) {
                    //EC
                    DynamicObject mcData = mergeData.getEcData();

                    boolean isContinue = true;
                    // Unlike the PC side, there is no root or same-currency skip. The EC flow must
                    // be submitted or approved.
                    if (!mcStatus.getFlow().isSubmitOrApproval()) {
                        result.addError(String.format(MergeMessage.EC_FLOW_IN_PROCESS.getText(), orgNumber));
                        isContinue = false;
                    }

                    if (isContinue) {
                        // Same step-authority check as the PC side, using the EC row's current
                        // task.
                        long taskId = mcData == null ? 0L : mcData.getLong("flowtask.id");
                        if (taskId > 0L) {
                            DynamicObject curTask = taskMap.get(taskId);
                            if (curTask != null) {
                                int stepSort = curTask.getInt("flowstep.sort");
                                if (!mergeService.hasStepAuth(modelId, RequestContext.get().getCurrUserId(), stepSort, orgId)) {
                                    result.add(String.format(MergeMessage.NONE_PERM.getText(), orgNumber));
                                    isContinue = false;
                                }
                            }
                        }
                    }

                    // This archive check runs whatever isContinue holds, so an archived org gets
                    // this message even after an earlier failure.
                    if (mcStatus.getArchive().isArchive()) {
                        result.add(String.format(MergeMessage.HAS_ARCHIVE.getText(), orgNumber));
                        isContinue = false;
                    }

                    // Checked only when the convert flow is submitted. Any convert record at
                    // status C, or with the APPR action at status B, names its currency as one to
                    // send back first. Nothing is collected while pcCurrency is null.
                    if (isContinue && mcStatus.getConvertFlow().isFlowSubmit()) {
                        List<DynamicObject> allConvertData = mergeData.getAllConvertData();
                        Set<String> pcCurrencyNumber = new HashSet<>(16);

                        for (DynamicObject dyn : allConvertData) {
                            String currencyNumber = dyn.getString("currencynumber");
                            String flowStatus = dyn.getString("flowstatus");
                            String actionType = dyn.getString("flowtask.action");
                            if (pcCurrency != null) {
                                if ("C".equals(flowStatus)) {
                                    pcCurrencyNumber.add(currencyNumber);
                                }

                                if (StageOpTypeEnum.APPR.getCode().equals(actionType) && "B".equals(flowStatus)) {
                                    pcCurrencyNumber.add(currencyNumber);
                                }
                            }
                        }

                        // Blocking currencies are reported together in one NEED_PCBACK message.
                        if (!pcCurrencyNumber.isEmpty()) {
                            result.add(String.format(MergeMessage.NEED_PCBACK.getText(),
                                    orgNumber, String.join(",", pcCurrencyNumber)));
                            isContinue = false;
                        }
                    }
                    if (isContinue) {
                        boolean isOpen = ParamSettingServiceHelper.getBoolean(modelId, "isNotCheckDirectLevelStatus");
                        if (!isOpen) {
                            List<DynamicObject> shareOrgs = orgShareMap.get(orgNumber);
                            // Same direct-level check as the PC side, except that parents are not
                            // filtered by currency.
                            if (shareOrgs != null) {
                                Set<String> tipNumbers = new HashSet<>(shareOrgs.size());
                                int lastStep = 0;
                                long lastTaskId = mcData == null ? 0L : mcData.getLong("flowtask.lasttask.id");
                                DynamicObject lastTask = taskMap.get(lastTaskId);
                                if (lastTask != null) {
                                    lastStep = lastTask.getInt("flowstep.sort");
                                }
                                for (DynamicObject orgDyn : shareOrgs) {
                                    long parentId = orgDyn.getLong("parent");
                                    long shareOrgId = orgDyn.getLong("id");
                                    IDNumberTreeNode parentNode = MemberReader.findEntityMemberById(modelId, parentId);

                                    if (!sceneApplyOrgSchemeIds.isEmpty()) {
                                        if (!sceneApplyOrgSchemeIds.contains(parentNode.getProperty("cslscheme.id"))) {
                                            continue;
                                        }
                                    }

                                    //只校验数据来源为SIRpt的上级
                                    MergeDataSourceEnum mergeDataSourceEnum = MergeControlHelper.getMergeSource(modelId,
                                            ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), parentId);
                                    boolean isSIRpt = mergeDataSourceEnum.getIndex().equals(MergeDataSourceEnum.SIRpt.getIndex());
                                    if (!isSIRpt) {
                                        continue;
                                    }
                                    String parentNumber = parentNode.getNumber();

                                    if ("Entity".equals(parentNumber)) {
                                        continue;
                                    }

                                    if (isBackNotCheckNotMergeOrg) {
                                        if (Boolean.FALSE.equals(orgIsMergeTable.get(parentNumber, orgNumber))) {
                                            continue;
                                        }
                                    }

                                    if (ConfigServiceHelper.getBoolParam(modelId, "isFlowCommitByBizChange")) {
                                        //是否需要打回合并
                                        boolean needBack = !EntityVersioningUtil.checkEntityIsBizChangeDispose(modelId, shareOrgId, ctx.getFyId(), ctx.getPeriodId());
                                        if (!needBack) {
                                            continue;
                                        }
                                    }
                                    int parStep = 0;
                                    MergeData pmcData = parentDataMap.get(parentId);
                                    if (pmcData != null && pmcData.getEcData() != null) {
                                        if (pmcData.getMergeStatus().getFlow().isFlowSubmit()) {
                                            tipNumbers.add(parentNumber);
                                            continue;
                                        }
                                        long parTaskId = pmcData.getEcData().getLong("flowtask.id");
                                        DynamicObject parTask = taskMap.get(parTaskId);
                                        if (parTask != null) {
                                            parStep = parTask.getInt("flowstep.sort");
                                        }
                                    }
                                    if (lastStep < parStep) {
                                        tipNumbers.add(parentNumber);
                                    }
                                }
                                if (!tipNumbers.isEmpty()) {
                                    result.add(String.format(MergeMessage.CANT_LOW.getText(),
                                            orgNumber, String.join(",", tipNumbers)));
                                    isContinue = false;
                                }
                            }
                        }
                    }
                    // Orgs in the archived set returned by the AEF lookup in init are refused.
                    if (isContinue && isCheckAefArchivedOrg && aefArchivedOrgNumber.contains(orgNumber)) {
                        result.add(String.format(MergeMessage.AEF_HAS_ARCHIVE.getText(), orgNumber));
                        isContinue = false;
                    }
                    // Parent write permission is required here too; orgNode.getParent is read
                    // without a null check.
                    if (isContinue) {
                        IDNumberTreeNode parentNode = orgNode.getParent();
                        PermissionService permissionService = PermissionServiceImpl.getInstance(modelId);
                        if (!permissionService.hasWritePerm(parentNode.getDimId(), parentNode.getId())) {
                            result.add(String.format(MergeMessage.NONE_PARENTPERM.getText(), orgNumber));
                            isContinue = false;
                        }
                    }

                    // Setting the EC status to B before the stage loop matters: a stage PC BACK
                    // with isCheckStageStatus on reads mcStatus.getFlow.
                    if (isContinue) {
                        mcStatus.setEcFlow("B");
                        generateOrgFlowDataAndTask(orgId, true);
                    }
                }
            }

            //阶段流程，从后往前处理
            for (int i = stageIdList.size() - 1; i >= 0; i--) {
                Long stageId = stageIdList.get(i);

                // A stage with no status row uses the shared default status.
                StageMcStatus stageMcStatus = stageMergeStatusMap.getOrDefault(stageId, StageMcStatus.DefaultStageMcStatus);

                // The key uses the PC currency, for example A01|USD|7. The PC side of a stage is
                // skipped when EC and PC currency match.
                String org_currency_stage_key_pc = orgNumber + '|' + pcCurrency + '|' + stageId;
                if (!ecEqualsPc && dealOrgNumber.add(org_currency_stage_key_pc)) {
                    boolean isContinue = true;
                    // As at org level, a direct child of the root Entity has no PC stage BACK.
                    if (orgNode.getParent() != null && "Entity".equals(orgNode.getParent().getNumber())) {
                        result.add(String.format(MergeMessage.ROOT_CANTPC.getText(), orgNumber));
                        isContinue = false;
                    }

                    if (isContinue) {
                        // Step authority is checked on the stage's PC task id taken from the stage
                        // status.
                        long stageTaskId = stageMcStatus.getPcFlowTaskId();
                        if (stageTaskId > 0L) {
                            DynamicObject curTask = taskMap.get(stageTaskId);
                            if (curTask != null) {
                                int stepSort = curTask.getInt("flowstep.sort");
                                if (!mergeService.hasStepAuth(modelId, RequestContext.get().getCurrUserId(), stepSort, orgId)) {
                                    result.add(String.format(MergeMessage.NONE_PERM.getText(), orgNumber));
                                    isContinue = false;
                                }
                            }
                        }
                    }

                    // The stage PC flow must itself be submitted or approved.
                    if (isContinue && !stageMcStatus.getPcFlow().isSubmitOrApproval()) {
                        result.addError(String.format(MergeMessage.STAGE_PC_FLOW_IN_PROCESS.getText(), orgNumber));
                        isContinue = false;
                    }

                    // This guard does not look at isContinue, so its error is added even after an
                    // earlier failure.
                    if (isCheckStageStatus && mcStatus.getFlow().isFlowSubmit()) {
                        result.addError(String.format(MergeMessage.CHECK_ORG_STATUS_FOR_BACK.getText(), orgNumber));
                        isContinue = false;
                    }

                    if (isContinue) {
                        // getNextStageId returns 0 unless stage order checking is on and a next
                        // stage exists. A submitted PC flow on the next stage blocks this one.
                        Long nextStageId = getNextStageId(stageId);
                        if (nextStageId > 0L) {
                            StageMcStatus nextPcStageMcStatus = stageMergeStatusMap.getOrDefault(nextStageId, StageMcStatus.DefaultStageMcStatus);
                            if (nextPcStageMcStatus.getPcFlow().isFlowSubmit()) {
                                result.addError(String.format(MergeMessage.NEXT_STAGE_PC_HAS_SUBMIT.getText(), orgNumber));
                                isContinue = false;
                            }
                        }
                    }
                    if (isContinue) {
                        boolean isOpen = ParamSettingServiceHelper.getBoolean(modelId, "isNotCheckDirectLevelStatus");
                        if (!isOpen) {
                            List<DynamicObject> shareOrgs = orgShareMap.get(orgNumber);
                            if (shareOrgs != null) {
                                Set<String> tipNumbers = new HashSet<>(shareOrgs.size());
                                int lastStep = 0;
                                // The previous step comes from the org's PC row for this stage.
                                // Each parent's step comes from its EC stage task below.
                                DynamicObject stageMergeStatusDy = PC_STAGE_MAP.getOrDefault(stageId, new HashMap<>(16)).get(orgId);
                                if (stageMergeStatusDy != null) {
                                    long lastTaskId = stageMergeStatusDy.getLong("flowtask.lasttask.id");
                                    DynamicObject lastTask = taskMap.get(lastTaskId);
                                    if (lastTask != null) {
                                        lastStep = lastTask.getInt("flowstep.sort");
                                    }
                                }
                                for (DynamicObject orgDyn : shareOrgs) {
                                    long parentId = orgDyn.getLong("parent");
                                    long shareOrgId = orgDyn.getLong("id");
                                    IDNumberTreeNode parentNode = MemberReader.findEntityMemberById(modelId, parentId);

                                    if (!sceneApplyOrgSchemeIds.isEmpty()) {
                                        if (!sceneApplyOrgSchemeIds.contains((Long) parentNode.getProperty("cslscheme.id"))) {
                                            continue;
                                        }
                                    }

                                    //只校验数据来源为SIRpt的上级
                                    MergeDataSourceEnum mergeDataSourceEnum = MergeControlHelper.getMergeSource(modelId,
                                            ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), parentId);
                                    boolean isSIRpt = mergeDataSourceEnum.getIndex().equals(MergeDataSourceEnum.SIRpt.getIndex());
                                    if (!isSIRpt) {
                                        continue;
                                    }
                                    String parentNumber = parentNode.getNumber();
                                    String sharePcCurrency = parentNode.getCurrency();

                                    if (!Objects.equals(pcCurrency, sharePcCurrency)) {
                                        continue;
                                    }
                                    if ("Entity".equals(parentNumber)) {
                                        continue;
                                    }

                                    if (isBackNotCheckNotMergeOrg) {
                                        if (Boolean.FALSE.equals(orgIsMergeTable.get(parentNumber, orgNumber))) {
                                            continue;
                                        }
                                    }

                                    if (ConfigServiceHelper.getBoolParam(modelId, "isFlowCommitByBizChange")) {
                                        //是否需要打回合并
                                        boolean needBack = !EntityVersioningUtil.checkEntityIsBizChangeDispose(modelId, shareOrgId, ctx.getFyId(), ctx.getPeriodId());
                                        if (!needBack) {
                                            continue;
                                        }
                                    }

                                    int parStep = 0;
                                    MergeData pmcData = parentDataMap.get(parentId);
                                    if (pmcData != null && pmcData.getEcData() != null) {
                                        // Unlike the org-level check, a submitted parent flow does
                                        // not block automatically here; only the step comparison
                                        // counts.
                                        Map<Long, StageMcStatus> pStageMergeStatusMap = pmcData.getStageMergeStatusMap();
                                        StageMcStatus pStageMcStatus = pStageMergeStatusMap.getOrDefault(stageId, StageMcStatus.DefaultStageMcStatus);

                                        long parentTaskId = pStageMcStatus.getEcFlowTaskId();
                                        DynamicObject parTask = taskMap.get(parentTaskId);
                                        if (parTask != null) {
                                            parStep = parTask.getInt("flowstep.sort");
                                        }
                                    }
                                    if (lastStep < parStep) {
                                        tipNumbers.add(parentNumber);
                                    }
                                }
                                if (!tipNumbers.isEmpty()) {
                                    result.add(String.format(MergeMessage.CANT_LOW.getText(),
                                            orgNumber, String.join(",", tipNumbers)));
                                    isContinue = false;
                                }
                            }
                        }
                    }


                    // Parent write permission is checked before a stage PC BACK.
                    if (isContinue) {
                        IDNumberTreeNode parentNode = orgNode.getParent();
                        PermissionService permissionService = PermissionServiceImpl.getInstance(modelId);
                        if (!permissionService.hasWritePerm(parentNode.getDimId(), parentNode.getId())) {
                            result.add(String.format(MergeMessage.NONE_PARENTPERM.getText(), orgNumber));
                            isContinue = false;
                        }
                    }

                    // The stage PC status becomes B and is put back into the map so the next-stage
                    // lookups for earlier stages see it.
                    if (isContinue) {
                        stageMcStatus.setPcFlowStatus("B");
                        //modify value
                        stageMergeStatusMap.put(stageId, stageMcStatus);

                        generateStageFlowDataAndTask(orgId, stageId, false);
                    }
                }

                // The EC stage key uses the EC currency, for example A01|CNY|7, so it never
                // collides with the PC key unless the currencies match, and in that case the PC
                // side is not processed.
                String org_currency_stage_key_ec = orgNumber + '|' + ecCurrency + '|' + stageId;
                if (dealOrgNumber.add(org_currency_stage_key_ec)) {
                    boolean isContinue = true;

                    if (!stageMcStatus.getFlow().isSubmitOrApproval()) {
                        result.addError(String.format(MergeMessage.STAGE_EC_FLOW_IN_PROCESS.getText(), orgNumber));
                        isContinue = false;
                    }

                    // With isCheckStageStatus on, a submitted org PC flow blocks the stage EC
                    // BACK. This guard runs only while isContinue still holds.
                    if (isContinue && isCheckStageStatus && mcStatus.getPcFlow().isFlowSubmit()) {
                        result.addError(String.format(MergeMessage.CHECK_ORG_STATUS_FOR_BACK.getText(), orgNumber));
                        isContinue = false;
                    }

                    if (isContinue) {
                        long stageTaskId = stageMcStatus.getEcFlowTaskId();
                        if (stageTaskId > 0L) {
                            DynamicObject curTask = taskMap.get(stageTaskId);
                            if (curTask != null) {
                                int stepSort = curTask.getInt("flowstep.sort");
                                if (!mergeService.hasStepAuth(modelId, RequestContext.get().getCurrUserId(), stepSort, orgId)) {
                                    result.add(String.format(MergeMessage.NONE_PERM.getText(), orgNumber));
                                    isContinue = false;
                                }
                            }
                        }
                    }

                    // The EC side blocks when the next stage is submitted or approved, wider than
                    // the PC side, which blocks only when submitted.
                    if (isContinue) {
                        Long nextStageId = getNextStageId(stageId);
                        if (nextStageId > 0L) {
                            StageMcStatus nextEcStageMcStatus = stageMergeStatusMap.getOrDefault(nextStageId, StageMcStatus.DefaultStageMcStatus);
                            if (nextEcStageMcStatus.getFlow().isSubmitOrApproval()) {
                                result.addError(String.format(MergeMessage.NEXT_STAGE_HAS_SUBMIT.getText(), orgNumber));
                                isContinue = false;
                            }
                        }
                    }

                    // When any convert of this stage is submitted, the stage's convert records are
                    // scanned like the org-level ones, reading the currency from
                    // mergecontrol.currencynumber. The scan runs only when the org has shared
                    // records.
                    if (isContinue && stageMcStatus.isExistOneConvertSubmit()) {
                        List<DynamicObject> allConvertData = stageAllConvertDataMap.get(stageId);

                        List<DynamicObject> shareOrgs = orgShareMap.get(orgNumber);
                        if (shareOrgs != null) {
                            Set<String> pcCurrencyNumber = new HashSet<>(shareOrgs.size());
                            for (DynamicObject dyn : allConvertData) {
                                String currencyNumber = dyn.getString("mergecontrol.currencynumber");
                                String flowStatus = dyn.getString("flowstatus");
                                String actionType = dyn.getString("flowtask.action");
                                if (pcCurrency != null) {
                                    if ("C".equals(flowStatus)) {
                                        pcCurrencyNumber.add(currencyNumber);
                                    }
                                    if (StageOpTypeEnum.APPR.getCode().equals(actionType) && "B".equals(flowStatus)) {
                                        pcCurrencyNumber.add(currencyNumber);
                                    }
                                }
                            }

                            if (!pcCurrencyNumber.isEmpty()) {
                                result.add(String.format(MergeMessage.NEED_PCBACK.getText(),
                                        orgNumber, String.join(",", pcCurrencyNumber)));
                                isContinue = false;
                            }
                        }
                    }
                    if (isContinue) {
                        boolean isOpen = ParamSettingServiceHelper.getBoolean(modelId, "isNotCheckDirectLevelStatus");
                        if (!isOpen) {
                            List<DynamicObject> shareOrgs = orgShareMap.get(orgNumber);
                            if (shareOrgs != null) {
                                Set<String> tipNumbers = new HashSet<>(shareOrgs.size());
                                int lastStep = 0;

                                // The previous step is read from the org's EC row for this stage
                                // in EC_STAGE_MAP.
                                DynamicObject stageMergeStatusDy = EC_STAGE_MAP.getOrDefault(stageId, new HashMap<>(16)).get(orgId);
                                if (stageMergeStatusDy != null) {
                                    long lastTaskId = stageMergeStatusDy.getLong("flowtask.lasttask.id");
                                    DynamicObject lastTask = taskMap.get(lastTaskId);
                                    if (lastTask != null) {
                                        lastStep = lastTask.getInt("flowstep.sort");
                                    }
                                }
                                for (DynamicObject orgDyn : shareOrgs) {
                                    long parentId = orgDyn.getLong("parent");
                                    long shareOrgId = orgDyn.getLong("id");
                                    IDNumberTreeNode parentNode = MemberReader.findEntityMemberById(modelId, parentId);

                                    if (!sceneApplyOrgSchemeIds.isEmpty()) {
                                        if (!sceneApplyOrgSchemeIds.contains(parentNode.getProperty("cslscheme.id"))) {
                                            continue;
                                        }
                                    }


                                    //只校验数据来源为SIRpt的上级
                                    MergeDataSourceEnum mergeDataSourceEnum = MergeControlHelper.getMergeSource(modelId,
                                            ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), parentId);
                                    boolean isSIRpt = mergeDataSourceEnum.getIndex().equals(MergeDataSourceEnum.SIRpt.getIndex());
                                    if (!isSIRpt) {
                                        continue;
                                    }
                                    String parentNumber = parentNode.getNumber();

                                    if ("Entity".equals(parentNumber)) {
                                        continue;
                                    }

                                    if (isBackNotCheckNotMergeOrg) {
                                        if (Boolean.FALSE.equals(orgIsMergeTable.get(parentNumber, orgNumber))) {
                                            continue;
                                        }
                                    }

                                    if (ConfigServiceHelper.getBoolParam(modelId, "isFlowCommitByBizChange")) {
                                        //是否需要打回合并
                                        boolean needBack = !EntityVersioningUtil.checkEntityIsBizChangeDispose(modelId, shareOrgId, ctx.getFyId(), ctx.getPeriodId());
                                        if (!needBack) {
                                            continue;
                                        }
                                    }

                                    int parStep = 0;
                                    MergeData pmcData = parentDataMap.get(parentId);
                                    if (pmcData != null && pmcData.getEcData() != null) {
                                        Map<Long, StageMcStatus> pStageMergeStatusMap = pmcData.getStageMergeStatusMap();
                                        StageMcStatus pStageMcStatus = pStageMergeStatusMap.getOrDefault(stageId, StageMcStatus.DefaultStageMcStatus);

                                        long parentTaskId = pStageMcStatus.getEcFlowTaskId();
                                        DynamicObject parTask = taskMap.get(parentTaskId);
                                        if (parTask != null) {
                                            parStep = parTask.getInt("flowstep.sort");
                                        }
                                    }
                                    if (lastStep < parStep) {
                                        tipNumbers.add(parentNumber);
                                    }
                                }
                                if (!tipNumbers.isEmpty()) {
                                    result.add(String.format(MergeMessage.CANT_LOW.getText(),
                                            orgNumber, String.join(",", tipNumbers)));
                                    isContinue = false;
                                }
                            }
                        }
                    }

                    // No parent write permission check is made before a stage EC BACK is queued.
                    if (isContinue) {
                        stageMcStatus.setEcFlowStatus("B");
                        //modify value
                        stageMergeStatusMap.put(stageId, stageMcStatus);
                        generateStageFlowDataAndTask(orgId, stageId, true);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Writes, in order, the org status rows, the stage status rows and the new BACK tasks, then
     * releases each stage's data locks for its (currency, org number) pairs, all inside one
     * transaction. Any exception marks the transaction for rollback and comes back as error text
     * instead of being thrown.
     */
    @Override
    protected ResultBox submit() {
        ResultBox result = ResultBox.of();
        //【数据状态】&& 【流程日志】&& 【数据锁】
        try (TXHandle tx = TX.required()) {
            try {
                // Empty queues are skipped, so no save call is made with nothing to save.
                if (!orgFlowStatusList.isEmpty()) {
                    SaveServiceHelper.save(orgFlowStatusList.toArray(new DynamicObject[0]));
                }
                if (!stageFlowStatusList.isEmpty()) {
                    SaveServiceHelper.save(stageFlowStatusList.toArray(new DynamicObject[0]));
                }
                if (!opTaskList.isEmpty()) {
                    SaveServiceHelper.save(opTaskList.toArray(new DynamicObject[0]));
                }

                // stageLockMap is filled only by generateStageFlowDataAndTask, so org-level BACKs
                // release no locks here.
                for (Map.Entry<Long, List<Pair<String, String>>> entry : stageLockMap.entrySet()) {
                    LockScopeServiceHelper.mergeBack(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), entry.getKey(), entry.getValue());
                }
            } catch (Exception e) {
                // Marking rollback undoes the saves already made in this block. The exception text
                // becomes the only message in the result.
                tx.markRollback();
                result.addError(e.toString());
            }

        }

        return result;
    }

    /**
     * 生成节点数据和打回的数据
     */
    private void generateStageFlowDataAndTask(long orgId, long stageId, boolean isEc) {
        // Rewinds the org's EC or PC status row for this stage to its previous task and queues a
        // BACK task plus the lock pairs for the stage. The step id comes from the flow step check
        // required to be present.
        long stepId = ctx.getFlowStep().getLong("id");
        Map<String, Object> resultMap = ctx.getDataMap();
        String opinion = (String) resultMap.get("opinion");

        // An org with no row for this stage gets no rewind but still gets a task and a lock pair.
        // That task's laststep and lasttask then stay 0.
        Map<Long, DynamicObject> org2StageMergeDataMap = isEc ? this.EC_STAGE_MAP.getOrDefault(stageId, new HashMap<>(10)) :
                this.PC_STAGE_MAP.getOrDefault(stageId, new HashMap<>(10));
        DynamicObject stageMcData = org2StageMergeDataMap.get(orgId);
        // Id for the new BACK task, taken from the global id generator before it is needed.
        long taskId = GlobalIdUtil.genGlobalLongId();
        long curTaskId = 0L;
        long curStepId = 0L;
        long lastTaskId = 0L;
        if (stageMcData != null) {
            curTaskId = stageMcData.getLong("flowtask.id");
            curStepId = stageMcData.getLong("flowtask.flowstep.id");
            lastTaskId = stageMcData.getLong("flowtask.lasttask.id");

            String lastOpType = "";
            // The status to restore comes from the previous task's step type: a commit step gives
            // the COMMIT code, a normal step the APPR code, any other type B. No previous task
            // also gives B, while a previous task id that is missing from taskMap leaves the empty
            // string.
            if (lastTaskId != 0L) {
                DynamicObject lastTask = taskMap.get(lastTaskId);
                if (lastTask != null) {
                    String stepType = lastTask.getString("flowstep.steptype");
                    if (FlowStepTypeEnum.COMMIT.getValue().equals(stepType)) {
                        lastOpType = StageOpTypeEnum.COMMIT.getCode();
                    } else if (FlowStepTypeEnum.NOMAL.getValue().equals(stepType)) {
                        lastOpType = StageOpTypeEnum.APPR.getCode();
                    } else {
                        lastOpType = "B";
                    }
                }
            } else {
                lastOpType = "B";
            }

            // The row now points at the previous task, undoing the current one, and is queued for
            // save.
            stageMcData.set("flowtask", lastTaskId);
            stageMcData.set("flowstatus", lastOpType);
            stageFlowStatusList.add(stageMcData);
        }

        // bizid comes from the org-level EC or PC row, not the stage row, so the org must have
        // that org-level row loaded.
        MergeData orgMergeData = mcDataMap.get(orgId);
        DynamicObject mcData = isEc ? orgMergeData.getEcData() : orgMergeData.getPcData();
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bcm_flowtask");
        task.set("id", taskId);
        task.set("bizid", mcData.getLong("id"));
        task.set("flowstep", stepId);
        // The current step and task become laststep and lasttask, linking the BACK to the task it
        // undoes.
        task.set("laststep", curStepId);
        task.set("lasttask", curTaskId);
        task.set("action", StageOpTypeEnum.BACK.getCode());
        task.set("actor", UserServiceHelper.getCurrentUserId());
        task.set("finishtime", TimeServiceHelper.now());
        task.set("opinion", opinion);
        task.set("traceid", RequestContext.get().getTraceId());
        // Lock plan for this stage and org number, 0 when none was loaded.
        task.set("datalockplan", this.stageDataLockPlanIds.getOrDefault(stageId, new HashMap<>(16)).getOrDefault(mcData.getString("orgnumber"), 0L));
        task.set("lockstage", stageId);

        opTaskList.add(task);

        // Example: stage 7, org A01 with currency CNY, EC side, OC enabled gives the pairs (CNY,
        // A01) and (OC, A01) under key 7. A PC BACK for the same stage appends its own pair to the
        // same list.
        List<Pair<String, String>> currencyOrgPairList = this.stageLockMap.getOrDefault(stageId, new ArrayList<>(10));
        currencyOrgPairList.add(Pair.onePair(mcData.getString("currencynumber"), mcData.getString("orgnumber")));

        if (isEnableOC && isEc) {
            //解锁OC
            currencyOrgPairList.add(Pair.onePair("OC", mcData.getString("orgnumber")));
        }
        stageLockMap.put(stageId, currencyOrgPairList);
    }

    /**
     * Org-level counterpart of the stage method. It rewinds the EC or PC org row with the same
     * previous-step rule and queues a BACK task with no lock stage, lock plan or lock pairs.
     */
    private void generateOrgFlowDataAndTask(long orgId, boolean isEc) {
        long stepId = ctx.getFlowStep().getLong("id");
        Map<String, Object> resultMap = ctx.getDataMap();
        String opinion = (String) resultMap.get("opinion");
        long taskId = GlobalIdUtil.genGlobalLongId();

        MergeData mergeData = mcDataMap.get(orgId);
        DynamicObject mcData = isEc ? mergeData.getEcData() : mergeData.getPcData();


        // The row is read directly, so the chosen EC or PC org row must exist; the guards in check
        // only lead here after reading its status.
        long curTaskId = mcData.getLong("flowtask.id");
        long curStepId = mcData.getLong("flowtask.flowstep.id");
        long lastTaskId = mcData.getLong("flowtask.lasttask.id");
        String lastOpType = "";
        if (lastTaskId != 0L) {
            DynamicObject lastTask = taskMap.get(lastTaskId);
            if (lastTask != null) {
                String stepType = lastTask.getString("flowstep.steptype");
                if (FlowStepTypeEnum.COMMIT.getValue().equals(stepType)) {
                    lastOpType = StageOpTypeEnum.COMMIT.getCode();
                } else if (FlowStepTypeEnum.NOMAL.getValue().equals(stepType)) {
                    lastOpType = StageOpTypeEnum.APPR.getCode();
                } else {
                    lastOpType = "B";
                }
            }
        } else {
            lastOpType = "B";
        }

        // Points the org row back at its previous task and queues it for save.
        mcData.set("flowtask", lastTaskId);
        mcData.set("flowstatus", lastOpType);
        this.orgFlowStatusList.add(mcData);

        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bcm_flowtask");
        task.set("id", taskId);
        task.set("bizid", mcData.getLong("id"));
        task.set("flowstep", stepId);
        task.set("laststep", curStepId);
        task.set("lasttask", curTaskId);
        task.set("action", StageOpTypeEnum.BACK.getCode());
        task.set("actor", UserServiceHelper.getCurrentUserId());
        task.set("finishtime", TimeServiceHelper.now());
        task.set("opinion", opinion);
        task.set("traceid", RequestContext.get().getTraceId());
        this.opTaskList.add(task);
    }

    /**
     * 获取当前阶段的下一阶段，未启用阶段顺序校验或没有下一阶段时返回0
     */
    private Long getNextStageId(Long currentStageId) {
        // Finds currentStageId in the level-ordered ids and returns the id after it. Example:
        // levels 1, 2 and 3 for stages 11, 22 and 33 give 33 for 22 and 0 for 33.
        long lastStageId = 0L;
        if (this.isCheckByStageLevel) {
            // This local list shadows the field of the same name: it holds every enabled stage,
            // not only the requested ones.
            List<Long> stageIdList = getCurrentStageIdList();
            int currentIndex = 0;
            // The loop does not stop at a match, so a repeated id resolves to its last position.
            for (int i = 0; i < stageIdList.size(); i++) {
                if (stageIdList.get(i).equals(currentStageId)) {
                    currentIndex = i;
                }
            }

            // The last stage in level order has no successor and keeps 0.
            if (currentIndex + 1 < stageIdList.size()) {
                lastStageId = stageIdList.get(currentIndex + 1);
            }
        }
        return lastStageId;
    }

    /**
     * 获取所有阶段的Id，按层级排序
     */
    private List<Long> getCurrentStageIdList() {
        // Returns the values in TreeMap key order, that is sorted by level string.
        List<Long> stageIdList = new ArrayList<>(5);
        for (Map.Entry<String, Long> entry : stageLevelMap.entrySet()) {
            stageIdList.add(entry.getValue());
        }
        return stageIdList;
    }

}
