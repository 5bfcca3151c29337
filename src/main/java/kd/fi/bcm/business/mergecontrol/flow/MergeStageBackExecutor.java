/*
 * Withdraws ("backs") one stage of the consolidation main flow for a batch of entity members, in
 * either the EC or the PC flow as chosen by the "isEc" entry of the context data map. init
 * bulk-loads the merge status of the selected entities and of the parents of their share nodes,
 * the flow tasks those rows point to, and several model parameters into instance maps. check walks
 * sortOrg against those maps and builds checkedList from the entities that may be withdrawn,
 * adding a message for each one it drops. submit reads checkedList, stageMap and taskMap, so it
 * relies on init and check having run first on the same instance. For each entity it rewinds the
 * stage row to its previous task, writes a new BACK task, and releases the related lock scopes,
 * all in one transaction.
 */
package kd.fi.bcm.business.mergecontrol.flow;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import kd.fi.bcm.business.mergecontrol.custom.MergeCustomServiceHelper;
import kd.fi.bcm.business.mergecontrol.custom.MergeFlowCustomService;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FlowStepTypeEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * 合并主流程阶段撤回执行器
 *
 */
public class MergeStageBackExecutor extends AbstractMergeFlowExecutor {

    /**
     * Merge data of the parents of every share node, keyed by parent id and filled in init. check
     * reads each parent's stage task from it to compare flow steps.
     */
    private Map<Long, MergeData> parentDataMap = new HashMap<>(16);

    /**
     * Share-node rows grouped by entity number, so one entity under several parents maps to
     * several rows. check silently skips an entity with no entry here: it gets no message and
     * never reaches checkedList.
     */
    private Map<String, List<DynamicObject>> orgShareMap  = new HashMap<>(16);

    /**
     * 撤回控制合并状态可以发起高层主体数据 true:表示撤回控制合并状态发起可以撤回下级  false: 反之
     */
    private boolean isBackNotCheckNotMergeOrg = false;

    /**
     * 上级与主体是否参与合并的设置
     */
    private Table<String, String, Boolean> orgIsMergeTable = HashBasedTable.create();

    /**
     * 此场景能够发起的主体合并方案
     */
    private Set<Long> sceneApplyOrgSchemeIds = new HashSet<>(16);

    /**
     * 主流程对应的主体数据
     */
    private final Map<Long, DynamicObject> stageMap= new HashMap<>(16);

    /**
     * 锁定方案ID
     */
    private Map<String, Long> dataLockPlanIds = new HashMap<>(16);

    /**
     * Stage ids keyed by the p2 string of each enabled stage. As a TreeMap it iterates in the
     * string order of those keys, and that order decides which stage counts as "next".
     */
    private final Map<String, Long> stageLevelMap = new TreeMap<>();

    /**
     * Set from "isValidateStageSeq". While false, getNextStageId returns 0 and both next-stage
     * checks in check are skipped.
     */
    private boolean isCheckByStageLevel = false;


    /**
     * Takes the parent's entity groups, regroups them with resetGroup, and copies them into a
     * TreeMap so the groups come out in ascending integer key order.
     */
    @Override
    protected TreeMap<Integer, List<DynamicObject>> sortGroup() {
        Map<Integer, List<DynamicObject>> orgGroup = super.getOrgGroup();
        orgGroup = resetGroup(orgGroup);
        return new TreeMap<>(orgGroup);
    }
    /**
     * Everything that depends on the stage loads only when a stage is set. The last three
     * parameters load even without one. With no stage the maps stay empty, and check stops early
     * with NONE_STAGE.
     */
    @Override
    protected void init() {
        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long yearId = ctx.getFyId();
        long periodId = ctx.getPeriodId();
        Map<String, Object> resultMap = ctx.getDataMap();
        String ecOrPc = (String)resultMap.get("isEc");
        long stageId = getStageId();
        if(stageId > 0) {
            List<Long> orgIds = sortOrg.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
            // The PC currency is used only when the context holds an effective PC number.
            // Otherwise it stays null, and both batch loads run with the PC flag false.
            String pcCurrencyNumber = ConvertServiceHelper.isEffectPcNumber(resultMap.get("pcCurrencyNumber")) ? resultMap.get("pcCurrencyNumber").toString() : null;
            mcDataMap = MergeStatusService.getInstance().batchLoadMcData(modelId, scenarioId, yearId, periodId, orgIds, Objects.nonNull(pcCurrencyNumber), pcCurrencyNumber);

            Set<String> orgNumbers = sortOrg.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
            periodStatusOpenOrgNumbers = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, orgNumbers, scenarioId, yearId, periodId, "datastatus");
            // 后置参数校验各期间是否开启
            OPEN_CM012 = ConfigServiceHelper.getBoolParam(modelId, "CM012");

            // Loads the share nodes of every selected entity for this version. Their parent ids
            // feed the second batch load below.
            DynamicObjectCollection orgColl = OrgServiceHelper.getAllShareOrgByVersion(modelId, scenarioId, yearId, periodId, orgNumbers);
            orgShareMap = orgColl.stream().collect(Collectors.groupingBy(o -> o.getString("number")));
            Set<Long> parentIds = orgColl.stream().map(o -> o.getLong("parent")).collect(Collectors.toSet());
            parentDataMap = MergeStatusService.getInstance().batchLoadMcData(modelId, scenarioId, yearId, periodId, parentIds, Objects.nonNull(pcCurrencyNumber), pcCurrencyNumber);

            // Collects current and previous task ids from every stage row, so that one query can
            // fill taskMap for both check and submit.
            Set<Long> taskIds = new HashSet<>(orgIds.size());
            mcDataMap.forEach((orgId, mergeData) -> {
                if ("EC".equals(ecOrPc)) {
                    List<DynamicObject> ecStageMergeData = mergeData.getEcStageMergeDataList();
                    for (DynamicObject stageData : ecStageMergeData) {
                        long taskId = stageData.getLong("flowtask.id");
                        if (taskId != 0) {
                            taskIds.add(taskId);
                        }
                        long lastTaskId = stageData.getLong("flowtask.lasttask.id");
                        if (lastTaskId != 0) {
                            taskIds.add(lastTaskId);
                        }
                        // Keeps only the stage row that locks the current stage. If several rows
                        // match, the last one wins.
                        if (stageId == stageData.getLong("lockstage.id")) {
                            stageMap.put(orgId, stageData);
                        }
                    }
                } else {
                    List<DynamicObject> pcStageMergeData = mergeData.getPcStageMergeDataList();
                    for (DynamicObject stageData : pcStageMergeData) {
                        long taskId = stageData.getLong("flowtask.id");
                        if (taskId != 0) {
                            taskIds.add(taskId);
                        }
                        long lastTaskId = stageData.getLong("flowtask.lasttask.id");
                        if (lastTaskId != 0) {
                            taskIds.add(lastTaskId);
                        }
                        if (stageId == stageData.getLong("lockstage.id")) {
                            stageMap.put(orgId, stageData);
                        }
                    }
                }
            });

            // Stage rows of the parents add their task ids too. putIfAbsent keeps an entity's own
            // row when a parent is also one of the selected entities.
            parentDataMap.forEach((parentId, pmcData) ->{
                if (pmcData != null && pmcData.getEcData() != null) {
                    List<DynamicObject> pEcStageMergeData = pmcData.getEcStageMergeDataList();
                    for (DynamicObject stageData : pEcStageMergeData) {
                        taskIds.add(stageData.getLong("flowtask.id"));
                        if (stageId == stageData.getLong("lockstage.id")) {
                            stageMap.putIfAbsent(parentId, stageData);
                        }
                    }
                    // The parent's entity-level EC row also contributes its current task.
                    long taskId = pmcData.getEcData().getLong("flowtask.id");
                    if (taskId != 0) {
                        taskIds.add(taskId);
                    }
                }
            });
            DynamicObjectCollection flowTasks = FlowStepServiceHelper.getFlowTasks(taskIds);
            taskMap = flowTasks.stream().collect(Collectors.toMap(t -> t.getLong("id"), t -> t));
            // When true, a parent that the merge-structure setting marks as not merging this
            // entity is left out of the parent-step check.
            isBackNotCheckNotMergeOrg = ConfigServiceHelper.getBoolParam(modelId, "isBackCheckOrgIsMerge");

            // Table of parent number (row) by entity number (column) holding the "participates in
            // merge" flag.
            orgIsMergeTable = InvestServiceHelper.getMergeStructInfoSetting(modelId,scenarioId,yearId,periodId);
            // Consolidation schemes this scenario may launch. An empty set disables the scheme
            // filter in check.
            sceneApplyOrgSchemeIds =DimensionServiceHelper.getSceneApplyOrgSchemeIds(modelId,scenarioId);

            List<Tuple<Long, String, String>> stageList  = StageServiceHelper.getEnableStageInfo(modelId, scenarioId);
            // Data-lock plan per entity number, stamped on each new task in submit, with 0 when
            // absent.
            dataLockPlanIds = DataLockHelper.getDataLockPlanIds(modelId, scenarioId, yearId, periodId, stageId, orgNumbers);
            stageList.forEach(r -> stageLevelMap.put(r.p2,r.p1));
        }
        isCheckByStageLevel = ConfigServiceHelper.getBoolParam(modelId, "isValidateStageSeq");
        // True when the model's currency dimension has an OC member. submit then also releases the
        // OC lock scope in the EC flow.
        isEnableOC = MemberReader.isExistMember(MemberReader.findModelNumberById(modelId), DimTypesEnum.CURRENCY.getNumber(), CurrencyEnum.OC.getNumber());
        // 业务参数
        isCheckStageStatus = ConfigServiceHelper.getBoolParam(modelId, "isFlowCommitCheckStageStatus");
    }

    /**
     * Produces a ResultBox of messages and rebuilds checkedList. Each entity runs through period,
     * plugin, currency, duplicate, step permission, flow status, conversion and parent-step
     * checks, and the first failure moves on to the next entity. The survivors then pass a
     * write-permission check on the entity tree.
     */
    @Override
    public ResultBox check() {
        ResultBox result = ResultBox.of();
        // An empty selection is reported as a plain message rather than an error.
        if (sortOrg.isEmpty()) {
            result.add(MergeMessage.EMPTY_DATA.getText());
            return result;
        }
        long stageId = getStageId();
        if (stageId == 0) {
            result.addError(MergeMessage.NONE_STAGE.getText());
            return result;
        }
        DynamicObject flowStep = ctx.getFlowStep();
        if (flowStep == null) {
            result.addError(MergeMessage.NONE_STEP.getText());
            return result;
        }

        long modelId = ctx.getModelId();
        Map<String, Object> resultMap = ctx.getDataMap();
        String ecOrPc = (String)resultMap.get("isEc");

        //处理层级需要添加权限组
        Set<Long> orgIds = sortOrg.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        Set<Long> permOrgIds = new HashSet<>(16);
        checkedList = new ArrayList<>(sortOrg.size());

        //check前置插件处理
        Map<Long, ResultBox> customCheckResult = new HashMap<>(16);
        // Custom plugins run only while the "isCustomCheckFlow" parameter is false. Later plugins
        // overwrite earlier results for the same entity id.
        if(!ConfigServiceHelper.getBoolParam(modelId, "isCustomCheckFlow")) {
            List<MergeFlowCustomService> customServiceList = MergeCustomServiceHelper.findCustomService();
            for (MergeFlowCustomService customService : customServiceList) {
                Map<Long, ResultBox> resultBoxMap = customService.customBackCheckFlow(modelId, ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), orgIds, 0L, "EC".equals(ecOrPc));
                if (resultBoxMap != null && !resultBoxMap.isEmpty()) {
                    customCheckResult.putAll(resultBoxMap);
                }
            }
        }

        for (DynamicObject org : sortOrg) {
            long orgId = org.getLong("id");
            String orgNumber = org.getString("number");
            // With CM012 on, an entity whose period is not open for data is skipped with a
            // message.
            if (OPEN_CM012 && !periodStatusOpenOrgNumbers.contains(orgNumber)){
                result.add(String.format(MergeMessage.NOT_OPENPERIOD.getText(), orgNumber));
                continue;
            }
            ResultBox resultBox = customCheckResult.get(orgId);
            if(resultBox != null && resultBox.isNotSuccess()){
                result.addError(resultBox.getMessageText());
                continue;
            }

            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);

            // The PC currency comes from the context when it is effective, otherwise from the
            // parent node. A node without a parent leaves it null.
            String ecCurrency = orgNode.getCurrency();
            String pcCurrency = null;
            if (ConvertServiceHelper.isEffectPcNumber(ctx.getDataMap().get("pcCurrencyNumber"))) {
                pcCurrency = ctx.getDataMap().get("pcCurrencyNumber").toString();
            }else if(orgNode.getParent() != null) {
                pcCurrency = orgNode.getParent().getCurrency();
            }
            // 顶层主体不允许发起上级合并
            if("PC".equals(ecOrPc)){
                // A parent numbered "Entity" is the dimension root, so the entity is top-level and
                // has no higher merge to withdraw.
                if(orgNode.getParent() != null && "Entity".equals(orgNode.getParent().getNumber())){
                    result.add(String.format(MergeMessage.ROOT_CANTPC.getText(), orgNumber));
                    continue;
                }
                // Equal EC and PC currencies mean there is no separate PC flow, so the entity is
                // skipped. Example: a CNY entity under a CNY parent.
                if(Objects.equals(ecCurrency,pcCurrency)) {
                    result.add(String.format(MergeMessage.SKIP_NONEPC.getText(), orgNumber));
                    continue;
                }
            }


            MergeData mergeData = mcDataMap.get(orgId);
            McStatus mcStatus = mergeData.getMergeStatus();
            Map<Long, StageMcStatus> stageMergeStatusMap = mergeData.getStageMergeStatusMap();
            Map<Long, List<DynamicObject>> stageAllConvertDataMap = mergeData.getStageAllConvertDataMap();

            StageMcStatus stageMcStatus = stageMergeStatusMap.getOrDefault(stageId, StageMcStatus.DefaultStageMcStatus);

            //过滤掉已经check的数据
            String org_currency_stage_key;
            if("EC".equals(ecOrPc)) {
                // The key joins number, currency and stage, for example "A|CNY|123". A shared
                // entity that appears twice in sortOrg is therefore checked only once per currency
                // and stage.
                org_currency_stage_key = orgNumber + '|' + ecCurrency + '|' + stageId;
            }else{
                org_currency_stage_key = orgNumber + '|' + pcCurrency + '|' + stageId;
            }
            if(! dealOrgNumber.add(org_currency_stage_key)){
                continue;
            }

            //校验主体权限
            long stageTaskId = "EC".equals(ecOrPc)? stageMcStatus.getEcFlowTaskId():stageMcStatus.getPcFlowTaskId();
            if (stageTaskId > 0) {
                DynamicObject curTask = taskMap.get(stageTaskId);
                if (curTask != null) {
                    int stepSort = curTask.getInt("flowstep.sort");
                    if (!mergeService.hasStepAuth(modelId, RequestContext.get().getCurrUserId(), stepSort, orgId)) {
                        result.add(String.format(MergeMessage.NONE_PERM.getText(), orgNumber));
                        continue;
                    }
                }
            }
            // 主体的共享节点
            List<DynamicObject> shareOrgs = orgShareMap.get(orgNumber);
            if(shareOrgs == null) {
                continue;
            }
            //个别
            //具体流程校验
            if("EC".equals(ecOrPc)) {
                // Only a stage whose EC flow is submitted or approved can be withdrawn.
                if (!stageMcStatus.getFlow().isSubmitOrApproval()) {
                    result.addError(String.format(MergeMessage.STAGE_EC_FLOW_IN_PROCESS.getText(), orgNumber));
                    continue;
                }
                //业务参数校验
                if (isCheckStageStatus) {
                    // With "isFlowCommitCheckStageStatus" on, a stage cannot be withdrawn while
                    // the entity-level EC flow is already submitted.
                    if (mcStatus.getFlow().isFlowSubmit()) {
                        result.addError(String.format(MergeMessage.CHECK_ORG_STATUS_FOR_BACK.getText(), orgNumber));
                        continue;
                    }
                }

                // A submitted or approved next stage blocks the withdrawal. nextStageId is 0 when
                // there is no next stage or ordering is off.
                Long nextStageId = getNextStageId(stageId);
                if (nextStageId > 0) {
                    StageMcStatus nextEcStageMcStatus = stageMergeStatusMap.getOrDefault(nextStageId, StageMcStatus.DefaultStageMcStatus);
                    if(nextEcStageMcStatus.getFlow().isSubmitOrApproval()) {
                        result.addError(String.format(MergeMessage.NEXT_STAGE_HAS_SUBMIT.getText(), orgNumber));
                        continue;
                    }
                }
                // 折算状态校验
                if (stageMcStatus.isExistOneConvertSubmit()) {
                    List<DynamicObject> allConvertData = stageAllConvertDataMap.get(stageId);
                    Set<String> pcCurrencyNumber  = new HashSet<>(shareOrgs.size());
                    for (DynamicObject dyn : allConvertData) {
                        String currencyNumber = dyn.getString("mergecontrol.currencynumber");
                        String flowStatus = dyn.getString("flowstatus");
                        String actionType = dyn.getString("flowtask.action");
                        if(pcCurrency != null) {
                            // 外币处理中
                            if ("C".equals(flowStatus)) {
                                pcCurrencyNumber.add(currencyNumber);
                            }
                            //汇率折算驳回
                            if (StageOpTypeEnum.APPR.getCode().equals(actionType) && "B".equals(flowStatus)) {
                                pcCurrencyNumber.add(currencyNumber);
                            }
                        }
                    }
                    if(! pcCurrencyNumber.isEmpty()) {
                        result.add(String.format(MergeMessage.NEED_PCBACK.getText(), orgNumber, String.join(",", pcCurrencyNumber)));
                        continue;
                    }
                }
                //校验上级组织的合并状态
                boolean isOpen = ParamSettingServiceHelper.getBoolean(modelId, "isNotCheckDirectLevelStatus");
                if(!isOpen) {
                    Set<String> tipNumbers = new HashSet<>(shareOrgs.size());
                    // 撤回时， 需要判断上级的状态
                    int lastStep = 0;
                    // 之前提交就有的数据
                    DynamicObject stageMergeStatusDy = stageMap.get(orgId);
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
                        //不是此场景能够发起的方案 直接跳过
                        if (!sceneApplyOrgSchemeIds.isEmpty() && !sceneApplyOrgSchemeIds.contains(parentNode.getProperty("cslscheme.id")))
                            continue;
                        //非合并报表的父级主体 不校验
                        MergeDataSourceEnum mergeDataSourceEnum = MergeControlHelper.getMergeSource(modelId, ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), parentId);
                        // Only parents whose merge source is SIRpt are compared.
                        boolean isSIRpt = mergeDataSourceEnum.getIndex().equals(MergeDataSourceEnum.SIRpt.getIndex());
                        if(!isSIRpt) {
                            continue;
                        }

                        String parentNumber = parentNode.getNumber();
                        // A parent is compared unless it is the root, is excluded by the not-merge
                        // setting, or the share node is a disposed business change while
                        // "isFlowCommitByBizChange" is on. A missing table cell yields null, not
                        // FALSE, so that parent is still compared.
                        if (!"Entity".equals(parentNumber) && !(isBackNotCheckNotMergeOrg && Boolean.FALSE.equals(orgIsMergeTable.get(parentNumber, orgNumber))) && !(ConfigServiceHelper.getBoolParam(modelId, "isFlowCommitByBizChange") && EntityVersioningUtil.checkEntityIsBizChangeDispose(modelId,shareOrgId, ctx.getFyId(), ctx.getPeriodId()))) {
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
                            // A parent already past the entity's previous step blocks the
                            // withdrawal. Example: lastStep 2 and parStep 3 add the parent, while
                            // equal steps pass.
                            if (lastStep < parStep) {
                                tipNumbers.add(parentNumber);
                            }
                        }
                    }
                    if (!tipNumbers.isEmpty()) {
                        result.add(String.format(MergeMessage.CANT_LOW.getText(), orgNumber, String.join(",", tipNumbers)));
                        continue;
                    }
                }
            }
            //管报校验
            if("PC".equals(ecOrPc)) {
                // PC mode mirrors the EC rules but reads the PC flow fields.
                if (!stageMcStatus.getPcFlow().isSubmitOrApproval()) {
                    result.addError(String.format(MergeMessage.STAGE_PC_FLOW_IN_PROCESS.getText(), orgNumber));
                    continue;
                }
                if (isCheckStageStatus && mcStatus.getPcFlow().isFlowSubmit()) {
                    result.addError(String.format(MergeMessage.CHECK_ORG_STATUS_FOR_BACK.getText(), orgNumber));
                    continue;
                }
                //下一阶段有已提交数据
                Long nextStageId = getNextStageId(stageId);
                if(nextStageId > 0){
                    StageMcStatus nextPcStageMcStatus = stageMergeStatusMap.getOrDefault(nextStageId, StageMcStatus.DefaultStageMcStatus);
                    // Here the next stage blocks only when its PC flow is submitted
                    // (isFlowSubmit), unlike the EC branch, which also treats approved as
                    // blocking.
                    if(nextPcStageMcStatus.getPcFlow().isFlowSubmit()) {
                        result.addError(String.format(MergeMessage.NEXT_STAGE_PC_HAS_SUBMIT.getText(), orgNumber));
                        continue;
                    }
                }
                //校验上级组织的合并状态
                boolean isOpen = ParamSettingServiceHelper.getBoolean(modelId, "isNotCheckDirectLevelStatus");
                if (!isOpen) {
                    Set<String> tipNumbers = new HashSet<>(shareOrgs.size());
                    // 撤回时，需要判断上级的状态
                    int lastStep = 0;
                    // 之前提交就有的数据
                    DynamicObject stageMergeStatusDy = stageMap.get(orgId);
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
                        //不是此场景能够发起的方案 直接跳过
                        if (!sceneApplyOrgSchemeIds.isEmpty() && !sceneApplyOrgSchemeIds.contains(parentNode.getProperty("cslscheme.id")))
                            continue;
                        //非合并报表的父级主体 不校验
                        MergeDataSourceEnum mergeDataSourceEnum = MergeControlHelper.getMergeSource(modelId, ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), parentId);
                        boolean isSIRpt = mergeDataSourceEnum.getIndex().equals(MergeDataSourceEnum.SIRpt.getIndex());
                        if (!isSIRpt) {
                            continue;
                        }

                        String parentNumber = parentNode.getNumber();
                        String sharePcCurrency = parentNode.getCurrency();
                        // On top of the EC conditions, a parent is compared only when its currency
                        // equals this entity's PC currency.
                        if (Objects.equals(pcCurrency, sharePcCurrency) && !"Entity".equals(parentNumber) && !(isBackNotCheckNotMergeOrg && Boolean.FALSE.equals(orgIsMergeTable.get(parentNumber, orgNumber))) && !(ConfigServiceHelper.getBoolParam(modelId, "isFlowCommitByBizChange") && EntityVersioningUtil.checkEntityIsBizChangeDispose(modelId,shareOrgId, ctx.getFyId(), ctx.getPeriodId()))) {
                            int parStep = 0;

                            MergeData pmcData = parentDataMap.get(parentId);
                            if (pmcData != null && pmcData.getEcData() != null) {
                                Map<Long, StageMcStatus> pStageMergeStatusMap = pmcData.getStageMergeStatusMap();
                                StageMcStatus pStageMcStatus = pStageMergeStatusMap.getOrDefault(stageId, StageMcStatus.DefaultStageMcStatus);
                                // The parent's step is taken from its EC stage task id in this
                                // branch as well.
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
                    }
                    if (!tipNumbers.isEmpty()) {
                        result.add(String.format(MergeMessage.CANT_LOW.getText(), orgNumber, String.join(",", tipNumbers)));
                        continue;
                    }
                }
            }
            // The entity and its parent, unless the parent is NotFoundTreeNode, join the set sent
            // to the write-permission query.
            permOrgIds.add(orgId);
            if(orgNode.getParent() != IDNumberTreeNode.NotFoundTreeNode) {
                permOrgIds.add(orgNode.getParent().getId());
            }
            checkedList.add(org);
        }

        if(!permOrgIds.isEmpty()){
            // The dimension id is read from the first id in the set, since all ids are entity
            // members of one model.
            IDNumberTreeNode firstNode = MemberReader.findEntityMemberById(modelId, permOrgIds.iterator().next());
            PermissionService permissionService = PermissionServiceImpl.getInstance(modelId);
            // 权限校验
            Set<Long> writePermSet = permissionService.matchWritePermMembers(firstNode.getDimId(), "bcm_entitymembertree", permOrgIds);
            Iterator<DynamicObject> iterator = checkedList.iterator();
            while (iterator.hasNext()){
                DynamicObject org = iterator.next();
                long orgId = org.getLong("id");
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
                IDNumberTreeNode parentNode = orgNode.getParent();
                String orgNumber = orgNode.getNumber();
                // With CM021 on, permission is checked on the parent instead of the entity, unless
                // the parent is the root or the entity number is in the exception list. Example:
                // entity A under P needs write rights on P.
                boolean boolParam = ConfigServiceHelper.getBoolParam(modelId, ConfigEnum.CM021.getNumber());
                Set<String> exceptOrgs = new HashSet<>(8);
                if (boolParam)
                    exceptOrgs = MemberPermHelper.getExceptOrgs(modelId);
                if (parentNode != IDNumberTreeNode.NotFoundTreeNode && !"Entity".equals(parentNode.getNumber()) && boolParam && !exceptOrgs.contains(orgNumber))
                    orgId = parentNode.getId();
                // Entities without write permission are removed from checkedList through the
                // iterator, so submit never sees them.
                if(! writePermSet.contains(orgId)){
                    result.add(String.format(MergeMessage.NONE_PARENTPERM.getText(), orgNumber));
                    iterator.remove();
                }
            }
        }
        return result;
    }

    /**
     * Builds updated stage rows, new BACK task rows and the currency-entity pairs to unlock, then
     * writes all three inside one transaction. An empty checkedList returns an empty result
     * without writing.
     */
    @Override
    protected ResultBox submit() {
        ResultBox result = ResultBox.of();
        if(checkedList.isEmpty()){
            return result;
        }
        long modelId = ctx.getModelId(), scenarioId = ctx.getScenarioId(), yearId = ctx.getFyId(), periodId = ctx.getPeriodId();
        long stepId = ctx.getFlowStep().getLong("id"), stageId = getStageId();
        Map<String, Object> resultMap = ctx.getDataMap();
        String ecOrPc = (String)resultMap.get("isEc");
        String opinion = (String)resultMap.get("opinion");

        List<DynamicObject> taskList = new ArrayList<>(checkedList.size());
        List<DynamicObject> mcList = new ArrayList<>(checkedList.size());
        List<Pair<String, String>> currencyOrgPairList = new ArrayList<>(checkedList.size());
        for (DynamicObject dyn : checkedList) {
            long memberId = dyn.getLong("id");
            // Each withdrawn entity gets a fresh global id for its new task.
            long taskId = GlobalIdUtil.genGlobalLongId();
            MergeData mergeData = mcDataMap.get(memberId);
            DynamicObject mcData;
            if ("EC".equals(ecOrPc)) {
                mcData = mergeData.getEcData();
            } else {
                mcData = mergeData.getPcData();
            }
            // Entities without a stage row for the current stage get no update and no task.
            DynamicObject stageMcData = stageMap.get(memberId);
            if (stageMcData != null) {
                long curTaskId = stageMcData.getLong("flowtask.id");
                long curStepId = stageMcData.getLong("flowtask.flowstep.id");
                long lastTaskId = stageMcData.getLong("flowtask.lasttask.id");
                String lastOpType = "";
                // The restored status follows the step type of the previous task: COMMIT gives the
                // COMMIT code, NOMAL gives the APPR code, and any other type gives "B" and queues
                // the entity's lock scope for release. If the previous task id is set but not in
                // taskMap, the status stays empty and nothing is queued.
                if(lastTaskId != 0) {
                    DynamicObject lastTask = taskMap.get(lastTaskId);
                    if(lastTask != null) {
                        String stepType = lastTask.getString("flowstep.steptype");
                        if (FlowStepTypeEnum.COMMIT.getValue().equals(stepType)) {
                            lastOpType = StageOpTypeEnum.COMMIT.getCode();
                        } else if (FlowStepTypeEnum.NOMAL.getValue().equals(stepType)) {
                            lastOpType = StageOpTypeEnum.APPR.getCode();
                        } else {
                            lastOpType = "B";
                            currencyOrgPairList.add(Pair.onePair(mcData.getString("currencynumber"), mcData.getString("orgnumber")));
                            // 层次一致 只添加EC的列表
                            if(isEnableOC && "EC".equals(ecOrPc)) {
                                currencyOrgPairList.add(Pair.onePair("OC", mcData.getString("orgnumber")));
                            }
                        }
                    }
                }else{
                    currencyOrgPairList.add(Pair.onePair(mcData.getString("currencynumber"), mcData.getString("orgnumber")));
                    // 层次一致 只添加EC的列表
                    if(isEnableOC && "EC".equals(ecOrPc)) {
                        currencyOrgPairList.add(Pair.onePair("OC", mcData.getString("orgnumber")));
                    }
                    lastOpType = "B";
                }

                // Points the stage row back at the previous task, rewinding it by one step.
                stageMcData.set("flowtask", lastTaskId);
                stageMcData.set("flowstatus", lastOpType);
                mcList.add(stageMcData);

                DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bcm_flowtask");
                task.set("id", taskId);
                task.set("bizid", mcData.getLong("id"));
                task.set("flowstep", stepId);
                // laststep and lasttask link the new BACK task to the task being undone, so the
                // task chain stays walkable.
                task.set("laststep", curStepId);
                task.set("lasttask", curTaskId);
                task.set("action", StageOpTypeEnum.BACK.getCode());
                task.set("actor", UserServiceHelper.getCurrentUserId());
                task.set("finishtime", TimeServiceHelper.now());
                task.set("opinion", opinion);
                task.set("traceid", RequestContext.get().getTraceId());
                task.set("datalockplan", dataLockPlanIds.getOrDefault(mcData.getString("orgnumber"), 0L));
                task.set("lockstage", stageId);
                taskList.add(task);
            }
        }
        // TX.required wraps the update, the task save and the lock release, so a failure rolls all
        // three back. The exception text is returned as an error.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.update(mcList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(taskList.toArray(new DynamicObject[0]));
                LockScopeServiceHelper.mergeBack(modelId, scenarioId, yearId, periodId, stageId, currencyOrgPairList);
            } catch (Exception e) {
                tx.markRollback();
                result.addError(e.toString());
            }
        }
        return result;
    }
    /**
     * Returns 0 when the context has no stage. check treats 0 as "no stage".
     */
    private long getStageId() {
        DynamicObject stage = ctx.getStage();
        if (stage != null) {
            return stage.getLong("id");
        }
        return 0;
    }

    /**
     * With ordering on, returns the stage id that follows currentStageId in stageLevelMap order,
     * or 0 at the end of the list or when ordering is off. Example: ids [11, 12, 13] and current
     * 12 give 13.
     */
    private Long getNextStageId(Long currentStageId) {
        long lastStageId = 0L;
        if (isCheckByStageLevel) {
            List<Long> stageIdList = getCurrentStageIdList();
            int currentIndex = 0;
            for (int i = 0; i < stageIdList.size(); i++) {
                if (stageIdList.get(i).equals(currentStageId)) {
                    currentIndex = i;
                }
            }
            if (currentIndex + 1 < stageIdList.size()) {
                lastStageId = stageIdList.get(currentIndex + 1);
            }
        }
        return lastStageId;
    }

    /**
     * Copies stageLevelMap values in the map's key order, which is the order getNextStageId walks.
     */
    private List<Long> getCurrentStageIdList() {
        List<Long> stageIdList = new ArrayList<>(5);
        for (Map.Entry<String, Long> entry : stageLevelMap.entrySet()) {
            stageIdList.add(entry.getValue());
        }
        return stageIdList;
    }
}
