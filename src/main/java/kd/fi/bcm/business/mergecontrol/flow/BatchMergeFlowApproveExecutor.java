/*
 * Checks a batch submit or approval of consolidation flow for a set of organizations and stages,
 * then builds and saves the flow status rows, flow task records and stage lock entries that
 * result. init loads the merge data per org, the stage rows per stage, the referenced flow tasks
 * and many model parameters into fields. check walks the orgs in sortOrg and runs each
 * org/currency/stage key through an ordered chain of checks. For each key that passes, it appends
 * to orgFlowStatusList, stageFlowStatusList, opTaskList and stageLockMap, which submit writes in
 * one transaction. The calls must run in the order init, check, submit, because each one reads
 * fields the one before it fills.
 */
package kd.fi.bcm.business.mergecontrol.flow;

import java.util.ArrayList;
import java.util.Collections;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.allinone.model.StageMcStatus;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.dimension.datalock.DataLockHelper;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.datalock.StageServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.taskmanage.helper.TaskRecordServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.util.DataCollectUtils;

/**
 * 合并控制流转（批量 审批处理/逐级审批处理）Executor
 */
public class BatchMergeFlowApproveExecutor extends AbstractMergeFlowExecutor {

    public static final Log logger = LogFactory.getLog(BatchMergeFlowApproveExecutor.class);
    /**
     * 是否处理组织汇总维度
     */
    public boolean dealOrgFlow = true;
    /**
     * Stage ids taken from the data map entry "stageIdList". The entry replaces this empty default
     * only when it holds a List. init skips ids at or below zero when it loads stage data, but
     * check still iterates every id in the list.
     */
    List<Long> stageIdList = new ArrayList<>(10);
    /**
     * 阶段合并数据，key：阶段，v：{key:组织id，v：bcm_stagecontrolstatus}
     */
    private final Map<Long, Map<Long, DynamicObject>> EC_STAGE_MAP = new HashMap<>(16);
    /**
     * Same shape as EC_STAGE_MAP (stage id to org id to stage row), filled from each org's PC
     * stage list instead of its EC stage list. Stages with no matching rows still get an empty
     * inner map.
     */
    private final Map<Long, Map<Long, DynamicObject>> PC_STAGE_MAP = new HashMap<>(16);
    /**
     * 阶段数据锁定方案，key:阶段id，v:{key:组织编码，v:数据锁定方案id}
     */
    private final Map<Long, Map<String, Long>> stageDataLockPlanIds = new HashMap<>(16);
    /**
     * 用于存储业务模型生效的阶段，稍后用于判断阶段序时控制
     * key：阶段层级，v：阶段id
     */
    private final Map<String, Long> stageLevelMap = new TreeMap<>();
    /**
     * Set from the model parameter isValidateStageSeq. While it is false, getLastStageId always
     * returns 0, so the previous-stage checks in check never fire.
     */
    private boolean isCheckByStageLevel = false;
    /**
     * 是否进行总账关账状态校验
     */
    boolean isCheckGLStatus = false;
    /**
     * 不进行关账状态校验的组织
     */
    private final Set<String> checkGLStatusExcludeOrgNumbers = new HashSet<>(16);
    /**
     * 总体合并流转 数据
     */
    private List<DynamicObject> orgFlowStatusList = new ArrayList<>(10);
    /**
     * 阶段合并流转 数据
     */
    private List<DynamicObject> stageFlowStatusList = new ArrayList<>(10);
    /**
     * 流转任务
     */
    private List<DynamicObject> opTaskList = new ArrayList<>(10);
    /**
     * 阶段锁定/解锁 数据
     * Map< stageId, List < pair < currencyNumber, orgNumber>> >
     */
    private Map<Long, List<Pair<String, String>>> stageLockMap = new HashMap<>(16);
    /**
     * Set from the parameter isFlowCommitCheckAdjustStatus. When true, init fills
     * unAuditAdjustOrgNumbers, and only the EC org-level branch of check consults it.
     */
    private boolean isCheckAdjustStatus = false;
    /**
     * Org numbers that have at least one adjustment entry whose status is not "3" for the current
     * model, scenario, year and period. It stays empty when the adjust check is off.
     */
    private Set<String> unAuditAdjustOrgNumbers = new HashSet<>(16);
    /**
     * First element of the CM044 parameter pair. It gates the checkstatus test, which applies only
     * to non-leaf orgs on commit in the EC org-level branch.
     */
    private boolean isCheckRecord = false;
    /**
     * Second element of the CM044 pair. Orgs listed here skip the checkstatus test, and an empty
     * set exempts no org.
     */
    private Set<String> notCheckOrgNumbers = new HashSet<>(16);

    /**
     * Reorders the superclass org groups by integer key in descending order: the comparator o2 -
     * o1 puts larger keys first. For example, groups keyed 1, 2 and 3 iterate as 3, 2, 1.
     */
    @Override
    protected TreeMap<Integer, List<DynamicObject>> sortGroup() {
        Map<Integer, List<DynamicObject>> orgGroup = super.getOrgGroup();
        TreeMap<Integer, List<DynamicObject>> treeMap = new TreeMap<>((o1, o2) -> o2 - o1);
        treeMap.putAll(orgGroup);
        return treeMap;
    }

    /**
     * Fills every lookup that check needs, in a fixed order. Merge data is loaded first because
     * the stage maps and task ids are derived from it, and all task ids must be gathered before
     * the single flow-task query.
     */
    @Override
    protected void init() {
        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long yearId = ctx.getFyId();
        long periodId = ctx.getPeriodId();
        Map<String, Object> resultMap = ctx.getDataMap();
        // 前置参数处理
        dealOrgFlow = (Boolean) (resultMap.getOrDefault("orgFlow", true));
        // Only a List value replaces stageIdList. Its elements are cast to Long unchecked, so a
        // list holding other types would fail later, when an element is unboxed.
        Object stageIdListOb = resultMap.get("stageIdList");
        if (stageIdListOb instanceof List) {
            stageIdList = (List<Long>) resultMap.get("stageIdList");
        }
        // Ids go to the merge data loader; numbers go to the period-status, lock-plan and config
        // lookups, which are keyed by org number.
        List<Long> orgIds = sortOrg.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        Set<String> orgNumbers = sortOrg.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
        // 期间开启状态校验参数
        OPEN_CM012 = ConfigServiceHelper.getBoolParam(modelId, "CM012");
        // 获取当前年、期间、场景、组织 下所有数据状态管理分录中开启状态的组织列表
        periodStatusOpenOrgNumbers = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, orgNumbers, scenarioId, yearId, periodId, "datastatus");
        // 批量加载合并相关数据
        String pcCurrencyNumber = (ConvertServiceHelper.isEffectPcNumber(resultMap.get("pcCurrencyNumber"))) ? resultMap.get("pcCurrencyNumber").toString() : null;
        // The second flag is true only when the data map held a valid PC currency number. In that
        // case the same number is passed as the currency to load; otherwise it is null.
        mcDataMap = MergeStatusService.getInstance().batchLoadMcData(modelId, scenarioId, yearId, periodId, orgIds, Objects.nonNull(pcCurrencyNumber) , pcCurrencyNumber);
        // Collects every flow task id referenced by the loaded rows, so that one call to
        // getFlowTasks can fetch them all instead of one query per org.
        Set<Long> taskIds = new HashSet<>(orgIds.size());
        // 获取阶段锁定方案
        for (Long stageId : stageIdList) {
            // Non-positive stage ids get neither a lock plan nor an entry in EC_STAGE_MAP or
            // PC_STAGE_MAP.
            if (stageId <= 0L) {
                continue;
            }
            // 获取阶段数据锁定方案
            stageDataLockPlanIds.putIfAbsent(stageId, DataLockHelper.getDataLockPlanIds(modelId, scenarioId, yearId, periodId, stageId, orgNumbers));
            // 处理merge数据
            Map<Long, DynamicObject> ecFlowData = EC_STAGE_MAP.get(stageId);
            // An existing inner map is reused, so a stage id that appears twice in stageIdList
            // adds to the same map rather than replacing it.
            Map<Long, DynamicObject> pcFlowData = PC_STAGE_MAP.get(stageId);
            // Missing inner maps are created here, so after the loop every positive stage id has
            // an entry in both stage maps, even an empty one.
            if (ecFlowData == null) {
                ecFlowData = new HashMap<>(10);
            }
            if (pcFlowData == null) {
                pcFlowData = new HashMap<>(10);
            }
            // Effectively final copies, so that the lambda below can write into the maps.
            Map<Long, DynamicObject> finalEcFlowData = ecFlowData;
            Map<Long, DynamicObject> finalPcFlowData = pcFlowData;
            // For every org, scans both the EC and PC stage row lists. Each row's task id goes
            // into taskIds whichever stage it belongs to, and without the zero filter used for org
            // rows below. Only rows whose lockstage matches the current stage are kept. If an org
            // had two rows for the same stage, the last one scanned would win.
            mcDataMap.forEach((orgId, mergeData) -> {
                List<DynamicObject> ecStageMergeData = mergeData.getEcStageMergeDataList();
                for (DynamicObject stageData : ecStageMergeData) {
                    taskIds.add(stageData.getLong("flowtask.id"));
                    // stageId is a Long and getLong returns a long, so the Long is unboxed and the
                    // ids are compared by value.
                    if (stageId == stageData.getLong("lockstage.id")) {
                        finalEcFlowData.put(orgId, stageData);
                    }
                }
                List<DynamicObject> pcStageMergeData = mergeData.getPcStageMergeDataList();
                for (DynamicObject stageData : pcStageMergeData) {
                    taskIds.add(stageData.getLong("flowtask.id"));
                    if (stageId == stageData.getLong("lockstage.id")) {
                        finalPcFlowData.put(orgId, stageData);
                    }
                }
            });
            // Stores the maps back, which is needed when they were newly created above.
            EC_STAGE_MAP.put(stageId, finalEcFlowData);
            PC_STAGE_MAP.put(stageId, finalPcFlowData);
        }
        // Org-level EC and PC rows add their task ids only when org flow is handled. Zero ids mean
        // no task yet and are left out.
        if (dealOrgFlow) {
            mcDataMap.forEach((o3, m) -> {
                //本币数据
                DynamicObject ecData = m.getEcData();
                //折算数据
                DynamicObject pcData = m.getPcData();
                if (ecData != null) {
                    long taskId = ecData.getLong("flowtask.id");
                    if (taskId != 0L) {
                        taskIds.add(taskId);
                    }
                }
                if (pcData != null) {
                    long taskId = pcData.getLong("flowtask.id");
                    if (taskId != 0L) {
                        taskIds.add(taskId);
                    }
                }
            });
        }
        // A single query for all collected ids. taskMap then lets check resolve any task id
        // without another round trip.
        DynamicObjectCollection flowTasks = FlowStepServiceHelper.getFlowTasks(taskIds);
        // taskIds is a Set, so each id is asked for once. Collectors.toMap throws
        // IllegalStateException if the result holds the same id twice.
        taskMap = flowTasks.stream().collect(Collectors.toMap(t -> t.getLong("id"), t -> t));
        //判断流程是否有阶段序时控制
        List<Tuple<Long, String, String>> stageList = StageServiceHelper.getEnableStageInfo(modelId, scenarioId);
        // stageLevelMap is keyed by the level string (p2) and holds the stage id (p1). As a
        // TreeMap, it orders levels by string comparison: levels "1", "2" and "10" iterate as "1",
        // "10", "2". A later stage with the same level replaces the earlier one.
        stageList.forEach(r -> stageLevelMap.put(r.p2, r.p1));
        isCheckByStageLevel = ConfigServiceHelper.getBoolParam(modelId, "isValidateStageSeq");
        //报表提交状态校验
        checkReportSubmit = ConfigServiceHelper.getCM024CheckReportSubmit(modelId);
        // Exempt orgs are loaded only when the report-submit check is on; otherwise the inherited
        // set is left as it is.
        if (checkReportSubmit) {
            notCheckReportSubmitOrgNumbers = ConfigServiceHelper.getCM024IgnoreCheckOrg(modelId, scenarioId, yearId, periodId);
        }
        //总账关账状态校验参数(CM018)
        isCheckGLStatus = ConfigServiceHelper.getBoolParam(modelId, "CM018", "checkreport");
        //仅月报场景的月度期间进行关账校验
        String yearNum = ctx.getFyNum();
        String periodNum = ctx.getPeriodNum();
        // The general-ledger close check applies only when the scenario number is "MRpt", the year
        // number starts with "FY" and the period number starts with "M_M". check relies on these
        // prefixes when it strips them with substring.
        boolean isMonth = "MRpt".equals(ctx.getScenariodNum()) &&
                (yearNum != null && yearNum.startsWith("FY")) &&
                (periodNum != null && periodNum.startsWith("M_M"));
        isCheckGLStatus = isCheckGLStatus && isMonth;
        // Org numbers exempt from the ledger close check come from the CM018 ledger-setting
        // entries that are shown. They are loaded only when the check survived the monthly test.
        if (isCheckGLStatus) {
            QFBuilder qf = new QFBuilder("model", "=", modelId);
            qf.add("number", "=", "CM018");
            qf.add("dentity.isshow", "=", "1");
            // Each row gives a member number, its object id and a range value, which together
            // describe a member range in the entity tree.
            DynamicObjectCollection dyc = QueryServiceHelper.query("bcm_checkledgersetting", "number, dentity.num, dentity.rangevalue, dentity.oid", qf.toArray());
            // Each setting row expands its range into member numbers under member permissions, and
            // the results are unioned into checkGLStatusExcludeOrgNumbers.
            dyc.forEach(p -> {
                Set<String> entitySet = QueryMemberDetailsHelper.queryMemberNumbersByRange("bcm_entitymembertree", LongUtil.toLong(p.getString("dentity.oid")), p.getString("dentity.num"), p.getInt("dentity.rangevalue"), String.valueOf(modelId), DetailTypeEnum.MEMBERPERM);
                checkGLStatusExcludeOrgNumbers.addAll(entitySet);
            });
        }
        // 是否启用Oc币种
        isEnableOC = MemberReader.isExistMember(MemberReader.findModelNumberById(modelId), DimTypesEnum.CURRENCY.getNumber(), CurrencyEnum.OC.getNumber());
        // 是否校验调整状态
        isCheckAdjustStatus = ConfigServiceHelper.getBoolParam(modelId, "isFlowCommitCheckAdjustStatus");
        if (isCheckAdjustStatus) {
            // 查询存在状态不为3的调整分录的组织
            QFBuilder statusQF = new QFBuilder("status", "!=", "3");
            // Passes the filter status != "3" to the adjustment query, so only orgs with such
            // entries come back.
            unAuditAdjustOrgNumbers = AdjustQueryServiceHelper.queryAdjustExistOrgSetFast(modelId, scenarioId, yearId, periodId, new HashSet<>(orgIds), statusQF.toList());
        }
        // 是否检查阶段状态(参数为true后，将会检查所有阶段状态，必须全部提交才允许流转)
        isCheckStageStatus = ConfigServiceHelper.getBoolParam(modelId, "isFlowCommitCheckStageStatus");
        // CM044 校验参数
        Pair<Boolean, Set<String>> cm044CheckParam = MergeControlHelper.getCM044CheckParam(modelId, ctx.getScenariodNum());
        // Copies the CM044 flag and the exempt orgs, for use by the checkstatus test in check.
        isCheckRecord = cm044CheckParam.p1;
        notCheckOrgNumbers = cm044CheckParam.p2;
    }

    /**
     * Builds a ResultBox of messages per org and records flow data only for keys that pass every
     * check. An org can pass for some keys and fail for others. Each org/currency/stage key stops
     * at its first failing check, so it gets at most one message.
     */
    @Override
    protected ResultBox check() {
        // A single result collects messages for all orgs. One org failing does not stop the orgs
        // after it.
        ResultBox result = ResultBox.of();

        // An empty org selection returns one plain message through add, not addError, and builds
        // no flow data.
        if (sortOrg.isEmpty()) {
            result.add(MergeMessage.EMPTY_DATA.getText());
            return result;
        }
        // Without a flow step there is no step id for the permission check and no step sort for
        // the level check, so nothing can be judged.
        DynamicObject flowStep = ctx.getFlowStep();
        if (null == flowStep) {
            result.addError(MergeMessage.NONE_STEP.getText());
            return result;
        }
        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long yearId = ctx.getFyId();
        long periodId = ctx.getPeriodId();
        // stepId is checked against each org's approver permission; stepSort is compared with the
        // step of each row's current task.
        long stepId = flowStep.getLong("id");
        int stepSort = flowStep.getInt("sort");
        // 操作编码
        Map<String, Object> resultMap = ctx.getDataMap();
        // The operation code decides submit versus approval. It is also written as the flowstatus
        // and action on every row and task built below.
        String opType = (String) resultMap.get("stageoptype");
        // 是否提交
        boolean isSubmit = StageOpTypeEnum.COMMIT.getCode().equals(opType);
        // 提取缓存的组织编码集合
        Set<String> orgNumbers = sortOrg.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
        // 获取缓存的流转审批人
        Map<String, DynamicObject> org2Perm = mergeService.getApprPerm(modelId, orgNumbers);
        // 初始化容器
        orgFlowStatusList.clear();
        // Clearing these collections means that running check again does not carry over rows from
        // an earlier call into submit. dealOrgNumber is not reset here, so keys handled earlier
        // stay skipped.
        stageFlowStatusList.clear();
        opTaskList.clear();
        stageLockMap.clear();
        // 内控未识别错误是否进行校验
        boolean isCommitCheck = !Boolean.TRUE.equals(resultMap.get("forcecommit"));
        // 是否提交时进行内控不一致校验
        isCommitCheck = isCommitCheck && ConfigServiceHelper.getBoolParam(modelId, "CM004");
        // Stays empty unless the internal-check test is active, so every org is then checked.
        Set<String> notCheckChkOrg = new HashSet<>();
        //只有在提交合并数据是才需要进行内控未识别的校验
        if (isCommitCheck) {
            notCheckChkOrg = ConfigServiceHelper.getConfigOfCMO04(modelId).p2;
        }
        // 是否按合并处理状态控制流转
        boolean isCheckMergeStatus = ConfigServiceHelper.getBoolParam(modelId, "isFlowCommitByMergeStatus");
        // Narrows the field to commit operations. The field is overwritten, so once a non-commit
        // check has run it stays false for later calls.
        isCheckGLStatus = isCheckGLStatus && StageOpTypeEnum.COMMIT.getCode().equals(opType);
        // These are used only when the ledger check is on. They stay empty otherwise.
        String GLYearNum = "";
        String GLPeriodNum = "";
        if (isCheckGLStatus) {
            // Strips the prefixes that init verified: a year number "FY" followed by digits yields
            // just the digits, and a period "M_M05" yields "05".
            GLYearNum = ctx.getFyNum().substring(2);
            GLPeriodNum = ctx.getPeriodNum().substring(3);
        }
        // sortOrg order decides which org claims a shared key first in dealOrgNumber.
        for (DynamicObject org : sortOrg) {
            long orgId = org.getLong("id");
            String orgNumber = org.getString("number");
            // 期间校验
            if (OPEN_CM012 && !periodStatusOpenOrgNumbers.contains(orgNumber)) {
                result.addError(String.format(MergeMessage.NOT_OPENPERIOD.getText(), orgNumber));
                continue;
            }
            // 组织权限校验
            if (!mergeService.checkApprPerm(modelId, org2Perm, orgNumber, stepId)) {
                result.addError(String.format(MergeMessage.NONE_PERM.getText(), orgNumber));
                continue;
            }
            // Leaf orgs only need a successful calculation; non-leaf orgs may also need a
            // successful merge and fully submitted subordinates.
            boolean isLeaf = org.getBoolean("isleaf");
            // 获取本币币种和折算币币种
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            String ecCurrency = orgNode.getCurrency();
            // A valid PC currency number in the data map overrides the parent's currency. With
            // neither, pcCurrency stays null.
            String pcCurrency = null;
            if (ConvertServiceHelper.isEffectPcNumber(ctx.getDataMap().get("pcCurrencyNumber"))) {
                pcCurrency = ctx.getDataMap().get("pcCurrencyNumber").toString();
            } else if (orgNode.getParent() != null) {
                pcCurrency = orgNode.getParent().getCurrency();
            }
            // When EC and PC currencies match, for example both CNY, both PC branches are skipped
            // for this org. A null pcCurrency makes this false.
            boolean ecEqualsPc = ecCurrency.equals(pcCurrency);
            // 获取组合缓存的判断状态
            MergeData mergeData = mcDataMap.get(orgId);
            McStatus mcStatus = mergeData.getMergeStatus();
            // Stage statuses keyed by stage id. The loop below may add or replace entries, so
            // later reads in this org see those updates.
            Map<Long, StageMcStatus> stageMergeStatusMap = mergeData.getStageMergeStatusMap();
            // 循环单据阶段
            for (Long stageId : stageIdList) {
                // A key such as ORG01|CNY|1001 identifies one org, currency and stage.
                String org_currency_stage_key_ec = orgNumber + '|' + ecCurrency + '|' + stageId;
                // A stage with no status yet gets its own new status object with default values.
                StageMcStatus stageMcStatus = stageMergeStatusMap.get(stageId);
                // The new object is put into stageMergeStatusMap only when an EC or PC branch
                // below passes.
                if (stageMcStatus == null) {
                    stageMcStatus = new StageMcStatus(null, null, Collections.emptyList());
                }
                // Set.add returns false for a key already recorded, so each org/currency/stage
                // combination is validated and recorded at most once per executor.
                if (dealOrgNumber.add(org_currency_stage_key_ec)) {
                    // Each check below runs only while isContinue is still true, so the first
                    // failure stops the chain for this key.
                    boolean isContinue = true;
                    // 判断是否限制越级提交
                    long stageTaskId = stageMcStatus.getEcFlowTaskId();
                    if (stageTaskId != 0) {
                        // A task id that is not in taskMap means its task was not returned by the
                        // batch query in init.
                        DynamicObject curTask = taskMap.get(stageTaskId);
                        if (curTask == null) {
                            result.addError(String.format(MergeMessage.NONE_TASK.getText(), orgNumber));
                            isContinue = false;
                        } else if (curTask.getInt("flowstep.sort") > stepSort) {
                            result.addError(String.format(MergeMessage.MUST_HIGN.getText(), orgNumber));
                            isContinue = false;
                        }
                    }
                    // 判断是否已提交
                    if (isContinue && stageMcStatus.getFlow().isFlowSubmit()) {
                        result.addError(String.format(MergeMessage.STAGE_HAS_SUBMIT.getText(), orgNumber));
                        isContinue = false;
                    }
                    // 判断计算是否成功
                    if (isContinue) {
                        // Leaf orgs need only a successful calculation. Non-leaf orgs need a
                        // successful merge when isFlowCommitByMergeStatus is on, and then a
                        // successful calculation.
                        if (isLeaf) {
                            if (!mcStatus.getCalculate().isSuccess()) {
                                result.addError(String.format(MergeMessage.NOT_CALC.getText(), orgNumber));
                                isContinue = false;
                            }
                        } else {
                            // 判断合并是否成功（参数启用后将会校验合并处理的状态）
                            if (isCheckMergeStatus && !mcStatus.getMergeStatus().isSuccess()) {
                                result.addError(String.format(MergeMessage.NOT_MERGE.getText(), orgNumber));
                                isContinue = false;
                            }
                            // 判断计算是否成功
                            if (isContinue && !mcStatus.getCalculate().isSuccess()) {
                                result.addError(String.format(MergeMessage.NOT_CALC.getText(), orgNumber));
                                isContinue = false;
                            }
                        }
                    }
                    // 获取上一阶段Id，如果currentStageId在流程中为第一个，则lastStageId为0,若启用阶段控制则执行此逻辑
                    if (isContinue) {
                        // Returns 0 when stage-order checking is off or when this stage is first,
                        // and then no previous-stage check applies.
                        Long lastStageId = getLastStageId(stageId);
                        // 获取上一阶段状态
                        if (lastStageId > 0L) {
                            // A previous stage without a status uses
                            // StageMcStatus.DefaultStageMcStatus, which the submitted test then
                            // judges.
                            StageMcStatus lastStageMcStatus = stageMergeStatusMap.getOrDefault(lastStageId, StageMcStatus.DefaultStageMcStatus);
                            // 如果上一阶段未提交，提示错误信息，停止执行提交
                            if (!lastStageMcStatus.getFlow().isFlowSubmit()) {
                                result.addError(String.format(MergeMessage.LAST_STAGE_NOT_SUBMIT.getText(), orgNumber));
                                isContinue = false;
                            }
                        }
                    }
                    // 判断是否存在内部未识别
                    if (isContinue && isCommitCheck && !notCheckChkOrg.contains(orgNumber)) {
                        // A check still in progress stops the key before the stage's EC check
                        // result is read.
                        if (mcStatus.getChkStatus().isProcessing()) {
                            result.addError(String.format(MergeMessage.CHK_CHECKING.getText(), orgNumber));
                            isContinue = false;
                        }
                        if (isContinue && !stageMcStatus.isEcChkSuccess()) {
                            result.addError(String.format(MergeMessage.NOT_CHECKUP.getText(), orgNumber));
                            isContinue = false;
                        }
                    }
                    // 报表提交状态校验
                    if (isContinue && checkReportSubmit && !notCheckReportSubmitOrgNumbers.contains(orgNumber)) {
                        // The org's EC currency is looked up as a Currency member. If it is not
                        // found, the report-submit check is passed over without a message.
                        String modelNumber = MemberReader.findModelNumberById(modelId);
                        IDNumberTreeNode currencyNode = BcmThreadCache.findMemberByNum(modelNumber, "Currency", orgNode.getCurrency());
                        if (currencyNode != IDNumberTreeNode.NotFoundTreeNode) {
                            //启用用户任务校验
                            isCheckUserTask = TaskRecordServiceHelper.isExistEffectMergeTask(modelId, scenarioId, yearId, periodId, orgId);
                            if (isCheckUserTask) {
                                // The stage id is passed here, whereas the org-level branches pass
                                // 0L.
                                List<String> notSubmitReportNumber = ReportServiceHelper.checkReportCommitStatusByUserTask(modelId, orgId, scenarioId, yearId, periodId, currencyNode.getId(), stageId);
                                if (!notSubmitReportNumber.isEmpty()) {
                                    result.add(String.format(MergeMessage.TASK_REPORT_NOT_SUBMIT.getText(), orgNumber));
                                    isContinue = false;
                                }
                            } else {
                                List<String> notSubmitReportNumber = ReportServiceHelper.checkOrgReportCommitStatusWithCurrencyAndStage(modelId, orgId, scenarioId, yearId, periodId, currencyNode.getId(), stageId);
                                if (!notSubmitReportNumber.isEmpty()) {
                                    result.add(String.format(MergeMessage.REPORT_NOT_SUBMIT.getText(), orgNumber));
                                    isContinue = false;
                                }
                            }
                        }
                    }

                    // 判断下级是否全部已提交(包括非直接下级)
                    if (isContinue && !isLeaf) {
                        MergeDataSourceEnum mergeDataSourceEnum = MergeControlHelper.getMergeSource(modelId, scenarioId, yearId, periodId, orgId);
                        boolean isSIRpt = mergeDataSourceEnum.getIndex().equals(MergeDataSourceEnum.SIRpt.getIndex());
                        if (isSIRpt) {
                            // For approvals, the first subordinate that blocks the step is
                            // returned and named in the message.
                            if (StageOpTypeEnum.APPR.getCode().equals(opType)) {
                                String subOrgNumber = mergeService.checkSubLevelForStage(modelId, scenarioId, yearId, periodId, orgId, stepSort, stageId);
                                if (StringUtils.isNotEmpty(subOrgNumber)) {
                                    result.add(String.format(MergeMessage.CANT_HIGN.getText(), orgNumber, subOrgNumber));
                                    isContinue = false;
                                }
                            }
                            // 判断下级是否已提交（包括非直接下级、含模板上报报表）
                            if (isContinue && StageOpTypeEnum.COMMIT.getCode().equals(opType)) {
                                String subOrgNotCommitNumber = mergeService.checkSubPcStatusForStage(modelId, scenarioId, yearId, periodId, orgId, stageId);
                                if (StringUtils.isNotEmpty(subOrgNotCommitNumber)) {
                                    result.add(String.format(MergeMessage.CANT_HIGN_NEW.getText(), orgNumber));
                                    isContinue = false;
                                }
                            }
                        }
                    }
                    // 处理流程数据
                    if (isContinue) {
                        if (isSubmit) {
                            stageMcStatus.setEcFlowStatus("C");
                        }
                        stageMergeStatusMap.put(stageId, stageMcStatus);
                        // Appends the stage row, the task and the lock pairs that submit persists
                        // later.
                        generateStageFlowDataAndTask(orgId, stageId, true);
                    }
                }

                // 同理处理折算阶段流转数据
                String org_currency_stage_key_pc = orgNumber + '|' + pcCurrency + '|' + stageId;
                // Skipped when EC and PC currencies are equal, or when this PC key was already
                // handled.
                if (!ecEqualsPc && dealOrgNumber.add(org_currency_stage_key_pc)) {
                    boolean isContinue = true;
                    // 判断是否限制越级提交
                    long stageTaskId = stageMcStatus.getPcFlowTaskId();
                    if (stageTaskId != 0) {
                        DynamicObject curTask = taskMap.get(stageTaskId);
                        if (curTask == null) {
                            result.addError(String.format(MergeMessage.NONE_TASK.getText(), orgNumber));
                            isContinue = false;
                        } else if (curTask.getInt("flowstep.sort") > stepSort) {
                            result.addError(String.format(MergeMessage.MUST_HIGN.getText(), orgNumber));
                            isContinue = false;
                        }
                    }
                    // 判断是否已提交
                    if (isContinue && stageMcStatus.getPcFlow().isFlowSubmit()) {
                        result.addError(String.format(MergeMessage.STAGE_HAS_PC_SUBMIT.getText(), orgNumber));
                        isContinue = false;
                    }
                    // 判断折算是否成功
                    if (isContinue && !mcStatus.getConvert().isSuccess()) {
                        result.add(String.format(MergeMessage.NOT_CONVERT.getText(), orgNumber));
                        isContinue = false;
                    }
                    // 获取上一阶段Id，如果currentStageId在流程中为第一个，则lastStageId为0,若启用阶段控制则执行此逻辑
                    if (isContinue) {
                        // Stage order applies to PC as well, using the previous stage's PC flow
                        // status.
                        Long lastStageId = getLastStageId(stageId);
                        // 获取上一阶段状态
                        if (lastStageId > 0L) {
                            StageMcStatus lastStageMcStatus = stageMergeStatusMap.getOrDefault(lastStageId, StageMcStatus.DefaultStageMcStatus);
                            // 如果上一阶段未提交，提示错误信息，停止执行提交
                            if (!lastStageMcStatus.getPcFlow().isFlowSubmit()) {
                                result.addError(String.format(MergeMessage.LAST_STAGE_PC_NOT_SUBMIT.getText(), orgNumber));
                                isContinue = false;
                            }
                        }
                    }
                    // 判断当前本位币阶段是否已提交
                    if (isContinue && !stageMcStatus.getFlow().isFlowSubmit()) {
                        result.addError(String.format(MergeMessage.NOT_SUBMIT.getText(), orgNumber));
                        isContinue = false;
                    }
                    // 判断折算内部是否存在未识别
                    if (isContinue && isCommitCheck && !notCheckChkOrg.contains(orgNumber)) {
                        // 判断内部未识别是否进行中
                        if (mcStatus.getPcChkStatus().isProcessing()) {
                            result.addError(String.format(MergeMessage.CHK_CHECKING.getText(), orgNumber));
                            isContinue = false;
                        }
                        // 判断内部未识别是否成功
                        if (!stageMcStatus.isPcChkSuccess()) {
                            result.addError(String.format(MergeMessage.NOT_CHECKUP.getText(), orgNumber));
                            isContinue = false;
                        }
                    }
                    // 报表提交状态校验
                    if (isContinue && checkReportSubmit && !notCheckReportSubmitOrgNumbers.contains(orgNumber)) {
                        IDNumberTreeNode parent = orgNode.getParent();
                        if (parent != null && !"Entity".equals(parent.getNumber())) {
                            String modelNumber = MemberReader.findModelNumberById(modelId);
                            // The report check uses the PC currency member; an unknown member
                            // skips the check.
                            IDNumberTreeNode currencyNode = BcmThreadCache.findMemberByNum(modelNumber, "Currency", pcCurrency);
                            if (currencyNode != IDNumberTreeNode.NotFoundTreeNode) {
                                //启用用户任务校验
                                isCheckUserTask = TaskRecordServiceHelper.isExistEffectMergeTask(modelId, scenarioId, yearId, periodId, orgId);
                                if (isCheckUserTask) {
                                    List<String> notSubmitReportNumber = ReportServiceHelper.checkReportCommitStatusByUserTask(modelId, orgId, scenarioId, yearId, periodId, currencyNode.getId(), stageId);
                                    if (!notSubmitReportNumber.isEmpty()) {
                                        result.add(String.format(MergeMessage.TASK_REPORT_NOT_SUBMIT.getText(), orgNumber));
                                        isContinue = false;
                                    }
                                } else {
                                    List<String> notSubmitReportNumber = ReportServiceHelper.checkOrgReportCommitStatusWithCurrencyAndStage(modelId, orgId, scenarioId, yearId, periodId, currencyNode.getId(), stageId);
                                    if (!notSubmitReportNumber.isEmpty()) {
                                        result.add(String.format(MergeMessage.REPORT_NOT_SUBMIT.getText(), orgNumber));
                                        isContinue = false;
                                    }
                                }
                            }
                        }
                    }
                    // 处理流程数据
                    if (isContinue) {
                        // On commit, the PC stage status is set to "C" in memory before the rows
                        // are built.
                        if (isSubmit) {
                            stageMcStatus.setPcFlowStatus("C");
                        }
                        stageMergeStatusMap.put(stageId, stageMcStatus);
                        generateStageFlowDataAndTask(orgId, stageId, false);
                    }
                }
            }

            //获取组织数据的本币数据
            if (dealOrgFlow) {
                // The org-level EC key ends in "EC" instead of a stage id, so it never matches a
                // stage key.
                String org_currency_key_ec = orgNumber + '|' + ecCurrency + '|' + "EC";
                if (dealOrgNumber.add(org_currency_key_ec)) {
                    DynamicObject ecOrgFlowData = mergeData.getEcData();
                    boolean isContinue = true;
                    // 判断是否限制越级提交
                    long taskId = ecOrgFlowData == null ? 0 : ecOrgFlowData.getLong("flowtask.id");
                    if (taskId != 0) {
                        DynamicObject curTask = taskMap.get(taskId);
                        if (curTask == null) {
                            result.addError(String.format(MergeMessage.NONE_TASK.getText(), orgNumber));
                            isContinue = false;
                        } else if (curTask.getInt("flowstep.sort") > stepSort) {
                            result.addError(String.format(MergeMessage.MUST_HIGN.getText(), orgNumber));
                            isContinue = false;
                        }
                    }
                    // 判断是否已提交
                    if (isContinue && mcStatus.getFlow().isFlowSubmit()) {
                        result.addError(String.format(MergeMessage.HAS_SUBMIT.getText(), orgNumber));
                        isContinue = false;
                    }
                    // 判断计算是否成功
                    if (isContinue) {
                        if (isLeaf) {
                            if (!mcStatus.getCalculate().isSuccess()) {
                                result.addError(String.format(MergeMessage.NOT_CALC.getText(), orgNumber));
                                isContinue = false;
                            }
                        } else {
                            // 判断合并是否成功（参数启用后将会校验合并处理的状态）
                            if (isCheckMergeStatus && !mcStatus.getMergeStatus().isSuccess()) {
                                result.addError(String.format(MergeMessage.NOT_MERGE.getText(), orgNumber));
                                isContinue = false;
                            }
                            // 判断计算是否成功
                            if (isContinue && !mcStatus.getCalculate().isSuccess()) {
                                result.addError(String.format(MergeMessage.NOT_CALC.getText(), orgNumber));
                                isContinue = false;
                            }
                        }
                    }
                    // 判断内部未识别是否存在
                    if (isContinue && isCommitCheck && !notCheckChkOrg.contains(orgNumber)) {
                        if (mcStatus.getChkStatus().isProcessing()) {
                            result.addError(String.format(MergeMessage.CHK_CHECKING.getText(), orgNumber));
                            isContinue = false;
                        }
                        // 判断内部未识别是否成功
                        if (isContinue && !mcStatus.getChkStatus().isSuccess()) {
                            result.addError(String.format(MergeMessage.NOT_CHECKUP.getText(), orgNumber));
                            isContinue = false;
                        }
                    }
                    // 报表提交状态校验
                    if (isContinue && checkReportSubmit && !notCheckReportSubmitOrgNumbers.contains(orgNumber)) {
                        String modelNumber = MemberReader.findModelNumberById(modelId);
                        IDNumberTreeNode currencyNode = BcmThreadCache.findMemberByNum(modelNumber, "Currency", orgNode.getCurrency());
                        if (currencyNode != IDNumberTreeNode.NotFoundTreeNode) {
                            //启用用户任务校验
                            isCheckUserTask = TaskRecordServiceHelper.isExistEffectMergeTask(modelId, scenarioId, yearId, periodId, orgId);
                            if (isCheckUserTask) {
                                // 0L stands in for the stage, so the report check covers the org
                                // without a stage.
                                List<String> notSubmitReportNumber = ReportServiceHelper.checkReportCommitStatusByUserTask(modelId, orgId, scenarioId, yearId, periodId, currencyNode.getId(), 0L);
                                if (!notSubmitReportNumber.isEmpty()) {
                                    result.add(String.format(MergeMessage.TASK_REPORT_NOT_SUBMIT.getText(), orgNumber));
                                    isContinue = false;
                                }
                            } else {
                                List<String> notSubmitReportNumber = ReportServiceHelper.checkOrgReportCommitStatusWithCurrencyAndStage(modelId, orgId, scenarioId, yearId, periodId, currencyNode.getId(), 0L);
                                if (!notSubmitReportNumber.isEmpty()) {
                                    result.add(String.format(MergeMessage.REPORT_NOT_SUBMIT.getText(), orgNumber));
                                    isContinue = false;
                                }
                            }
                        }
                    }
                    //判断总账账簿是否已关账
                    if (isContinue && isLeaf && isCheckGLStatus) {
                        if (!checkGLStatusExcludeOrgNumbers.contains(orgNumber)) {
                            // Maps the org number to its dimension member, which then resolves the
                            // account book type.
                            Map<String, String> dimMemMapByNum = DataCollectUtils.getDimMemMapByNum(modelId, Collections.singletonList(orgNumber), "Entity");
                            String accountBook = DataCollectUtils.getAccountBookType(modelId, dimMemMapByNum.get(orgNumber));
                            // Asks the general-ledger service whether the book is closed for the
                            // stripped year and period. Only an explicit FALSE blocks the key; a
                            // null reply lets it pass.
                            Boolean disResult = (Boolean) DispatchServiceHelper.invokeBizService("fi", "gl", "GLAccountBookService", "isAccountBookClose", new Object[]{dimMemMapByNum.get(orgNumber), accountBook, GLYearNum, GLPeriodNum});
                            if (Boolean.FALSE.equals(disResult)) {
                                result.add(String.format(MergeMessage.NOT_SETTLE.getText(), orgNumber));
                                isContinue = false;
                            }
                        }
                    }

                    // 判断下级是否全部已提交
                    if (isContinue && !isLeaf) {
                        MergeDataSourceEnum mergeDataSourceEnum = MergeControlHelper.getMergeSource(modelId, scenarioId, yearId, periodId, orgId);
                        boolean isSIRpt = mergeDataSourceEnum.getIndex().equals(MergeDataSourceEnum.SIRpt.getIndex());
                        if (isSIRpt) {
                            if (StageOpTypeEnum.APPR.getCode().equals(opType)) {
                                // On approval, names the first subordinate that blocks at this
                                // step sort.
                                String subOrgNumber = mergeService.checkSubLevel(modelId, scenarioId, yearId, periodId, orgId, stepSort);
                                if (StringUtils.isNotEmpty(subOrgNumber)) {
                                    result.add(String.format(MergeMessage.CANT_HIGN.getText(), orgNumber, subOrgNumber));
                                    isContinue = false;
                                }
                            }
                            // 判断下级是否已提交
                            if (isContinue && StageOpTypeEnum.COMMIT.getCode().equals(opType)) {
                                // On commit, checks that subordinates have submitted.
                                String subOrgNotCommitNumber = mergeService.checkSubPcStatus(modelId, scenarioId, yearId, periodId, orgId);
                                if (StringUtils.isNotEmpty(subOrgNotCommitNumber)) {
                                    result.add(String.format(MergeMessage.CANT_HIGN_NEW.getText(), orgNumber));
                                    isContinue = false;
                                }
                            }
                        }
                    }
                    //CM044 checkstatus 校验
                    if (isContinue && !isLeaf && isCheckRecord &&
                            (notCheckOrgNumbers.isEmpty() || !(notCheckOrgNumbers.contains(orgNumber))) &&
                            StageOpTypeEnum.COMMIT.getCode().equals(opType) &&
                            (ecOrgFlowData == null ||
                                    !Objects.equals("C", ecOrgFlowData.getString("checkstatus")))) {
                        result.add(String.format(MergeMessage.NO_CHECKSTATUS.getText(), orgNumber));
                        isContinue = false;
                    }

                    // 单据调整状态校验
                    if (isContinue && isCheckAdjustStatus && unAuditAdjustOrgNumbers.contains(orgNumber)) {
                        result.add(String.format(MergeMessage.CHECK_ADJUST_AUDIT.getText(), orgNumber));
                        isContinue = false;
                    }
                    //阶段状态校验
                    if (isContinue && isCheckStageStatus && StageOpTypeEnum.COMMIT.getCode().equals(opType)) {
                        List<DynamicObject> ecStageMergeData = mergeData.getEcStageMergeDataList();
                        boolean isStageStatusNotCommit = true;
                        if (ecStageMergeData != null && !ecStageMergeData.isEmpty()) {
                            for (DynamicObject stageMergeStatus : ecStageMergeData) {
                                isStageStatusNotCommit = "C".equals(stageMergeStatus.getString("flowstatus"));
                                if (!isStageStatusNotCommit) {
                                    break;
                                }
                            }
                        }
                        if (!isStageStatusNotCommit) {
                            result.add(String.format(MergeMessage.CHECK_STAGE_STATUS.getText(), orgNumber));
                            isContinue = false;
                        }
                    }

                    // 处理流程数据
                    if (isContinue) {
                        // On commit, mcStatus is set to submitted in memory before the PC org
                        // branch below checks that the EC flow is submitted.
                        if (isSubmit) {
                            mcStatus.setEcFlow("C");
                        }
                        // Updates the EC org row in place and appends it, together with a new
                        // task, for submit.
                        generateOrgFlowDataAndTask(orgId, true);
                    }
                }
                //获取组织数据的折算数据
                String org_currency_key_pc = orgNumber + '|' + pcCurrency + '|' + "EC";

                // Its key pairs the PC currency with the same "EC" suffix, so it differs from the
                // EC org key only by currency.
                if (!ecEqualsPc && dealOrgNumber.add(org_currency_key_pc)) {
                    DynamicObject pcOrgFlowData = mergeData.getPcData();
                    boolean isContinue = true;
                    // 判断是否限制越级提交
                    long taskId = pcOrgFlowData == null ? 0 : pcOrgFlowData.getLong("flowtask.id");
                    if (taskId != 0) {
                        DynamicObject curTask = taskMap.get(taskId);
                        if (curTask == null) {
                            result.addError(String.format(MergeMessage.NONE_TASK.getText(), orgNumber));
                            isContinue = false;
                        } else if (curTask.getInt("flowstep.sort") > stepSort) {
                            result.addError(String.format(MergeMessage.MUST_HIGN.getText(), orgNumber));
                            isContinue = false;
                        }
                    }
                    // 判断是否已提交
                    if (isContinue && mcStatus.getPcFlow().isFlowSubmit()) {
                        result.addError(String.format(MergeMessage.HAS_PC_SUBMIT.getText(), orgNumber));
                        isContinue = false;
                    }
                    // 判断折算是否成功
                    if (isContinue && !mcStatus.getConvert().isSuccess()) {
                        result.add(String.format(MergeMessage.NOT_CONVERT.getText(), orgNumber));
                        isContinue = false;
                    }
                    // 判断本位币状态是否已提交
                    if (isContinue && !mcStatus.getFlow().isFlowSubmit()) {
                        result.addError(String.format(MergeMessage.NOT_SUBMIT.getText(), orgNumber));
                        isContinue = false;
                    }
                    //阶段状态校验
                    if (isContinue && isCheckStageStatus && StageOpTypeEnum.COMMIT.getCode().equals(opType)) {
                        List<DynamicObject> pcStageMergeData = mergeData.getPcStageMergeDataList();
                        boolean isStageStatusNotCommit = true;
                        if (pcStageMergeData != null && !pcStageMergeData.isEmpty()) {
                            for (DynamicObject stageMergeStatus : pcStageMergeData) {
                                isStageStatusNotCommit = "C".equals(stageMergeStatus.getString("flowstatus"));
                                if (!isStageStatusNotCommit) {
                                    break;
                                }
                            }
                        }
                        if (!isStageStatusNotCommit) {
                            result.add(String.format(MergeMessage.CHECK_STAGE_STATUS.getText(), orgNumber));
                            isContinue = false;
                        }
                    }
                    // 判断折算内部是否存在未识别
                    if (isContinue && isCommitCheck && !notCheckChkOrg.contains(orgNumber)) {
                        // 判断内部未识别是否进行中
                        if (mcStatus.getPcChkStatus().isProcessing()) {
                            result.addError(String.format(MergeMessage.CHK_CHECKING.getText(), orgNumber));
                            isContinue = false;
                        }
                        // 判断内部未识别是否成功
                        if (!mcStatus.getPcChkStatus().isSuccess()) {
                            result.addError(String.format(MergeMessage.NOT_CHECKUP.getText(), orgNumber));
                            isContinue = false;
                        }
                    }
                    // 报表提交状态校验
                    if (isContinue && checkReportSubmit && !notCheckReportSubmitOrgNumbers.contains(orgNumber)) {
                        IDNumberTreeNode parent = orgNode.getParent();
                        if (parent != null && !"Entity".equals(parent.getNumber())) {
                            String modelNumber = MemberReader.findModelNumberById(modelId);
                            IDNumberTreeNode currencyNode = BcmThreadCache.findMemberByNum(modelNumber, "Currency", pcCurrency);
                            if (currencyNode != IDNumberTreeNode.NotFoundTreeNode) {
                                //启用用户任务校验
                                isCheckUserTask = TaskRecordServiceHelper.isExistEffectMergeTask(modelId, scenarioId, yearId, periodId, orgId);
                                if (isCheckUserTask) {
                                    List<String> notSubmitReportNumber = ReportServiceHelper.checkReportCommitStatusByUserTask(modelId, orgId, scenarioId, yearId, periodId, currencyNode.getId(), 0L);
                                    if (!notSubmitReportNumber.isEmpty()) {
                                        result.add(String.format(MergeMessage.TASK_REPORT_NOT_SUBMIT.getText(), orgNumber));
                                        isContinue = false;
                                    }
                                } else {
                                    List<String> notSubmitReportNumber = ReportServiceHelper.checkOrgReportCommitStatusWithCurrencyAndStage(modelId, orgId, scenarioId, yearId, periodId, currencyNode.getId(), 0L);
                                    if (!notSubmitReportNumber.isEmpty()) {
                                        result.add(String.format(MergeMessage.REPORT_NOT_SUBMIT.getText(), orgNumber));
                                        isContinue = false;
                                    }
                                }
                            }
                        }
                    }
                    // 处理流程数据
                    if (isContinue) {
                        // On commit, the PC flow is set to "C" in memory before the row and task
                        // are built.
                        if (isSubmit) {
                            mcStatus.setPcFlow("C");
                        }
                        generateOrgFlowDataAndTask(orgId, false);
                    }
                }
            }
        }
        // The result holds messages only. Data for passing keys waits in the collections until
        // submit runs.
        return result;
    }

    /**
     * Saves org status rows, stage status rows and tasks, and then applies stage lock commits, all
     * within one transaction. Any exception marks it for rollback and returns the message as an
     * error. The collections themselves are not cleared here.
     */
    @Override
    protected ResultBox submit() {
        ResultBox result = ResultBox.of();
        // The handle is closed in finally, whether or not the steps succeed.
        TXHandle tx = TX.required();
        try {
            // 组织流转状态保存；组织日志保存
            if (!orgFlowStatusList.isEmpty()) {
                // Empty collections are skipped, so no save call goes out with nothing to save.
                SaveServiceHelper.save(orgFlowStatusList.toArray(new DynamicObject[0]));
            }
            if (!stageFlowStatusList.isEmpty()) {
                SaveServiceHelper.save(stageFlowStatusList.toArray(new DynamicObject[0]));
            }
            if (!opTaskList.isEmpty()) {
                SaveServiceHelper.save(opTaskList.toArray(new DynamicObject[0]));
            }
            // One lock commit per stage, each with its list of currency and org number pairs.
            for (Map.Entry<Long, List<Pair<String, String>>> entry : stageLockMap.entrySet()) {
                LockScopeServiceHelper.mergeCommit(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            // The transaction is marked for rollback so that none of the saves above remain after
            // a failure.
            tx.markRollback();
            result.addError(e.getMessage());
        } finally {
            tx.close();
        }
        return result;
    }

    /**
     * Builds or updates an org's stage status row for the EC or PC side, plus a new flow task
     * record, and records which currency and org pairs to lock for the stage. The new task links
     * back to the row's previous task and step, which chains the flow history. The org must have
     * an EC row (for isEc) or a PC row, because the stage row links to it.
     */
    private void generateStageFlowDataAndTask(long orgId, long stageId, boolean isEc) {
        // 流程步骤Id、流转批注、流转状态（提交 or 审核）
        long stepId = ctx.getFlowStep().getLong("id");
        Map<String, Object> resultMap = ctx.getDataMap();
        String opinion = (String) resultMap.get("opinion");
        String opType = (String) resultMap.get("stageoptype");
        Map<Long, DynamicObject> org2StageMergeDataMap;
        if (isEc) {
            // getOrDefault returns a throwaway map for an unknown stage, and that map is not
            // stored back.
            org2StageMergeDataMap = EC_STAGE_MAP.getOrDefault(stageId, new HashMap<>(10));
        } else {
            org2StageMergeDataMap = PC_STAGE_MAP.getOrDefault(stageId, new HashMap<>(10));
        }
        DynamicObject stageMcData = org2StageMergeDataMap.get(orgId);
        // 生成流程任务数据
        long taskId = GlobalIdUtil.genGlobalLongId();
        long lastTaskId = 0;
        long lastStepId = 0;
        // With no existing row, a new one is created with a fresh id, the stage, and chkstatus
        // "B". Its previous task and step stay 0.
        if (stageMcData == null) {
            stageMcData = BusinessDataServiceHelper.newDynamicObject("bcm_stagecontrolstatus");
            stageMcData.set("id", GlobalIdUtil.genGlobalLongId());
            stageMcData.set("lockstage", stageId);
            stageMcData.set("chkstatus", "B");
        } else {
            // For an existing row, its current task and step become the new task's lasttask and
            // laststep.
            lastTaskId = stageMcData.getLong("flowtask.id");
            lastStepId = stageMcData.getLong("flowtask.flowstep.id");
        }
        stageMcData.set("model", ctx.getModelId());
        MergeData orgMergeData = mcDataMap.get(orgId);
        // The stage row's mergecontrol points at the org-level EC or PC row.
        DynamicObject mcData = isEc ? orgMergeData.getEcData() : orgMergeData.getPcData();
        stageMcData.set("mergecontrol", mcData.getLong("id"));
        stageMcData.set("flowtask", taskId);
        // Stores the operation code as the stage's flow status.
        stageMcData.set("flowstatus", opType);
        stageMcData.set("modifier", UserServiceHelper.getCurrentUserId());
        stageMcData.set("modifytime", TimeServiceHelper.now());
        stageFlowStatusList.add(stageMcData);
        // 生成流转日志数据
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bcm_flowtask");
        task.set("id", taskId);
        task.set("bizid", mcData.getLong("id"));
        task.set("flowstep", stepId);
        task.set("laststep", lastStepId);
        task.set("lasttask", lastTaskId);
        task.set("action", opType);
        task.set("actor", UserServiceHelper.getCurrentUserId());
        task.set("finishtime", TimeServiceHelper.now());
        task.set("opinion", opinion);
        task.set("traceid", RequestContext.get().getTraceId());
        // Looks up the lock plan by stage id and then by org number, and uses 0 when either is
        // missing.
        task.set("datalockplan", stageDataLockPlanIds.getOrDefault(stageId, new HashMap<>(16)).getOrDefault(mcData.getString("orgnumber"), 0L));
        task.set("lockstage", stageId);
        opTaskList.add(task);
        // 获取阶段锁定/解锁数据
        List<Pair<String, String>> currencyOrgPairList = stageLockMap.getOrDefault(stageId, new ArrayList<>(10));
        // Pairs are ordered (currency number, org number).
        currencyOrgPairList.add(Pair.onePair(mcData.getString("currencynumber"), mcData.getString("orgnumber")));
        // 是否启用了OC信息
        if ( isEnableOC && isEc) {
            currencyOrgPairList.add(Pair.onePair("OC", mcData.getString("orgnumber")));
        }
        stageLockMap.put(stageId, currencyOrgPairList);

    }

    /**
     * Updates the org's EC or PC status row in place with a new task id and the operation code,
     * and appends a task record linked to the row's previous task and step. Unlike the stage
     * version, the task carries no lock plan or lock stage, and no lock pairs are recorded. The
     * org must have the matching EC or PC row.
     */
    private void generateOrgFlowDataAndTask(long orgId, boolean isEc) {
        // 流程步骤Id、流转批注、流转状态（提交 or 审核）
        long stepId = ctx.getFlowStep().getLong("id");
        Map<String, Object> resultMap = ctx.getDataMap();
        String opinion = (String) resultMap.get("opinion");
        String opType = (String) resultMap.get("stageoptype");
        // 生成流程任务数据
        long taskId = GlobalIdUtil.genGlobalLongId();
        MergeData mergeData = mcDataMap.get(orgId);
        DynamicObject mcData = isEc ? mergeData.getEcData() : mergeData.getPcData();
        // These are read before flowtask is overwritten, so the new task can point back to the
        // previous one.
        long lastTaskId = mcData.getLong("flowtask.id");
        long lastStepId = mcData.getLong("flowtask.flowstep.id");
        mcData.set("flowtask", taskId);
        mcData.set("flowstatus", opType);
        orgFlowStatusList.add(mcData);
        // 生成流转日志数据
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bcm_flowtask");
        task.set("id", taskId);
        task.set("bizid", mcData.getLong("id"));
        task.set("flowstep", stepId);
        task.set("laststep", lastStepId);
        task.set("lasttask", lastTaskId);
        task.set("action", opType);
        task.set("actor", UserServiceHelper.getCurrentUserId());
        task.set("finishtime", TimeServiceHelper.now());
        task.set("opinion", opinion);
        task.set("traceid", RequestContext.get().getTraceId());
        opTaskList.add(task);
    }

    /**
     * 获取上一阶段Id，如果currentStageId在流程中为第一个，则lastStageId为0
     */
    private Long getLastStageId(Long currentStageId) {
        //如果currentStageId在流程中为第一个，则lastStageId为0
        long lastStageId = 0L;

        // Stage order is enforced only when isValidateStageSeq is on; otherwise 0 is returned.
        if (isCheckByStageLevel) {
            List<Long> stageIdList = getCurrentStageIdList();
            int currentIndex = 0;
            // Scans the whole list and keeps the last matching index. An id that is not found
            // leaves the index at 0, so 0 is returned. For example, with [11, 12, 13] and current
            // id 13, the index is 2 and the result is 12.
            for (int i = 0; i < stageIdList.size(); i++) {
                if (stageIdList.get(i).equals(currentStageId)) {
                    currentIndex = i;
                }
            }
            // The first stage (index 0) has no predecessor.
            if (currentIndex > 0) {
                lastStageId = stageIdList.get(currentIndex - 1);
            }
        }
        return lastStageId;
    }

    /**
     * 获取按阶段层级排序的生效阶段Id列表
     */
    private List<Long> getCurrentStageIdList() {
        // Rebuilt on every call from stageLevelMap. The ids come out in the map's string order of
        // level keys.
        List<Long> stageIdList = new ArrayList<>(5);
        for (Map.Entry<String, Long> entry : stageLevelMap.entrySet()) {
            stageIdList.add(entry.getValue());
        }
        return stageIdList;
    }
}
