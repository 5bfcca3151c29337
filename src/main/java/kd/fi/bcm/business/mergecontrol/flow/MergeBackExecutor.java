/*
 * Rejects (sends back) the merge flow for a batch of organizations, working on either the EC data
 * or the PC data depending on the "isEc" entry in the context data map. init loads merge status
 * data for the selected organizations and for the parents found in their shared-organization
 * records. It also loads their current and last flow tasks, several model parameters, the merge
 * relation table, scene scheme ids and the AEF archived organization numbers. check walks sortOrg
 * through a chain of rules, collects passing organizations in checkedList, then drops those
 * failing the write-permission match. submit moves each organization in checkedList back to its
 * previous task and saves a new back task for it in one transaction, so init must run before check
 * and check before submit.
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
import kd.bos.dataentity.OperateOption;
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
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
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
import kd.fi.bcm.business.util.BcmMergeStatusOpenApiUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FlowStepTypeEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Relies on fields that are not declared in this class and so come from the superclass: ctx,
 * sortOrg, mcDataMap, taskMap, checkedList, dealOrgNumber, periodStatusOpenOrgNumbers, OPEN_CM012
 * and mergeService.
 */
public class MergeBackExecutor extends AbstractMergeFlowExecutor {

    /**
     * Merge data keyed by parent organization id, for every parent that appears in a
     * shared-organization record; check reads only its EC data to compare the parent's flow step
     * with the child's.
     */
    private Map<Long, MergeData> parentDataMap = new HashMap<>(16);
    /**
     * Shared-organization records grouped by organization number, one record per parent; an
     * organization with no entry here leaves check at that point without a message and is not
     * added to checkedList.
     */
    private Map<String, List<DynamicObject>> orgShareMap = new HashMap<>(16);

    /** 是否启用驳回不校验未合并组织参数 **/
    private boolean isBackNotCheckNotMergeOrg = false;
    /**
     * Row key is the parent number and column key is the organization number; only a cell holding
     * FALSE, together with isBackNotCheckNotMergeOrg, exempts that parent from the status check,
     * while a missing (null) cell is still checked.
     */
    private Table<String, String, Boolean> orgIsMergeTable = HashBasedTable.create();

    /** 存放场景关联的组织维度的组织组织架构id集合 **/
    private Set<Long> sceneApplyOrgSchemeIds = new HashSet<>(16);

    /** 是否校验AEF驳回前归档 **/
    private boolean isCheckAefArchivedOrg = false;

    /** 存放AEF已归档数据的组织编码集合 **/
    private Set<String> aefArchivedOrgNumber = new HashSet<>(16);

    /**
     * 重新分组org顺序
     */
    @Override
    protected TreeMap<Integer, List<DynamicObject>> sortGroup() {
        // 原分组结果
        Map<Integer, List<DynamicObject>> orgGroup = super.getOrgGroup();
        // 重新分组顺序
        orgGroup = resetGroup(orgGroup);
        // 自然排序
        return new TreeMap<>(orgGroup);
    }

    /**
     * 初始化 参数/数据
     */
    @Override
    protected void init() {
        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long yearId = ctx.getFyId();
        long periodId = ctx.getPeriodId();
        Map<String, Object> resultMap = ctx.getDataMap();

        // Only the exact value "EC" selects EC data; any other value, including null, takes the PC
        // branches here.
        String ecOrPc = (String) resultMap.get("isEc");
        // Kept only when isEffectPcNumber accepts it, otherwise null; its presence decides the
        // boolean flag handed to both batchLoadMcData calls.
        String pcCurrencyNumber = ConvertServiceHelper.isEffectPcNumber(resultMap.get("pcCurrencyNumber")) ? resultMap.get("pcCurrencyNumber").toString() : null;

        // Keeps the sortOrg order, so orgIds.get(0) below is the first organization of the group.
        List<Long> orgIds = sortOrg.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        // For an API call only the first organization is loaded, with the currency from
        // "apiCallCurrency", and it is put into the existing mcDataMap instead of replacing it.
        if (resultMap.containsKey("isApiCall")) {
            // 接口调用单组织，只取第一个组织的数据
            MergeData apiMegeData = MergeStatusService.getInstance().getOrInitMcData(modelId, scenarioId, yearId, periodId, orgIds.get(0), resultMap.get("apiCallCurrency").toString());
            mcDataMap.put(orgIds.get(0), apiMegeData);
        } else {
            // The batch path replaces mcDataMap with one entry per organization id.
            mcDataMap = MergeStatusService.getInstance().batchLoadMcData(modelId, scenarioId, yearId, periodId, orgIds, Objects.nonNull(pcCurrencyNumber), pcCurrencyNumber);
        }

        // 查询期间状态为打开的组织
        Set<String> orgNumbers = sortOrg.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
        // The organization numbers with an open period for the "datastatus" setting; check
        // consults them only when OPEN_CM012 is true.
        periodStatusOpenOrgNumbers = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, orgNumbers, scenarioId, yearId, periodId, "datastatus");
        OPEN_CM012 = ConfigServiceHelper.getBoolParam(modelId, "CM012");

        // 获取所涉及共享组织的父组织流程数据
        DynamicObjectCollection orgColl = OrgServiceHelper.getAllShareOrgByVersion(modelId, scenarioId, yearId, periodId, orgNumbers);
        // For example, organization A shared under parents P1 and P2 yields key "A" with two
        // records, and check later visits both parents.
        orgShareMap = orgColl.stream().collect(Collectors.groupingBy(o -> o.getString("number")));

        // The set removes duplicate parents, so a parent shared by many children is loaded once.
        Set<Long> parentIds = orgColl.stream().map(o -> o.getLong("parent")).collect(Collectors.toSet());
        parentDataMap = MergeStatusService.getInstance().batchLoadMcData(modelId, scenarioId, yearId, periodId, parentIds, Objects.nonNull(pcCurrencyNumber), pcCurrencyNumber);

        // 获取所有流程任务
        Set<Long> taskIds = new HashSet<>(orgIds.size());
        // Collects both the current and the last task of each organization; an id of 0 means no
        // task and is not queried.
        mcDataMap.forEach((orgId, mergeData) -> {
            DynamicObject mcData;
            if ("EC".equals(ecOrPc)) {
                mcData = mergeData.getEcData();
            } else {
                mcData = mergeData.getPcData();
            }
            if (mcData != null) {
                long taskId = mcData.getLong("flowtask.id");
                if (taskId != 0) {
                    taskIds.add(taskId);
                }

                long lastTaskId = mcData.getLong("flowtask.lasttask.id");
                if (lastTaskId != 0) {
                    taskIds.add(lastTaskId);
                }
            }
        });

        //加载共享父组织当前所处流程任务
        parentDataMap.forEach((parentId, pmcData) -> {
            if (pmcData != null && pmcData.getEcData() != null) {
                long taskId = pmcData.getEcData().getLong("flowtask.id");
                if (taskId != 0) {
                    taskIds.add(taskId);
                }
            }
        });

        // taskIds is a set, so each id is requested once; Collectors.toMap would throw
        // IllegalStateException if two returned tasks shared an id.
        DynamicObjectCollection flowTasks = FlowStepServiceHelper.getFlowTasks(taskIds);
        // taskMap resolves both current and last task ids; check and submit treat a missing entry
        // as "no task".
        taskMap = flowTasks.stream().collect(Collectors.toMap(t -> t.getLong("id"), t -> t));
        /* 驳回是否需要校验父组织的合并状态 */
        isBackNotCheckNotMergeOrg = ParamSettingServiceHelper.getBoolean(modelId, "isBackCheckOrgIsMerge");
        /* 获取归并维度关联成员的合并关系 */
        orgIsMergeTable = InvestServiceHelper.getMergeStructInfoSetting(modelId, scenarioId, yearId, periodId);
        /* 获取场景关联的组织维度的组织组织架构ids */
        sceneApplyOrgSchemeIds = DimensionServiceHelper.getSceneApplyOrgSchemeIds(modelId, scenarioId);
        /* 获取AEF归档判断开关 */
        isCheckAefArchivedOrg = ParamSettingServiceHelper.getBoolean(modelId, "isCheckAefArchived");
        /* 查询AEF状态为已归档数据的组织编码 */
        if (isCheckAefArchivedOrg) {
            // Loaded only when the switch is on; otherwise the set stays empty and the AEF rule
            // never matches.
            aefArchivedOrgNumber = BcmMergeStatusOpenApiUtil.checkAefHasArchivedOrg(modelId, scenarioId, yearId, periodId, orgIds);
        }
    }

    /**
     * 校验
     * <p>
     * 驳回校验逻辑：期间是否打开、自定义校验、币种、重复组织、环节权限、归档、流程状态、
     * 上级合并状态、AEF归档，最后校验成员写权限
     */
    @Override
    public ResultBox check() {
        // Messages accumulate for every organization; the method returns this box, and the list of
        // passing organizations is left in checkedList.
        ResultBox result = ResultBox.of();
        // 分组为空，无需校验
        if (sortOrg.isEmpty()) {
            // With no organizations, checkedList is not rebuilt and the method returns at once.
            result.add(MergeMessage.EMPTY_DATA.getText());
            return result;
        }

        DynamicObject flowStep = ctx.getFlowStep();
        if (flowStep == null) {
            // Without a flow step no organization can be checked, so the whole batch stops with an
            // error.
            result.addError(MergeMessage.NONE_STEP.getText());
            return result;
        }

        long modelId = ctx.getModelId();
        flowStep.getLong("id");
        Map<String, Object> resultMap = ctx.getDataMap();
        String ecOrPc = (String) resultMap.get("isEc");

        Set<String> orgNumbers = sortOrg.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
        Set<Long> orgIds = sortOrg.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        // 初始化审批人权限
        mergeService.getApprPerm(modelId, orgNumbers);

        // 自定义校验结果
        Map<Long, ResultBox> customCheckResult = new HashMap<>(16);
        // 参数未开启时执行自定义校验
        if (!ConfigServiceHelper.getBoolParam(modelId, "isCustomCheckFlow")) {
            // Every custom service is asked; putAll means a later service's box for the same
            // organization id replaces an earlier one.
            List<MergeFlowCustomService> customServiceList = MergeCustomServiceHelper.findCustomService();
            for (MergeFlowCustomService customService : customServiceList) {
                Map<Long, ResultBox> resultBoxMap = customService.customBackCheckFlow(modelId, ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), orgIds, 0L, "EC".equals(ecOrPc));
                if (resultBoxMap != null && !resultBoxMap.isEmpty()) {
                    customCheckResult.putAll(resultBoxMap);
                }
            }
        }
        // 有操作权限的id
        Set<Long> permOrgIds = new HashSet<>(16);
        // Rebuilt on every call, so submit only sees organizations that passed the latest check.
        checkedList = new ArrayList<>(sortOrg.size());
        // Each rule ends with continue, so an organization reaches permOrgIds and checkedList only
        // after passing every rule in order: period, custom, currency, duplicate, task, step
        // permission, archive, flow state, shared parents and AEF.
        for (DynamicObject org : sortOrg) {
            long orgId = org.getLong("id");
            String orgNumber = org.getString("number");

            // 校验是否打开期间
            if (OPEN_CM012 && !periodStatusOpenOrgNumbers.contains(orgNumber)) {
                result.add(String.format(MergeMessage.NOT_OPENPERIOD.getText(), orgNumber));
                continue;
            }

            // 自定义校验
            ResultBox resultBox = customCheckResult.get(orgId);
            if (resultBox != null && resultBox.isNotSuccess()) {
                result.addError(resultBox.getMessageText());
                continue;
            }

            // 获取币种编码
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            // pcCurrency comes from the explicit pcCurrencyNumber when it is valid, else from the
            // parent member's currency, and stays null for an organization without a parent.
            String ecCurrency = orgNode.getCurrency();
            String pcCurrency = null;
            if (ConvertServiceHelper.isEffectPcNumber(ctx.getDataMap().get("pcCurrencyNumber"))) {
                pcCurrency = ctx.getDataMap().get("pcCurrencyNumber").toString();
            } else if (orgNode.getParent() != null) {
                pcCurrency = orgNode.getParent().getCurrency();
            }
            if ("PC".equals(ecOrPc)) {
                // 根节点组织不能做折本币
                if (orgNode.getParent() != null && "Entity".equals(orgNode.getParent().getNumber())) {
                    result.add(String.format(MergeMessage.ROOT_CANTPC.getText(), orgNumber));
                    continue;
                }
                // 无折本币操作
                if (Objects.equals(ecCurrency, pcCurrency)) {
                    result.add(String.format(MergeMessage.SKIP_NONEPC.getText(), orgNumber));
                    continue;
                }
            }

            // Assumes init loaded data for every organization in sortOrg.
            MergeData mergeData = mcDataMap.get(orgId);
            McStatus mcStatus = mergeData.getMergeStatus();
            DynamicObject mcData;
            if ("EC".equals(ecOrPc)) {
                mcData = mergeData.getEcData();
            } else {
                mcData = mergeData.getPcData();
            }

            // The de-duplication key joins number and currency, e.g. "A|USD", so the same
            // organization can still pass once per different currency.
            String orgAndCurrency;
            if ("EC".equals(ecOrPc)) {
                orgAndCurrency = orgNumber + '|' + ecCurrency;
            } else {
                orgAndCurrency = orgNumber + '|' + pcCurrency;
            }
            // A repeated key is skipped silently, with no message added.
            if (!dealOrgNumber.add(orgAndCurrency)) {
                continue;
            }
            // 无流程数据
            if (mcData == null) {
                result.add(String.format(MergeMessage.NONE_TASK.getText(), orgNumber));
                continue;
            }

            long taskId = mcData.getLong("flowtask.id");
            DynamicObject curTask = taskMap.get(taskId);
            // 权限校验
            if (curTask != null) {
                int stepSort = curTask.getInt("flowstep.sort");
                if (!mergeService.hasStepAuth(modelId, RequestContext.get().getCurrUserId(), stepSort, orgId)) {
                    result.add(String.format(MergeMessage.NONE_PERM.getText(), orgNumber));
                    continue;
                }
            }

            // 基准币单据已归档时，不可驳回
            if ("EC".equals(ecOrPc) && mcStatus.getArchive().isArchive()) {
                result.add(String.format(MergeMessage.HAS_ARCHIVE.getText(), orgNumber));
                continue;
            }

            // With no current task, flowstatus "B" means there is nothing to reject; with a task,
            // a START-type step means the flow has not yet been submitted.
            if (curTask == null) {
                String flowStatus = mcData.getString("flowstatus");
                if ("B".equals(flowStatus)) {
                    result.add(String.format(MergeMessage.NONE_TASK.getText(), orgNumber));
                    continue;
                }
            } else {
                if (FlowStepTypeEnum.START.getValue().equals(curTask.getString("flowstep.steptype"))) {
                    result.add(String.format(MergeMessage.HAS_PROCESSING.getText(), orgNumber));
                    continue;
                }
            }

            List<DynamicObject> shareOrgs = orgShareMap.get(orgNumber);
            if (shareOrgs == null) {
                continue;
            }

            // The EC branch rejects only flows in submit or approval, then checks the conversion
            // flows, the shared parents and AEF archiving.
            if ("EC".equals(ecOrPc)) {
                // 基准币流程不处于提交或审批状态时，不允许驳回
                if (!mcStatus.getFlow().isSubmitOrApproval()) {
                    result.addError(String.format(MergeMessage.EC_FLOW_IN_PROCESS.getText(), orgNumber));
                    continue;
                }

                // 基准币已打开折本币，且有过折本币提交或审批后，禁止驳回基准币单据
                if (mcStatus.getConvertFlow().isFlowSubmit()) {
                    // Scans all conversion records and collects the currency of each record that
                    // is in status "C", or whose task action is APPR with status "B".
                    List<DynamicObject> allConvertData = mergeData.getAllConvertData();
                    Set<String> pcCurrencyNumber = new HashSet<>(shareOrgs.size());
                    for (DynamicObject dyn : allConvertData) {
                        String currencyNumber = dyn.getString("currencynumber");
                        String flowStatus = dyn.getString("flowstatus");
                        String actionType = dyn.getString("flowtask.action");
                        if (pcCurrency != null) {
                            // 当前折本币处于提交中，记录
                            if ("C".equals(flowStatus)) {
                                pcCurrencyNumber.add(currencyNumber);
                            }
                            // 当前折本币已审批且流程状态为打开，记录
                            if (StageOpTypeEnum.APPR.getCode().equals(actionType) && "B".equals(flowStatus)) {
                                // For example, USD in status "C" plus HKD approved with status "B"
                                // gives a NEED_PCBACK message listing both, in set order.
                                pcCurrencyNumber.add(currencyNumber);
                            }
                        }
                    }

                    // 有折本币正在流程中，禁止驳回基准币
                    if (!pcCurrencyNumber.isEmpty()) {
                        result.add(String.format(MergeMessage.NEED_PCBACK.getText(), orgNumber, String.join(",", pcCurrencyNumber)));
                        continue;
                    }
                }
                // 是否不校验上级合并状态
                boolean isOpen = ParamSettingServiceHelper.getBoolean(modelId, "isNotCheckDirectLevelStatus");
                // 需要校验上级合并状态
                if (!isOpen) {
                    Set<String> tipNumbers = new HashSet<>(shareOrgs.size());
                    // lastStep is the step sort of the organization's last task, or 0 when it has
                    // none or the task is not in taskMap.
                    int lastStep = 0; //上一个操作环节
                    long lastTaskId = mcData.getLong("flowtask.lasttask.id");
                    DynamicObject lastTask = taskMap.get(lastTaskId);
                    if (lastTask != null) {
                        lastStep = lastTask.getInt("flowstep.sort");
                    }
                    for (DynamicObject orgDyn : shareOrgs) {
                        long parentId = orgDyn.getLong("parent");
                        long shareOrgId = orgDyn.getLong("id");
                        IDNumberTreeNode parentNode = MemberReader.findEntityMemberById(modelId, parentId);

                        // 启用场景关联的组织维度类型，校验上级组织必须是关联场景的组织维度成员
                        if (!sceneApplyOrgSchemeIds.isEmpty() && !sceneApplyOrgSchemeIds.contains(parentNode.getProperty("cslscheme.id"))) {
                            continue;
                        }

                        // 仅校验合并数据来源为SIRpt的共享父组织
                        MergeDataSourceEnum mergeDataSourceEnum = MergeControlHelper.getMergeSource(modelId, ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), parentId);
                        boolean isSIRpt = mergeDataSourceEnum.getIndex().equals(MergeDataSourceEnum.SIRpt.getIndex());
                        if (!isSIRpt) {
                            continue;
                        }

                        String parentNumber = parentNode.getNumber();
                        // 非根节点且（不启用 或 是）的合并关系  需要校验
                        if (!"Entity".equals(parentNumber) && (!isBackNotCheckNotMergeOrg || !Boolean.FALSE.equals(orgIsMergeTable.get(parentNumber, orgNumber)))) {

                            // 开启了业务变动处理参数且组织已做业务变动处理时，不判断该上级的合并状态
                            if (ConfigServiceHelper.getBoolParam(modelId, "isFlowCommitByBizChange")) {
                                // A share record that has already had business-change handling is
                                // skipped only when isFlowCommitByBizChange is on.
                                if (EntityVersioningUtil.checkEntityIsBizChangeDispose(modelId, shareOrgId, ctx.getFyId(), ctx.getPeriodId())) {
                                    continue;
                                }
                            }

                            int parStep = 0;
                            MergeData pmcData = parentDataMap.get(parentId);
                            // A parent without EC data keeps parStep 0, so it is flagged only if
                            // lastStep is negative.
                            if (pmcData == null || pmcData.getEcData() == null) {
                                if (lastStep < parStep) {
                                    tipNumbers.add(parentNumber);
                                }
                                continue;
                            }
                            // A parent whose own flow is in submit blocks the rejection regardless
                            // of its step.
                            if (pmcData.getMergeStatus().getFlow().isFlowSubmit()) {
                                tipNumbers.add(parentNumber);
                                continue;
                            }
                            long parTaskId = pmcData.getEcData().getLong("flowtask.id");
                            DynamicObject parTask = taskMap.get(parTaskId);
                            if (parTask != null) {
                                parStep = parTask.getInt("flowstep.sort");
                            }
                            // For example, a child whose last step sort is 2 and a parent at step
                            // sort 3 flags the parent; a parent at sort 2 or lower does not.
                            if (lastStep < parStep) {
                                tipNumbers.add(parentNumber);
                            }
                        }
                    }
                    if (!tipNumbers.isEmpty()) {
                        // All flagged parents are reported together in one CANT_LOW message.
                        result.add(String.format(MergeMessage.CANT_LOW.getText(), orgNumber, String.join(",", tipNumbers)));
                        continue;
                    }
                }

                // 启用AEF归档判断开关, 组织为检查范围检查归档,如果归档不能驳回
                if (isCheckAefArchivedOrg && aefArchivedOrgNumber.contains(orgNumber)) {
                    result.add(String.format(MergeMessage.AEF_HAS_ARCHIVE.getText(), orgNumber));
                    continue;
                }
            }

            // The PC branch repeats the shared-parent rule, but compares against the parent's EC
            // task and adds a currency condition.
            if ("PC".equals(ecOrPc)) {
                // 折本币流程不处于提交或审批状态时，不允许驳回
                if (!mcStatus.getPcFlow().isSubmitOrApproval()) {
                    result.addError(String.format(MergeMessage.PC_FLOW_IN_PROCESS.getText(), orgNumber));
                    continue;
                }

                boolean isOpen = ParamSettingServiceHelper.getBoolean(modelId, "isNotCheckDirectLevelStatus");
                // 需要校验上级合并状态
                if (!isOpen) {
                    // 校验共享上级合并状态
                    Set<String> tipNumbers = new HashSet<>(shareOrgs.size());
                    int lastStep = 0; //上一个操作环节
                    long lastTaskId = mcData.getLong("flowtask.lasttask.id");
                    DynamicObject lastTask = taskMap.get(lastTaskId);
                    if (lastTask != null) {
                        lastStep = lastTask.getInt("flowstep.sort");
                    }
                    for (DynamicObject orgDyn : shareOrgs) {
                        long parentId = orgDyn.getLong("parent");
                        long shareOrgId = orgDyn.getLong("id");
                        IDNumberTreeNode parentNode = MemberReader.findEntityMemberById(modelId, parentId);

                        // 启用场景关联的组织维度类型，校验上级组织必须是关联场景的组织维度成员
                        if (!sceneApplyOrgSchemeIds.isEmpty() && !sceneApplyOrgSchemeIds.contains(parentNode.getProperty("cslscheme.id"))) {
                            continue;
                        }

                        // 仅校验合并数据来源为SIRpt的共享父组织
                        MergeDataSourceEnum mergeDataSourceEnum = MergeControlHelper.getMergeSource(modelId, ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), parentId);
                        boolean isSIRpt = mergeDataSourceEnum.getIndex().equals(MergeDataSourceEnum.SIRpt.getIndex());
                        if (!isSIRpt) {
                            continue;
                        }

                        String parentNumber = parentNode.getNumber();

                        // 获取上级币种编码
                        String sharePcCurrency = parentNode.getCurrency();

                        // 非根节点且（不启用 或 是）的合并关系 且 上级币种与选择币种相同  需要校验
                        if (Objects.equals(pcCurrency, sharePcCurrency) && !"Entity".equals(parentNumber) &&
                                //不启用 或 是
                                (!isBackNotCheckNotMergeOrg || !Boolean.FALSE.equals(orgIsMergeTable.get(parentNumber, orgNumber)))) {
                            //开启了业务变动处理参数且组织已做业务变动处理时，不判断该上级的合并状态
                            if(ConfigServiceHelper.getBoolParam(modelId, "isFlowCommitByBizChange")){
                                if(EntityVersioningUtil.checkEntityIsBizChangeDispose(modelId,shareOrgId,ctx.getFyId(),ctx.getPeriodId())){
                                    continue;
                                }
                            }

                            int parStep = 0;
                            MergeData pmcData = parentDataMap.get(parentId);
                            if (pmcData == null || pmcData.getEcData() == null) {
                                if (lastStep < parStep) {
                                    tipNumbers.add(parentNumber);
                                }
                                continue;
                            }
                            if (pmcData.getMergeStatus().getFlow().isFlowSubmit()) {
                                tipNumbers.add(parentNumber);
                                continue;
                            }
                            long parTaskId = pmcData.getEcData().getLong("flowtask.id");
                            DynamicObject parTask = taskMap.get(parTaskId);
                            if (parTask != null) {
                                parStep = parTask.getInt("flowstep.sort");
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

            // The parent id is added as well because the CM021 rule below may test the parent's
            // write permission instead of the organization's.
            permOrgIds.add(orgId);
            if (orgNode.getParent() != IDNumberTreeNode.NotFoundTreeNode) {
                permOrgIds.add(orgNode.getParent().getId());
            }
            checkedList.add(org);
        }
        // 通过以上校验的id，在成员操作权限中进行二次权限校验
        if (!permOrgIds.isEmpty()) {
            // The dimension id is taken from the first id only, so every id passed in is matched
            // within that one dimension.
            IDNumberTreeNode firstNode = MemberReader.findEntityMemberById(modelId, permOrgIds.iterator().next());
            PermissionService permissionService = PermissionServiceImpl.getInstance(modelId);
            Set<Long> writePermSet = permissionService.matchWritePermMembers(firstNode.getDimId(), "bcm_entitymembertree", permOrgIds);

            // 启用CM021时，非例外组织改为校验上级组织的写权限
            Iterator<DynamicObject> iterator = checkedList.iterator();
            while (iterator.hasNext()) {
                DynamicObject org = iterator.next();
                long orgId = org.getLong("id");
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
                IDNumberTreeNode parentNode = orgNode.getParent();
                String orgNumber = orgNode.getNumber();

                // Read once per organization; when CM021 is off the exception set stays empty and
                // unused.
                boolean boolParam = ConfigServiceHelper.getBoolParam(modelId, ConfigEnum.CM021.getNumber());
                Set<String> exceptOrgs = new HashSet<>(8);
                if (boolParam) {
                    exceptOrgs = MemberPermHelper.getExceptOrgs(modelId);
                }

                // For example, with CM021 on, organization A under parent P1 (not the root) and A
                // not an exception needs write permission on P1 rather than on A.
                if (parentNode != IDNumberTreeNode.NotFoundTreeNode && !"Entity".equals(parentNode.getNumber()) &&
                        boolParam && !exceptOrgs.contains(orgNumber)) {
                    orgId = parentNode.getId();
                }

                // An organization that fails this match keeps its NONE_PARENTPERM message and is
                // not rejected by submit.
                if (!writePermSet.contains(orgId)) {
                    result.add(String.format(MergeMessage.NONE_PARENTPERM.getText(), orgNumber));
                    iterator.remove();
                }
            }
        }
        return result;
    }

    /**
     * 驳回操作处理
     */
    @Override
    protected ResultBox submit() {
        ResultBox result = ResultBox.of();
        // The step id of the back operation; each new task record points to it.
        long stepId = ctx.getFlowStep().getLong("id");
        Map<String, Object> resultMap = ctx.getDataMap();
        String ecOrPc = (String) resultMap.get("isEc");
        String opinion = (String) resultMap.get("opinion");

        List<DynamicObject> taskList = new ArrayList<>(checkedList.size());
        List<DynamicObject> mcList = new ArrayList<>(checkedList.size());

        // Works only on organizations that passed check; it reads their mcDataMap entries and the
        // tasks loaded in init.
        for (DynamicObject dyn : checkedList) {
            long memberId = dyn.getLong("id");
            // Each rejection gets a new global id for its task record.
            long taskId = GlobalIdUtil.genGlobalLongId();
            MergeData mergeData = mcDataMap.get(memberId);

            DynamicObject mcData;
            if ("EC".equals(ecOrPc)) {
                mcData = mergeData.getEcData();
            } else {
                mcData = mergeData.getPcData();
            }

            // These ids are read before the flowtask field is overwritten below, because the new
            // task record needs the current task and step.
            long curTaskId = mcData.getLong("flowtask.id");
            long curStepId = mcData.getLong("flowtask.flowstep.id");
            long lastTaskId = mcData.getLong("flowtask.lasttask.id");

            // The last task's step type maps to a status: COMMIT to the COMMIT code, NOMAL to the
            // APPR code and any other type to "B"; no last task also gives "B", while a last task
            // id missing from taskMap leaves the empty string.
            String lastOpType = "";
            if (lastTaskId != 0) {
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

            // The data moves back to its last task; a last task id of 0 sets the field to 0.
            mcData.set("flowtask", lastTaskId);
            mcData.set("flowstatus", lastOpType);
            mcList.add(mcData);

            // The back task records the back step, plus the step and task being left, as laststep
            // and lasttask, so the rejected position stays traceable.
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
            taskList.add(task);
        }

        // Both writes share one transaction: an exception marks it for rollback and returns the
        // exception text as an error, and close runs in every case.
        TXHandle tx = TX.required();
        try {
            OperateOption op = OperateOption.create();
            // The update runs with the option updateModifyDate set to "false".
            op.setVariableValue("updateModifyDate", "false");
            // The status update runs first and the task save second; if the save fails, the
            // rollback also undoes the update.
            SaveServiceHelper.update(mcList.toArray(new DynamicObject[0]), op);
            SaveServiceHelper.save(taskList.toArray(new DynamicObject[0]));
        } catch (Exception e) {
            tx.markRollback();
            result.addError(e.toString());
        } finally {
            tx.close();
        }
        return result;
    }
}
