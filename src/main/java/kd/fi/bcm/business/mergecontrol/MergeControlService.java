/*
 * Serves the merge-control list of a consolidation model and the actions started from it. It
 * builds one status row per organization from merge data, flow tasks, unaudited adjustments,
 * merge-structure settings and enabled stages. It starts one-key merge, calculation, conversion,
 * contribution and upward check runs by turning a FixedItem into an ExecuteContext or McContext
 * and handing it to a dispatcher or executor. Long runs first save a bcm_mergeprogressentity row,
 * and its id links worker threads, abort flags and the final status update. Other methods check
 * child organizations before flow submission, evaluate approval permissions, derive per-currency
 * check results and send reminder or completion notices.
 */
package kd.fi.bcm.business.mergecontrol;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntryType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.allinone.dispatch.CslService2Dispatcher;
import kd.fi.bcm.business.allinone.dispatch.CslServiceDispatcher;
import kd.fi.bcm.business.allinone.dispatch.McCalculateDispatcher;
import kd.fi.bcm.business.allinone.dispatch.McContributionDispatcher;
import kd.fi.bcm.business.allinone.dispatch.McConvertDispatcher;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.McContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.allinone.model.StageMcStatus;
import kd.fi.bcm.business.allinone.service.MergeProgressHelper;
import kd.fi.bcm.business.allinone.service.ProgressCacheHelper;
import kd.fi.bcm.business.allinone.service.chk.MergeChkCheckContext;
import kd.fi.bcm.business.allinone.service.thread.AbortThreadHelper;
import kd.fi.bcm.business.allinone.service.thread.JVMShutdownHook;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.datalock.StageServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.mergecontrol.check.CheckCancelCompleteExecutor;
import kd.fi.bcm.business.mergecontrol.check.CheckCompleteExecutor;
import kd.fi.bcm.business.mergecontrol.flow.FlowOpService;
import kd.fi.bcm.business.mergecontrol.flow.FlowStepServiceHelper;
import kd.fi.bcm.business.mergecontrol.flow.MergeArchiveExecutor;
import kd.fi.bcm.business.mergecontrol.flow.MergeCancelArchiveExecutor;
import kd.fi.bcm.business.mergecontrol.versioned.DataCancelVersionedExecutor;
import kd.fi.bcm.business.mergecontrol.versioned.DataVersionedExecutor;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskReocrdStatusEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum;
import kd.fi.bcm.business.taskmanage.helper.UserTaskHelper;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.business.util.MessageServiceUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class MergeControlService {

    private static final WatchLogger logger = BcmLogFactory.getWatchLogInstance(MergeControlService.class);

    private MergeControlService() {

    }

    /**
     * Returns a new object on each call. The only instance field is the status service reference,
     * so separate instances behave the same.
     */
    public static MergeControlService getInstance() {
        return new MergeControlService();
    }

    /**
     * Batch source of MergeData, meaning EC and PC data rows plus McStatus, for the status rows,
     * the sub-level checks and the reminders below.
     */
    private final MergeStatusService mcService = MergeStatusService.getInstance();

    /**
     * Builds one entityType row per organization, taken either from the chain above pid
     * (queryParentStatus) or from the subtree under pid. Row values come from maps loaded once
     * before the loop: merge data, unaudited adjustments, data sources, unchecked merge-structure
     * pairs, latest flow submitters and versioned organizations. The loop only reads these maps,
     * so the cost of queries does not grow with the number of rows. Stage columns are filled only
     * when the call is not from a card and the scenario has enabled stages. Their names must match
     * those produced by getProperties.
     */
    public DynamicObjectCollection queryMergeControlEntity(FixedItem fixedItem,
                                                           Long pid, EntryType entityType,
                                                           String pageItem, boolean isContainSelf,
                                                           String processType, boolean isFromCard,
                                                           boolean queryParentStatus,
                                                           String currencyNum) {
        long modelId = fixedItem.getModelId();
        long scenarioId = fixedItem.getScenarioId();
        long yearId = fixedItem.getFyId();
        long periodId = fixedItem.getPeriodId();
        String modelNum = fixedItem.getModelNum();
        // The parent chain includes shared copies and ancestors. The subtree path applies merge
        // structure, non-merge handling and permission filtering inside getOrgTree.
        DynamicObjectCollection orgTree = queryParentStatus ? getParentOrgTree(fixedItem, pid)
                : getOrgTree(fixedItem, pid, pageItem, isContainSelf);

        DynamicObjectCollection result = new DynamicObjectCollection();
        Set<Long> memberIds = new HashSet<>();
        List<String> memberNumbers = new ArrayList<>();
        // Ids feed the batch status and versioning lookups. Numbers feed the unchecked
        // merge-structure query.
        orgTree.forEach(o -> {
            memberIds.add(o.getLong("id"));
            memberNumbers.add(o.getString("number"));
        });
        // 获取合并相关信息
        Map<Long, MergeData> mcDataMap;
        // An effective PC currency number loads MergeData for that translated currency. Otherwise
        // the default-currency data is loaded.
        if (ConvertServiceHelper.isEffectPcNumber(currencyNum)) {
            mcDataMap = mcService.batchGetMcData(modelId, scenarioId, yearId, periodId, memberIds, true, currencyNum);
        } else {
            mcDataMap = mcService.batchGetMcData(modelId, scenarioId, yearId, periodId, memberIds);
        }
        // 收集未审核调整分录
        Set<String> unAuditOrSet = AdjustmentServiceHelper.collectUnAuditAdjust(modelId, scenarioId, yearId, periodId, orgTree);
        //合并数据源
        Map<Long, String> mdsMap = MergeControlHelper.geAllMergeDs(modelId, scenarioId, yearId, periodId);
        // Entries take the form "parentNumber!orgNumber". They are matched against the last two
        // segments of each row's longnumber.
        Set<String> nonMergeSet = getNonMerge(modelId, scenarioId, yearId, periodId, memberNumbers);
        // 启用的录入阶段
        Map<String, Long> planStageMap = new HashMap<>(16);
        boolean isNeedDealStageShow = false;
        // Maps stage level (p2) to stage id (p1). The level becomes a suffix of the stage column
        // names, and the id selects the StageMcStatus for that stage.
        if (!isFromCard) {
            List<Tuple<Long, String, String>> stageList = StageServiceHelper.getEnableStageInfo(modelId, scenarioId);
            for (Tuple<Long, String, String> stageItem : stageList) {
                planStageMap.put(stageItem.p2, stageItem.p1);
            }
            if (!planStageMap.isEmpty()) {
                isNeedDealStageShow = true;
            }
        }
        // Only organizations that already have EC data can own flow tasks, so only their data ids
        // are passed to the flow-task query.
        Set<Long> ecDataIdSet = new HashSet<>(mcDataMap.size());
        for (MergeData mergeData : mcDataMap.values()) {
            DynamicObject ecData = mergeData.getEcData();
            if (null != ecData) {
                ecDataIdSet.add(ecData.getLong("id"));
            }
        }
        // <bizid,Pair>
        Map<Long, Pair<String, Date>> flowDetailMap = new HashMap<>(ecDataIdSet.size());
        QFilter filter = new QFilter("bizid", "in", ecDataIdSet);
        // The right dataset keeps the maximum finishtime per bizid. Joining on both bizid and
        // finishtime leaves only the latest task row or rows. Example: bizid 5 with tasks finished
        // at 10:00 by X and 11:00 by Y keeps only Y, so the map holds 5 -> (Y, 11:00). Rows that
        // tie on the maximum overwrite each other in the map. The try block closes both source
        // datasets.
        try (DataSet lDataSet = QueryServiceHelper.queryDataSet("Query-Flow-Record-l", "bcm_flowtask", "id,bizid,actor.name,finishtime", filter.toArray(), null);
             DataSet rDataSet = QueryServiceHelper.queryDataSet("Query-Flow-Record-r", "bcm_flowtask", "bizid,finishtime", filter.toArray(), null)) {
            DataSet oneDataSet = lDataSet.join(rDataSet.groupBy(new String[]{"bizid"}).max("finishtime").finish()).on("bizid", "bizid").on("finishtime", "finishtime")
                    .select(new String[]{"bizid", "actor.name", "finishtime"}).finish();
            oneDataSet.forEachRemaining(row -> flowDetailMap.put(row.getLong("bizid"), Pair.onePair(row.getString("actor.name"), row.getDate("finishtime"))));
        }
        // 当前是否为版本组织
        Set<String> versionOrgNumbers = MergeEntityService.getInstance().getVersionedOrgs(
                modelId, scenarioId, yearId, periodId, memberIds);
        // In a versioned scenario, isSceneQuote and quoteNode decide which scenario name each row
        // shows, depending on whether its organization is versioned.
        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNum, scenarioId);
        boolean isSceneQuote = Boolean.TRUE.equals(sceneNode.getProperty("isversioned"));
        IDNumberTreeNode quoteNode = (IDNumberTreeNode) sceneNode.getProperty("quoteNode");
        for (DynamicObject org : orgTree) {
            long orgId = org.getLong("id");
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            // A zero copyfrom means the row is a base member, so its own id is used for the
            // data-source lookup.
            long baseOrgId = org.getLong("copyfrom");
            baseOrgId = baseOrgId == 0 ? orgId : baseOrgId;
            String longNumber = org.getString("longnumber");
            boolean isLeaf = org.getBoolean("isleaf");

            DynamicObject rowObj = new DynamicObject(entityType);
            // 根据维度成员,获取字段值
            for (String col : getOrgProperties()) {
                rowObj.set(col, org.get(col));
            }
            // 设置ParentId
            rowObj.set("parentid", org.get("parent"));

            // 相关数据
            MergeData mergeData = mcDataMap.get(orgId);
            // Reads the EC and PC data rows (either may be null) and the combined McStatus. The
            // flow-name helpers and the time, modifier and id columns depend on them.
            DynamicObject ecData = mergeData.getEcData();
            DynamicObject pcData = mergeData.getPcData();
            McStatus mcStatus = mergeData.getMergeStatus();
            // 根据流程任务id，查询获取流程任务当前状态
            String flowStatus = getFlowName(orgNode, mcStatus.getFlow().getStatus(), ecData, true);
            String pcFlowStatus = getFlowName(orgNode, mcStatus.getPcFlow().getStatus(), pcData, false);
            // An organization with no configured data source falls back to the default SIRpt
            // index. The fallback also applies when the stored value is blank.
            String source = mdsMap.get(baseOrgId);
            if (!StringUtils.isNotBlank(source)) {
                // 未设置时使用默认数据来源
                source = MergeDataSourceEnum.SIRpt.getIndex();
            }
            // mergestatus is the status code followed by the data-source index, so one string
            // carries both. Leaf rows keep this column unset.
            if (!isLeaf) {
                // 如果不是叶子节点则直接拼接上数据来源值
                rowObj.set("mergestatus", mcStatus.getMergeStatus().getStatus() + source);
            }
            rowObj.set("calculatestatus", mcStatus.getCalculate().getStatus());
            rowObj.set("pccalculatestatus", mcStatus.getConvert().getStatus());
            rowObj.set("flowstatus", flowStatus);
            rowObj.set("pcflowstatus", pcFlowStatus);
            rowObj.set("archivestatus", mcStatus.getArchive().getStatus());
            // The ERPT process type shows the EC check status. Every other process type shows the
            // PC check status. The chosen value also drives the stage check columns below.
            String checkResult = processType.equals(AdjustTypeEnum.ERPT.getValue())
                    ? mcStatus.getChkStatus().getStatus() : mcStatus.getPcChkStatus().getStatus();
            rowObj.set("chkstatus", checkResult);
            // 默认非版本组织
            rowObj.set("isversioned", false);

            // Each enabled stage produces three columns: EC flow, PC flow and check. A stage with
            // no StageMcStatus for this organization receives the helpers' null-status defaults.
            if (isNeedDealStageShow) {
                Map<Long, StageMcStatus> stageMergeStatus = mergeData.getStageMergeStatusMap();
                for (Map.Entry<String, Long> entry : planStageMap.entrySet()) {
                    String stageLevel = entry.getKey();
                    Long stageId = entry.getValue();
                    StageMcStatus stageMcStatus = stageMergeStatus.get(stageId);
                    rowObj.set("flowstatusstage".concat(stageLevel), getStageFlowName(orgNode, stageMcStatus, true));
                    rowObj.set("pcflowstatusstage".concat(stageLevel), getStageFlowName(orgNode, stageMcStatus, false));
                    // When the row-level check status is "Z", every stage check column copies "Z"
                    // and skips the per-stage lookup.
                    if ("Z".equals(checkResult)) {
                        // 不审核,快速失败处理
                        rowObj.set("chkstatusstage".concat(stageLevel), "Z");
                        continue;
                    }
                    rowObj.set("chkstatusstage".concat(stageLevel), getStageChkStatus(orgNode, stageMcStatus, processType.equals(AdjustTypeEnum.ERPT.getValue())));
                }
            }

            // In a versioned scenario, organizations not in the versioned set show the quote
            // scenario's name. Versioned ones keep the current name and are flagged isversioned.
            String sceneName = sceneNode.getName();
            if (isSceneQuote) {
                boolean isOrgVersioned = versionOrgNumbers.contains(orgNode.getNumber());
                if (!isOrgVersioned) {
                    sceneName = quoteNode.getName();
                } else {
                    rowObj.set("isversioned", true);
                }
            }
            rowObj.set("scenename", sceneName);
            // 非叶子节点设置检查状态，无数据时默认值A
            String checkStatus = "A";
            if (ecData != null && StringUtils.isNotEmpty(ecData.getString("checkstatus"))) {
                checkStatus = ecData.getString("checkstatus");
            }
            if (!isLeaf) {
                rowObj.set("checkstatus", checkStatus);
            }
            rowObj.set("begintime", ecData == null ? null : ecData.getDate("begintime"));
            rowObj.set("endtime", ecData == null ? null : ecData.getDate("endtime"));
            rowObj.set("modifiername", ecData == null ? null : ecData.getString("modifier.name"));
            rowObj.set("ecdataid", ecData == null ? 0L : ecData.getLong("id"));
            rowObj.set("pcdataid", pcData == null ? 0L : pcData.getLong("id"));

            // 设置提交人及时间
            Pair<String, Date> lastFlowDetail = flowDetailMap.get(rowObj.getLong("ecdataid"));
            rowObj.set("flowusername", lastFlowDetail == null ? null : lastFlowDetail.p1);
            rowObj.set("flowtime", lastFlowDetail == null ? null : lastFlowDetail.p2);
            // 是否合并
            String[] split = longNumber.split("!");
            if (split.length == 1) {
                rowObj.set("ismerge", "1");
            } else {
                if (split.length > 2) {
                    longNumber = split[split.length - 2] + "!" + split[split.length - 1];
                }
                if (nonMergeSet.contains(longNumber)) {
                    rowObj.set("ismerge", "0");
                } else {
                    rowObj.set("ismerge", "1");
                }

            }
            // The root "Entity" row overrides ismerge, the statuses and chkstatus with fixed
            // values. It also receives no adjuststatus.
            if ("Entity".equalsIgnoreCase(orgNode.getNumber())) {
                rowObj.set("ismerge", "N");
                rowObj.set("mergestatus", "A");
                rowObj.set("checkstatus", "N");
                rowObj.set("calculatestatus", "A");
                rowObj.set("pccalculatestatus", "A");
                rowObj.set("chkstatus", "");
            } else {
                //是否存在未审核调整
                rowObj.set("adjuststatus", unAuditOrSet.contains(orgNode.getNumber())
                        ? "1" : "0");
            }

            result.add(rowObj);
        }
        return result;
    }


    /**
     * 获取流程状态
     *
     * @param orgNode
     * @param status
     * @param mcData
     * @return
     */
    public String getFlowName(IDNumberTreeNode orgNode, String status, DynamicObject mcData, boolean isEc) {
        String flowStatus = "";
        if ("C".equals(status)) {
            // 已提交
            flowStatus = MergeMessage.FLOW_SUBMIT.getText();
        } else if (mcData != null && "B".equals(status)) {
            // 处理中
            long taskId = mcData.getLong("flowtask");
            // A stored task id of zero means processing has started but no task record is linked.
            // The undone text is shown instead of querying a task.
            if (taskId != 0) {
                flowStatus = FlowStepServiceHelper.getFlowTaskStatus(taskId);
            } else {
                flowStatus = MergeMessage.FLOW_UNDONE.getText();
            }
        } else if (isEc && !"Entity".equals(orgNode.getNumber())) {
            // 流程只有第一级不能操作，第二级之下都能操作
            flowStatus = MergeMessage.FLOW_UNDONE.getText();
        } else if (orgNode.getParent() != null && !"Entity".equals(orgNode.getParent().getNumber())) {
            flowStatus = MergeMessage.FLOW_UNDONE.getText();
        }
        return flowStatus;
    }

    /**
     * 处理获取录入的流程状态
     *
     * @param orgNode
     * @param stageStatus
     * @param isEc
     * @return
     */
    public String getStageFlowName(IDNumberTreeNode orgNode, StageMcStatus stageStatus, boolean isEc) {
        String flowStatus = "";
        String status;
        long flowTaskId = 0L;
        if (stageStatus == null) {
            status = "";
        } else {
            status = isEc ? stageStatus.getEcFlowStatus() : stageStatus.getPcFlowStatus();
            flowTaskId = isEc ? stageStatus.getEcFlowTaskId() : stageStatus.getPcFlowTaskId();
        }
        if ("C".equals(status)) {
            // 已提交
            flowStatus = MergeMessage.FLOW_SUBMIT.getText();
        } else if ("B".equals(status)) {
            // 处理中
            if (flowTaskId > 0L) {
                flowStatus = FlowStepServiceHelper.getFlowTaskStatus(flowTaskId);
            } else {
                flowStatus = MergeMessage.FLOW_UNDONE.getText();
            }
        } else if (isEc && !"Entity".equals(orgNode.getNumber())) {
            // 流程只有第一级不能操作，第二级之下都能操作
            flowStatus = MergeMessage.FLOW_UNDONE.getText();
        } else if (orgNode.getParent() != null && !"Entity".equals(orgNode.getParent().getNumber())) {
            flowStatus = MergeMessage.FLOW_UNDONE.getText();
        }
        return flowStatus;
    }

    /**
     * 处理录入下审核状态
     *
     * @param orgNode
     * @param stageStatus
     * @param isEc
     * @return
     */
    public String getStageChkStatus(IDNumberTreeNode orgNode, StageMcStatus stageStatus, boolean isEc) {
        if ("Entity".equals(orgNode.getNumber())) {
            return "A";
        }
        String chkStatus = null;
        if (stageStatus != null) {
            chkStatus = isEc ? stageStatus.getChkStatus() : stageStatus.getPcChkStatus();
        }
        return chkStatus == null ? "B" : chkStatus;
    }

    /**
     * 获取指定组织的下级组织树
     *
     * @param fixedItem
     * @param pid
     * @param pageItem
     * @param isContainSelf
     * @return
     */
    private DynamicObjectCollection getOrgTree(FixedItem fixedItem, Long pid, String pageItem, boolean isContainSelf) {
        return getOrgTree(fixedItem, pid, pageItem, isContainSelf, true);
    }

    /**
     * 获取指定组织的下级组织树.
     * 摘出简单的过滤条件,OrgServiceHelper.getOrg(),OrgServiceHelper.getAllOrgChildren()
     *
     * @param fixedItem
     * @param pid
     * @param pageItem
     * @param isContainSelf
     * @param dealPerm
     * @return
     */
    public DynamicObjectCollection getOrgTree(FixedItem fixedItem, Long pid, String pageItem, boolean isContainSelf, boolean dealPerm) {
        DynamicObjectCollection orgTree = new DynamicObjectCollection();
        long modelId = fixedItem.getModelId();
        long scenarioId = fixedItem.getScenarioId();
        long yearId = fixedItem.getFyId();
        long periodId = fixedItem.getPeriodId();
        String yearNum = fixedItem.getFyNum();
        if (isContainSelf) {
            DynamicObject orgDyn = OrgServiceHelper.getOrg(modelId, pid);
            if (orgDyn != null) {
                orgTree.add(orgDyn);
            }
        }

        // 所有下级组织
        orgTree.addAll(OrgServiceHelper.getAllOrgChildren(modelId, pid.longValue()));
        // 根据合并结构过滤组织
        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, yearNum, periodId);
        EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgTree);

        // 处理非合并组织
        OrgServiceHelper.dealNoMergeOrgList(orgTree, modelId, scenarioId, yearId, periodId);

        // Permission is checked against the Entity dimension in one batch call. A new collection
        // is built from the kept rows rather than removing rows from the old one.
        if (dealPerm) {
            // 过滤无权限的组织
            List<Long> allOrgId = orgTree.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
            Set<Long> noPermMembers = PermissionServiceImpl.getInstance(modelId).matchNoPermMembers(MemberReader.getDimensionIdByNum(modelId, "Entity"), "bcm_entitymembertree", allOrgId);
            List<DynamicObject> dynList = orgTree.stream().filter(o -> !noPermMembers.contains(o.getLong("id"))).collect(Collectors.toList());
            orgTree = new DynamicObjectCollection();
            orgTree.addAll(dynList);
        }
        return orgTree;
    }

    /**
     * 获取指定组织的上游组织（包括上游的共享组织）
     */
    public DynamicObjectCollection getParentOrgTree(FixedItem fixedItem, Long currentQueryOrgId) {
        long modelId = fixedItem.getModelId();
        long scenarioId = fixedItem.getScenarioId();
        long periodId = fixedItem.getPeriodId();
        String yearNum = fixedItem.getFyNum();

        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, currentQueryOrgId);

        Set<Long> allOrgIdSet = new HashSet<>(16);
        allOrgIdSet.add(currentQueryOrgId);
        List<IDNumberTreeNode> shareNodes;
        // For a shared node, the share list is read from its base node, so sibling copies are
        // included as well as the base.
        if (orgNode.isShare()) {
            IDNumberTreeNode baseTreeNode = orgNode.getBaseTreeNode();
            allOrgIdSet.add(baseTreeNode.getId());
            shareNodes = baseTreeNode.getShareNodes();
        } else {
            shareNodes = orgNode.getShareNodes();
        }
        for (IDNumberTreeNode shareNode : shareNodes) {
            allOrgIdSet.add(shareNode.getId());
        }
        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, yearNum, periodId);
        // Only the keys of the returned map are used. Organizations not effective in the period's
        // merge structure are removed before climbing the tree.
        allOrgIdSet = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(filterOrgStructParam, allOrgIdSet).keySet();

        Set<Long> showOrgIdSet = new HashSet<>(16);
        for (Long orgId : allOrgIdSet) {
            IDNumberTreeNode orgNodeFromCache = MemberReader.findEntityMemberById(modelId, orgId);
            // Ids missing from the member cache are skipped, so a stale id does not add ancestors.
            if (orgNodeFromCache != IDNumberTreeNode.NotFoundTreeNode) {
                findParentIdFormCacheNode(orgNodeFromCache, showOrgIdSet);
            }
        }

        // 根据合并结构过滤组织，处理无效的上游组织列表
        showOrgIdSet = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(filterOrgStructParam, showOrgIdSet).keySet();
        return OrgServiceHelper.getOrgByIds(modelId, showOrgIdSet);
    }

    /**
     * Recursively adds the node and each ancestor while the id is positive. Climbing stops at the
     * first node with a non-positive id, and nodes above it are not visited.
     */
    private void findParentIdFormCacheNode(IDNumberTreeNode orgNode, Set<Long> orgIdSet) {
        if (orgNode.getId() > 0) {
            orgIdSet.add(orgNode.getId());
            if (orgNode.getParent() != null) {
                findParentIdFormCacheNode(orgNode.getParent(), orgIdSet);
            }
        }
    }

    /**
     * 按组织获取对应的合并方案
     *
     * @param modelId
     * @param orgId
     * @return
     */
    public String getSchemeById(Long modelId, Long orgId) {
        if (orgId == null || orgId == 0L) {
            //如果传入组织为空，则直接获取默认方案id
            QFilter qf = new QFilter("model", "=", modelId);
            qf.and("number", "=", "DefaultScheme");
            DynamicObject dyn = QueryServiceHelper.queryOne(
                    "bcm_cslscheme",
                    "id as cslschemeid,number",
                    qf.toArray());
            return dyn == null ? "0" : dyn.getString("cslschemeid");
        } else {
            QFilter qf = new QFilter("id", "=", orgId);
            DynamicObject dyn = QueryServiceHelper.queryOne(
                    "bcm_entitymembertree",
                    "id,cslscheme.id as cslschemeid",
                    qf.toArray());
            return dyn == null ? "0" : dyn.getString("cslschemeid");
        }
    }


    /**
     * 根据组织id查询其合并方案的名称
     *
     * @param orgId
     * @return
     */
    public String getSchemeNameById(Long orgId) {
        QFilter qf = new QFilter("id", "=", orgId);
        DynamicObject dyn = QueryServiceHelper.queryOne(
                "bcm_entitymembertree",
                "id,cslscheme.name as cslschemename",
                qf.toArray());
        return dyn == null ? "" : dyn.getString("cslschemename");
    }

    // 获取合并结构中未勾选数据
    private Set<String> getNonMerge(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<String> memberNumbers) {
        QFBuilder qFilter = new QFBuilder("model", "=", modelId)
                .and("scenario", "=", scenarioId).and("year", "=", yearId)
                .and("period", "=", periodId)
                .add("ismerge", "=", Boolean.FALSE);
        if (memberNumbers != null) {
            qFilter.and("orgnumber", "in", memberNumbers);
        }
        DynamicObjectCollection dynColl = QueryServiceHelper.query("bcm_mergestructinfo",
                "orgnumber,orgpnumber,ismerge", qFilter.toArray());

        return dynColl.stream().map(dyn -> dyn.getString("orgpnumber") + "!" + dyn.getString("orgnumber")).collect(Collectors.toSet());
    }

    /**
     * 获取非合并范围组织集合.
     * 1.orgNumbers==null 过滤合并结构取所有非合并组织.
     * 2.否则,取输入组织中非合并组织.
     *
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param orgNumbers
     * @return
     */
    public Set<String> getNonMergeOrgs(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<String> orgNumbers) {
        // 1.查询组织
        DynamicObjectCollection orgs;
        if (orgNumbers == null) {
            QFBuilder qf = new QFBuilder("model", "=", modelId);
            qf.add("number", "!=", "Entity");
            qf.add("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
            qf.and("status", "!=", "A");
            qf.add("isexchangerate", "=", "0");
            orgs = QueryServiceHelper.query("bcm_entitymembertree",
                    "id, number, parent.number, parent.storagetype", qf.toArray());

            // 合并结构
            IDNumberTreeNode fyMember = MemberReader.findFyMemberById(MemberReader.findModelNumberById(modelId), yearId);
            FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, fyMember.getNumber(), periodId);
            EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgs);

        } else {
            QFBuilder qf = new QFBuilder("model", "=", modelId);
            qf.add("number", "in", orgNumbers);
            qf.and("status", "!=", "A");
            orgs = QueryServiceHelper.query("bcm_entitymembertree",
                    "id, number, parent.number, parent.storagetype", qf.toArray());
        }

        // 上级为页签的组织
        Set<String> lableOrgs = new HashSet<>();
        // Each organization directly under a label-type parent is added as a non-merge pair,
        // whatever its merge-structure setting.
        orgs.forEach(o -> {
            if (!"Entity".equals(o.getString("number")) && StorageTypeEnum.LABEL.getOIndex().equals(o.getString("parent.storagetype"))) {
                lableOrgs.add(o.getString("parent.number") + "!" + o.getString("number"));
            }
        });

        // 合并结构中未勾选的组织
        Set<String> nonMergeOrgs = getNonMerge(modelId, scenarioId, yearId, periodId, orgNumbers);

        nonMergeOrgs.addAll(lableOrgs);
        return nonMergeOrgs;
    }

    /**
     * Maps a process group code to the process member numbers it covers. A null code is treated as
     * "erpt", and an unknown code yields an empty set. getChkCheckResult uses these sets to decide
     * which check reports count for EC and which for PC.
     */
    public Set<String> getRealProcessSet(String processNum) {
        Set<String> realProcess = new HashSet<>(10);
        if (processNum == null) {
            processNum = "erpt";
        }

        switch (processNum) {
            case "erpt":
                realProcess.add("EIRpt");
                realProcess.add("ERAdj");
                realProcess.add("ERpt");
                break;
            case "rpt":
                realProcess.add("IRpt");
                realProcess.add("RAdj");
                realProcess.add("Rpt");
                break;
            case "arpt":
                realProcess.add("ADJ");
                realProcess.add("ARPT");
                break;
            case "prpt":
                realProcess.add("CADJ");
                realProcess.add("PRPT");
                break;
            case "eje":
                realProcess.add("EJE");
                realProcess.add("EIT");
                realProcess.add("EICA");
                realProcess.add("EOther");
                realProcess.add("EOE");
                realProcess.add("ECF");
                break;
            case "cctotal":
                realProcess.add("CC");
                realProcess.add("CCADJ");
                realProcess.add("CCTotal");
                break;
            default:
                break;
        }
        return realProcess;
    }

    /**
     * Lists the basic columns that queryMergeControlEntity copies straight from each org row. The
     * entity type passed there must declare each of them.
     */
    public List<String> getOrgProperties() {
        List<String> properties = new ArrayList<>(20);
        properties.add("id");
        properties.add("number");
        properties.add("longnumber");
        properties.add("name");
        properties.add("memberid");
        properties.add("level");
        properties.add("isleaf");
        properties.add("currencyname");
        properties.add("currencynumber");
        return properties;
    }

    /**
     * Returns the full column list of a status row, in the same names queryMergeControlEntity
     * sets. Unless called from a card, three stage columns are appended per enabled stage.
     * Example: stage level "1" adds flowstatusstage1, pcflowstatusstage1 and chkstatusstage1.
     */
    public List<String> getProperties(Long modelId, Long sceneId, Long yearId, Long periodId, boolean isFromCard) {
        List<String> properties = new ArrayList<>(20);
        properties.add("id");
        properties.add("number");
        properties.add("longnumber");
        properties.add("name");
        properties.add("memberid");
        properties.add("level");
        properties.add("isleaf");
        properties.add("currencyname");
        properties.add("currencynumber");
        properties.add("mergedatasource");
        properties.add("mergestatus");
        properties.add("calculatestatus");
        properties.add("pccalculatestatus");
        properties.add("flowstatus");
        properties.add("pcflowstatus");
        properties.add("checkstatus");
        properties.add("archivestatus");
        properties.add("chkstatus");
        properties.add("adjuststatus");
        properties.add("begintime");
        properties.add("endtime");
        properties.add("modifiername");
        properties.add("ecdataid");
        properties.add("pcdataid");
        properties.add("scenename");
        properties.add("isversioned");
        properties.add("ismerge");
        properties.add("flowusername");
        properties.add("flowtime");
        if (isFromCard) {
            return properties;
        }

        // 添加录入stage属性定义
        List<Tuple<Long, String, String>> stageList = StageServiceHelper.getEnableStageInfo(modelId, sceneId);
        for (Tuple<Long, String, String> stageItem : stageList) {
            properties.add("flowstatusstage".concat(stageItem.p2));
            properties.add("pcflowstatusstage".concat(stageItem.p2));
            properties.add("chkstatusstage".concat(stageItem.p2));
        }
        return properties;
    }

    /**
     * 检查数据是否处于处理中
     *
     * @param ctx
     * @param mergeScope
     * @return
     */
    public ResultBox checkOnProcessing(FixedItem ctx, int mergeScope) {
        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long yearId = ctx.getFyId();
        long periodId = ctx.getPeriodId();
        long orgId = ctx.getOrgId();
        try (DLock lock = DLock.create("MergeControl-" + modelId)) {
            try {
                if (lock.tryLock(10000)) {
                    // 检查所有正在处理中的进度，若来源结果库和本次合并范围的数据存在交集时，提示
                    return MergeProgressHelper.checkOnProcessing(modelId, orgId, scenarioId, yearId, periodId, mergeScope);
                }
            } finally {
                lock.unlock();
            }
        }
        return ResultBox.of();
    }

    /**
     * 启动一键合并
     *
     * @param fixedItem
     * @param condition
     */
    public Long executeCslInOne(FixedItem fixedItem, MergeCondition condition) {
        long modelId = fixedItem.getModelId();
        long scenarioId = fixedItem.getScenarioId();
        long fyId = fixedItem.getFyId();
        long periodId = fixedItem.getPeriodId();
        long orgId = fixedItem.getOrgId();
        String modelNum = fixedItem.getModelNum();

        // 0.检查合并结果状态
        McStatus status = MergeStatusHelper.getMcStatus(modelId, scenarioId, fyId, periodId, orgId);
        if (!status.getFlow().isNone() && !status.getFlow().isNeeded()) {
            return null;
        }

        // 1.保存合并进度
        ExecuteContext ctx = fillExecuteContext(fixedItem, condition);
        DynamicObject mergeProgress = saveMergeProgressInfo(fixedItem, ctx.getUserId(), orgId, ctx.isMergeAll());
        long progressId = mergeProgress.getLong("id");
        ctx.setProgressId(progressId);
        ctx.setCslInOne(true);
        ctx.setEntryCtx(true);
        ctx.setEntryOrgId(orgId);

        // jvm exit hook: 当jvm退出时,中断该条合并进度的后续执行
        JVMShutdownHook.monitorProgress(progressId);

        // 2.更新上级组织计算状态，并根据合并范围初始化下级组织结果
        try {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            DynamicObjectCollection orgParents = MergeControlHelper.getOrgParents(modelId, orgNode.getLongNumber(), false);
            Collection<Long> parentIds = orgParents.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
            MergeStatusHelper.batchUpdateCalcStatus(modelId, scenarioId, fyId, periodId, parentIds);
            DynamicObjectCollection orgChildren;
            // Whole scope takes all descendants. Otherwise only direct children are taken. Both
            // lists are then cut to organizations effective in the period's version.
            if (ctx.isMergeAll()) {
                orgChildren = OrgServiceHelper.getAllOrgChildren(modelId, orgId, true);
            } else {
                orgChildren = OrgServiceHelper.getDirectOrgChildren(modelId, orgId, true);
            }
            //过滤出有效版本的组织
            EntityVersioningUtil.filterVersionOrgTree(orgChildren, modelId, fyId, periodId, scenarioId);

            List<Long> childIds = orgChildren.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNum, scenarioId);
            boolean isVersioned = Boolean.TRUE.equals(sceneNode.getProperty("isversioned"));
            // In a versioned scenario, only children in the versioned set get their merge data
            // initialized.
            if (isVersioned) {
                Set<String> parentVersionOrgs = MergeEntityService.getInstance().getVersionedOrgs(
                        modelId, scenarioId, fyId, periodId, childIds);
                childIds.removeIf(o -> {
                    IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, o);
                    return !parentVersionOrgs.contains(org.getNumber());
                });
            }
            mcService.batchInitMcData(modelId, scenarioId, fyId, periodId, childIds);
        } catch (Exception e) {
            logger.error("UpdateParentsStatus error: ", e);
        }

        // The isNewDispatcher model parameter selects the dispatcher implementation. Both receive
        // the same context.
        ThreadPoolService.runInThreadForMerge(() -> {
            if (ConfigServiceHelper.getBoolParam(modelId, "isNewDispatcher")) {
                new CslService2Dispatcher().dispatchService(ctx);
            } else {
                new CslServiceDispatcher().dispatchService(ctx);
            }
        });
        return progressId;
    }

    /**
     * 按默认条件执行一键合并
     *
     * @param fixedItem
     * @return
     */
    public Long execAllMerge(FixedItem fixedItem) {
        MergeCondition condition = defaultMergeCondition();
        return executeCslInOne(fixedItem, condition);
    }
    /**
     * 执行一键合并，条件为空时使用默认条件
     *
     * @param fixedItem
     */
    public Long execAllMerge(FixedItem fixedItem, MergeCondition condition) {
        if (condition == null) {
            condition = defaultMergeCondition();
        }
        return executeCslInOne(fixedItem, condition);
    }


    /**
     * Sets scope to all, the merge condition to force execution, and every rule, check and
     * elimination option to re-execute. The check condition and the PC currency are left at the
     * object's initial values.
     */
    public MergeCondition defaultMergeCondition() {
        MergeCondition condition = new MergeCondition();
        condition.setMergeScope(MergeCondition.MERGE_SCOPE_ALL);
        condition.setMergeCondition(MergeCondition.MERGE_FORCE_EXEC);
        condition.setEcRuleCondition(MergeCondition.ECRULE_RE_EXEC);
        condition.setPcRuleCondition(MergeCondition.PCRULE_RE_EXEC);
        condition.setInterCheckCondition(MergeCondition.INTERCHECK_RE_EXEC);
        condition.setIntrElimCondition(MergeCondition.INTRELIM_RE_EXEC);
        condition.setCommonPaperElimCondition(MergeCondition.COMMONPAPERELIM_RE_EXEC);
        condition.setInvElimCondition(MergeCondition.INVELIM_RE_EXEC);
        return condition;
    }


    /**
     * 检查合并状态
     *
     * @param fixedItem
     * @param opEnum
     * @return
     */
    public ResultBox checkMerge(FixedItem fixedItem, OpItemEnum opEnum) {
        ResultBox result = ResultBox.of();
        long modelId = fixedItem.getModelId();
        long scenarioId = fixedItem.getScenarioId();
        long fyId = fixedItem.getFyId();
        long periodId = fixedItem.getPeriodId();
        long orgId = fixedItem.getOrgId();


        ResultBox checkOrgWritePerm = checkOrgWritePerm(modelId, orgId, opEnum);
        if (checkOrgWritePerm.isNotSuccess()) {
            return checkOrgWritePerm;
        }


        // 其他检查，已归档，流程已提交等
        McStatus mcStatus = MergeStatusHelper.getMcStatus(modelId, scenarioId, fyId, periodId, orgId);
        if (mcStatus.getArchive().isArchive()) {
            String msg = String.format(ResManager.loadKDString("当前情景财年期间已归档，不允许执行%s。", "MergeControlService_13", "fi-bcm-business", new Object[0]), opEnum.getName());
            result.add(msg);
        }
        if (mcStatus.getFlow().isSubmitOrApproval()) {
            String msg = String.format(ResManager.loadKDString("当前组织的智能合并默认币流程不是“处理中”，不允许执行%s。", "MergeControlService_12", "fi-bcm-business", new Object[0]), opEnum.getName());
            result.add(msg);
        }
        return result;
    }

    /**
     * 检查操作组织是否有写权限
     *
     * @param modelId
     * @param orgId
     * @param opEnum
     * @return
     */
    private ResultBox checkOrgWritePerm(long modelId, long orgId, OpItemEnum opEnum) {
        List<Long> orgIds = Lists.newArrayList(orgId);
        Set<Long> writePermMembers = PermissionServiceImpl.getInstance(modelId).matchWritePermMembers(MemberReader.getDimensionIdByNum(modelId, "Entity"), "bcm_entitymembertree", orgIds);

        ResultBox result = ResultBox.of();
        if (!writePermMembers.contains(orgId)) {
            String msg = String.format(ResManager.loadKDString("当前用户没有组织的写权限操作，不允许执行%s。", "MergeControlService_27", "fi-bcm-business", new Object[0]), opEnum.getName());
            result.add(msg);
        }
        return result;
    }


    /**
     * 执行单据合并计算前先判断是否达成执行条件，若有达成则不允许执行
     *
     * @param fixedItem
     * @param opEnum
     * @return
     */
    public ResultBox checkCalculate(FixedItem fixedItem, OpItemEnum opEnum) {
        return checkCalculate(fixedItem, opEnum, null, null);
    }

    /**
     * 执行单据合并计算前先判断是否达成执行条件，若有达成则不允许执行
     *
     * @param fixedItem
     * @param opEnum
     * @param pcCurrencyNumber 重算记录的币种
     * @param selectCurrencyMap 选中组织的默认币缓存
     * @return
     */
    public ResultBox checkCalculate(FixedItem fixedItem, OpItemEnum opEnum, String pcCurrencyNumber,
                                    Map<String, String> selectCurrencyMap) {
        ResultBox result = ResultBox.of();
        long modelId = fixedItem.getModelId();
        long scenarioId = fixedItem.getScenarioId();
        long fyId = fixedItem.getFyId();
        long periodId = fixedItem.getPeriodId();
        Collection<SimpleItem> orgList = fixedItem.getOrgList();

        if (MergeControlHelper.isQuoteScene(modelId, scenarioId)) {
            orgList = orgList.stream()
                    .filter(e -> MergeControlHelper.isVersionedOrg(modelId,
                            scenarioId, fyId, periodId, (Long) e.getId()))
                    .collect(Collectors.toList());
        }

        // 只保留有写权限的组织
        List<Long> orgIds = orgList.stream().map(o -> (Long) o.getId()).collect(Collectors.toList());
        Set<Long> hasWritePermOrgIds = PermissionServiceImpl.getInstance(modelId).matchWritePermMembers(MemberReader.getDimensionIdByNum(modelId, "Entity"), "bcm_entitymembertree", orgIds);
        orgIds = orgIds.stream().filter(hasWritePermOrgIds::contains).collect(Collectors.toList());

        Map<Long, McStatus> mcStatusMap;
        if (pcCurrencyNumber == null) {
            mcStatusMap = MergeStatusHelper.batchGetMcStatus(modelId, scenarioId, fyId, periodId, orgIds);
        } else {
            mcStatusMap = MergeStatusHelper.batchGetMcStatus(modelId, scenarioId, fyId, periodId, orgIds, pcCurrencyNumber);
        }
        // Conversion is blocked when any org's PC flow is submitted or approved. It also lists
        // organizations whose default currency equals the target. Example: map {A=CNY, B=USD} with
        // target USD lists "B".
        if (OpItemEnum.EXEC_CONVERT == opEnum) {
            boolean hasCvtFlowSuccess = mcStatusMap.values().stream().anyMatch(s -> s.getPcFlow().isSubmitOrApproval());
            if (hasCvtFlowSuccess) {
                String msg = String.format(ResManager.loadKDString("所选组织的折算币报表合并流程不是“处理中”，" +
                        "不可执行“%s”操作。", "MergeControlService_14", "fi-bcm-business",
                        new Object[0]), opEnum.getName());
                result.add(msg);
            }

            if (selectCurrencyMap != null && !selectCurrencyMap.isEmpty()) {
                String orgNumbers = selectCurrencyMap.entrySet().stream()
                        .filter(entry -> entry.getValue().equals(pcCurrencyNumber))
                        .map(Map.Entry::getKey).collect(Collectors.joining(","));
                if (StringUtils.isNotEmpty(orgNumbers)) {
                    String msg = String.format(ResManager.loadKDString("所选组织“%1$s”默认币与指定币种相同，" +
                            "不涉及折算，不可执行“%2$s”操作。", "MergeControlService_25", "fi-bcm-business",
                            new Object[0]), orgNumbers, opEnum.getName());
                    result.add(msg);
                }
            }
        } else {
            // Archive state is checked first. The lock-scope archiving query runs only when no org
            // is archived, and both cases add the same message.
            boolean hasFlowArchive = mcStatusMap.values().stream().anyMatch(s -> s.getArchive().isArchive());
            boolean hasFlowSuccess = mcStatusMap.values().stream().anyMatch(s -> s.getFlow().isSubmitOrApproval());
            if (hasFlowArchive) {
                String msg = String.format(ResManager.loadKDString("当前情景财年期间已归档，不允许执行%s。",
                        "MergeControlService_13", "fi-bcm-business",
                        new Object[0]), opEnum.getName());
                result.add(msg);
            } else {
                String sceneNum = MemberReader.findScenaMemberById(modelId, scenarioId).getNumber();
                String yearNum = MemberReader.findFyMemberById(modelId, fyId).getNumber();
                String periodNum = MemberReader.findPeriodMemberById(modelId, periodId).getNumber();
                boolean existArchiving = LockScopeServiceHelper.isExistArchiving(modelId, sceneNum, yearNum, periodNum);
                if (existArchiving) {
                    String msg = String.format(ResManager.loadKDString("当前情景财年期间已归档，不允许执行%s。",
                            "MergeControlService_13", "fi-bcm-business",
                            new Object[0]), opEnum.getName());
                    result.add(msg);
                }
            }

            if (hasFlowSuccess) {
                String msg = String.format(ResManager.loadKDString("当前组织的智能合并默认币流程不是“处理中”，不允许执行%s。", "MergeControlService_12", "fi-bcm-business", new Object[0]), opEnum.getName());
                result.add(msg);
            }
        }
        return result;
    }

    /**
     * 仅执行单据合并计算
     * 不执行校验和流程
     *
     * @param fixedItem
     * @param condition
     */
    public void executeCalculate(FixedItem fixedItem, MergeCondition condition) {

        ExecuteContext ctx = fillExecuteContext(fixedItem, condition);
        new McCalculateDispatcher().dispatchService(ctx);
    }

    /**
     * 按当前组织（不含下级）保存进度并回填进度ID
     *
     * @param fixedItem
     * @param ctx
     */
    public void fillCtxProgressIdByLeafOrg(FixedItem fixedItem, ExecuteContext ctx, String taskType) {
        DynamicObject dyn = saveProgressInfo(fixedItem, (Long) ctx.getOrg().getId(), taskType, false);
        ctx.setProgressId(dyn.getLong("id"));
    }

    /**
     * The progress row counts every descendant in the merge structure as leaf or sub-org, because
     * containsChild and isMergeAll default to true.
     */
    public void fillCtxProgressIdForMergeSum(FixedItem fixedItem, ExecuteContext ctx, String taskType) {
        DynamicObject dyn = saveProgressInfo(fixedItem, (Long) ctx.getOrg().getId(), taskType, true);
        ctx.setProgressId(dyn.getLong("id"));
    }

    /**
     * 同步执行单据合并计算
     * 不执行校验和流程
     *
     * @param fixedItem
     * @param condition
     */
    public void syncExecuteCalculate(FixedItem fixedItem, MergeCondition condition) {

        ExecuteContext ctx = fillExecuteContext(fixedItem, condition);
        new McCalculateDispatcher().doDispatchService(ctx);
    }

    /**
     * 按编码同步执行合并计算
     *
     * @param modelNumber
     * @param orgNumber
     * @param sceneNumber
     * @param yearNumber
     * @param periodNumber
     */
    public void executeCalculate(String modelNumber, String orgNumber, String sceneNumber, String yearNumber, String periodNumber) {
        if (StringUtils.isEmpty(modelNumber) || StringUtils.isEmpty(orgNumber) || StringUtils.isEmpty(sceneNumber) || StringUtils.isEmpty(yearNumber) ||
                StringUtils.isEmpty(periodNumber)) {
            throw new IllegalArgumentException("The parameter cannot be null");
        }

        Long modelId = MemberReader.findModelIdByNum(modelNumber);
        // A model number that cannot be resolved gives id 0, so this is the existence check.
        if (modelId == 0) {
            throw new KDBizException("modelNumber is not exist");
        }

        IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(modelNumber, orgNumber);
        if (orgNode == IDNumberTreeNode.NotFoundTreeNode) {
            throw new KDBizException("orgNumber is not exist");
        }

        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberByNum(modelNumber, sceneNumber);
        if (sceneNode == IDNumberTreeNode.NotFoundTreeNode) {
            throw new KDBizException("sceneNumber is not exist");
        }
        IDNumberTreeNode yearNode = MemberReader.findFyMemberByNum(modelNumber, yearNumber);
        if (yearNode == IDNumberTreeNode.NotFoundTreeNode) {
            throw new KDBizException("yearNumber is not exist");
        }
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberByNum(modelNumber, periodNumber);
        if (periodNode == IDNumberTreeNode.NotFoundTreeNode) {
            throw new KDBizException("periodNumber is not exist");
        }

        FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(modelId, modelNumber),
                SimpleItem.newOne(sceneNode.getId(), sceneNumber), SimpleItem.newOne(yearNode.getId(), yearNumber),
                SimpleItem.newOne(periodNode.getId(), periodNumber));
        List<SimpleItem> orgList = Collections.singletonList(SimpleItem.newOne(orgNode.getId(), orgNumber));
        fixedItem.setOrgList(orgList);
        MergeCondition calculateCondition = getDefaultCalculateCondition();
        ExecuteContext ctx = fillExecuteContext(fixedItem, calculateCondition);
        new McCalculateDispatcher().doDispatchService(ctx);
    }

    /**
     * 默认的计算合并配置
     *
     * @return
     */
    public MergeCondition getDefaultCalculateCondition() {
        MergeCondition calculateCondition = new MergeCondition();
        // 执行规则
        calculateCondition.setEcRuleCondition(MergeCondition.ECRULE_RE_EXEC);
        calculateCondition.setCheckCondition(MergeCondition.CHKCHECK_ONLY_SELF);
        return calculateCondition;
    }

    /**
     * 仅执行单据合并折算
     *
     * @param fixedItem
     */
    public void executeConvert(FixedItem fixedItem, MergeCondition condition) {
        ExecuteContext ctx = fillExecuteContext(fixedItem, condition);
        new McConvertDispatcher().dispatchService(ctx);
    }

    /**
     * 执行贡献度计算
     *
     * @param fixedItem
     */
    public void execContribution(FixedItem fixedItem) {
        ExecuteContext ctx = fillExecuteContext(fixedItem, true);
        DynamicObject dyn = saveProgressInfo(fixedItem, (Long) ctx.getOrg().getId(), MergeTaskTypeEnum.Contribution.getCode());
        ctx.setProgressId(dyn.getLong("id"));
        new McContributionDispatcher().dispatchService(ctx);

        // write operation log
        Long modelId = (Long) ctx.getModel().getId();
        Long orgId = (Long) ctx.getOrg().getId();
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        String opDescription = orgNode.getNumber() + " " + orgNode.getName() + " " + OpItemEnum.EXEC_CONTRIBUTION.getName() + ResultStatusEnum.SUCCESS.getName();
        OperationLogUtil.writeOperationLog(OpItemEnum.EXEC_CONTRIBUTION.getName(), opDescription, modelId, "bcm_mergecontrollist");
    }


    /**
     * 智能合并任务类型保存进度表
     *
     * @param fixedItem
     * @param orgId
     * @param taskType
     * @return
     */
    public DynamicObject saveProgressInfo(FixedItem fixedItem, Long orgId, String taskType) {
        return saveProgressInfo(fixedItem, orgId, taskType, true);
    }

    /**
     * 智能合并有特殊下级组织的任务类型保存进度表
     *
     * @param fixedItem
     * @param orgId
     * @param taskType
     * @param containsChild
     * @return
     */
    public DynamicObject saveProgressInfo(FixedItem fixedItem, Long orgId, String taskType, boolean containsChild) {
        return saveProgressInfo(fixedItem, orgId, taskType, containsChild, true);
    }

    /**
     * 智能合并有特殊下级组织的任务类型保存进度表
     *
     * @param fixedItem
     * @param orgId
     * @param taskType
     * @param containsChild
     * @return
     */
    public DynamicObject saveProgressInfo(FixedItem fixedItem, Long orgId, String taskType, boolean containsChild, boolean isMergeAll) {

        long modelId = fixedItem.getModelId();
        long scenarioId = fixedItem.getScenarioId();
        long yearId = fixedItem.getFyId();
        long periodId = fixedItem.getPeriodId();
        String yearNumber = fixedItem.getFyNum();
        int leafCount = 0;
        int subCount = 0;
        // Counts are taken after cutting to the merge structure, so they match the organizations
        // the run will actually visit.
        if (containsChild) {
            DynamicObjectCollection orgChildren;
            if (isMergeAll) {
                orgChildren = OrgServiceHelper.getAllOrgChildren(modelId, orgId.longValue(), true);
            } else {
                orgChildren = OrgServiceHelper.getDirectOrgChildren(modelId, orgId, true);
            }
            // 根据合并结构过滤组织
            FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, yearNumber, periodId);
            EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgChildren);
            for (DynamicObject org : orgChildren) {
                if (org.getBoolean("isleaf")) {
                    leafCount++;
                } else {
                    subCount++;
                }
            }
        } else {
            IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, orgId);
            if (org != IDNumberTreeNode.NotFoundTreeNode) {
                if (org.isLeaf()) {
                    leafCount = 1;
                } else {
                    subCount = 1;
                }
            }
        }


        // 检查任务：终止同条件下处理中的进度
        if (MergeTaskTypeEnum.CheckUp.getCode().equals(taskType)) {
            QFBuilder filter = new QFBuilder("userid", "=", RequestContext.get().getCurrUserId());
            filter.add("orgid", "=", orgId);
            filter.add("fstatus", "=", ProgressStatusEnum.PROCESSING.getCode());
            filter.add("tasktype", "=", taskType);
            filter.add("issueid", "=", modelId);
            filter.add("scenarioid", "=", scenarioId);
            filter.add("yearid", "=", yearId);
            filter.add("periodid", "=", periodId);
            filter.add("orgleafcount", "=", leafCount);
            filter.add("orgsubcount", "=", subCount);
            // A limit of -1 fetches every matching key.
            List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_mergeprogressentity", filter.toArray(), null, -1);
            List<Long> ids = primaryKeys.stream().map(LongUtil::toLong).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(ids)) {
                // 更新进度
                MergeProgressHelper.updateStatus(ProgressStatusEnum.TERMING.getCode(), ids);
                // 标记：合并进度终止
                AbortThreadHelper.setMergerProcessAbortFlag(ids);
            }
        }
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_mergeprogressentity");
        obj.set("userid", RequestContext.get().getCurrUserId());
        obj.set("orgid", orgId);
        obj.set("fstatus", ProgressStatusEnum.PROCESSING.getCode());
        obj.set("tasktype", taskType);
        obj.set("issueid", modelId);
        obj.set("scenarioid", scenarioId);
        obj.set("yearid", yearId);
        obj.set("periodid", periodId);
        obj.set("orgleafcount", leafCount);
        obj.set("orgsubcount", subCount);
        obj.set("begintime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{obj});

        return obj;
    }

    /**
     * 处理流程提交、撤销，以及子流程提交、撤销的相关操作
     *
     * @param fixedItem
     * @param dataMap
     * @return
     */
    public ResultBox stageOp(FixedItem fixedItem, Map<String, Object> dataMap) {
        // dataMap stays attached to the context for FlowOpService. Only the presence of the
        // isIgnoreOrgEffect key matters, not its value.
        McContext mcContext = getMcContext(fixedItem);
        mcContext.setDataMap(dataMap);

        String opType = (String) dataMap.get("stageoptype");
        if (dataMap.get("isIgnoreOrgEffect") != null) {
            mcContext.setIgnoreOrgEffect(true);
        }

        String commitMethod = (String) dataMap.get("commitmethod");

        Boolean isBatchDealFlow = (Boolean) dataMap.getOrDefault("isBatchDealFlow", false);

        FlowOpService flowService;
        // Batch flow handling takes priority. Next, commit method "2" selects the
        // two-argument-flag constructor, and anything else uses organization-order submission.
        if (isBatchDealFlow) {
            flowService = new FlowOpService(mcContext, opType, true, true);
        } else if ("2".equals(commitMethod)) {
            flowService = new FlowOpService(mcContext, opType, true);
        } else {
            // 组织顺序提交
            flowService = new FlowOpService(mcContext, opType);
        }
        return flowService.doSubmit();
    }

    /**
     * 归档
     *
     * @param fixedItem
     * @return
     */
    public ResultBox archive(FixedItem fixedItem) {
        McContext mcContext = getMcContext(fixedItem);
        IMergeExecutor srv = new MergeArchiveExecutor();
        return srv.doSubmit(mcContext);
    }

    /**
     * 取消归档
     *
     * @param fixedItem
     * @return
     */
    public ResultBox cancelArchive(FixedItem fixedItem) {
        McContext mcContext = getMcContext(fixedItem);
        IMergeExecutor srv = new MergeCancelArchiveExecutor();
        return srv.doSubmit(mcContext);
    }


    /**
     * 处理审批权限
     *  P.S. 默认返回有权限true
     *      未开启审批权限参数直接返回true
     * @param modelId
     * @param org2Perm 组织编码与权限分类的映射
     * @param orgNumber
     * @param flowstepId 审批步骤，这里是用于判断是否授权
     * @return
     */
    public boolean checkApprPerm(long modelId, Map<String, DynamicObject> org2Perm, String orgNumber, Long flowstepId) {
        if (!ParamSettingServiceHelper.getBoolean(modelId, "isEnableMergeApprovePerm")) {
            return true;
        }
        if (org2Perm == null) {
            return true;
        }
        DynamicObject permClass = org2Perm.get(orgNumber);
        if (permClass == null) {
            return true;
        }
        if (permClass.getLong("permclass") == 0) {
            return false;
        }
        // 判断当前用户是否还有权限操作对应的流程步骤id
        return PermClassEntityHelper.isAuth(RequestContext.get().getCurrUserId(), permClass.getLong("permclass"), String.valueOf(flowstepId));
    }


    /**
     * 判断用户是否有处理该流程步骤的权限。
     * @param modelId
     * @param userId
     * @param flowSort
     * @param orgId
     * @return
     */
    public boolean hasStepAuth(long modelId, Long userId, int flowSort, Long orgId) {
        int STEP_BACK = 100;
        int STEP_SUBMIT = 98;
        int STEP_PROCESSING = -1;
        if (MemberPermHelper.isModelAdmin(modelId)) {
            return true;
        }
        // 参数未开启，直接返回权限
        if (!ParamSettingServiceHelper.getBoolean(modelId, "isEnableMergeApprovePerm")) {
            return true;
        }
        // 流程顺序为-1时默认有权限
        if (flowSort == -1) {
            return true;
        }
        // 当模型下没有设置组织和用户关系的情况下也是直接返回权限
        boolean hasData = (boolean) ThreadCache.get("auth_info_exists_" + modelId, () -> {
            return QueryServiceHelper.exists("bcm_auth_info", new QFilter("model", "=", modelId).toArray());
        });
        if (hasData == false) {
            return true;
        }
        // 1. 组织对应的权限分类
        Map<Long, Long> permMap = (Map) ThreadCache.get("getAllPermissionByModel_" + modelId, () -> {
            QFilter range = (new QFilter("model", "=", modelId)).and("entityname", "=", "bcm_entitymembertree");
            String fields = "entityid,permclass.id";
            DynamicObjectCollection permColl = QueryServiceHelper.query("bcm_permclass_entity", fields, range.toArray());
            return (Map<Long, Long>) permColl.stream().collect(Collectors.toMap((k) -> {
                return k.getLong("entityid");
            }, (v) -> {
                return v.getLong("permclass.id");
            }, (dy1, dy2) -> {
                return dy1;
            }));
        });
        if (permMap.isEmpty()) {
            return true;
        }
        Long permClassId = permMap.get(orgId);
        if (permClassId == null) {
            return true;
        }
        // 2. 获取用户组和用户组分类，以及用户的权限分类
        Map<Long, List<DynamicObject>> authInfoMap = (Map) ThreadCache.get("getAuthInfoListByUserGroup_" + modelId, () -> {
            Set<Long> userorgroup = new HashSet(10);
            userorgroup.add(userId);
            Set<Long> groupid = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
            Set<String> grouprelid = PermClassEntityHelper.getRelGroupIds((Set) groupid.stream().map(String::valueOf).collect(Collectors.toSet()));
            userorgroup.addAll(groupid);
            userorgroup.addAll((Set) grouprelid.stream().map(Long::valueOf).collect(Collectors.toSet()));
            QFilter qf = new QFilter("model", "=", modelId);
            qf.and("users", "in", userorgroup);
            String selectFields = "authclass.id,level1,level2,level3,level4,level5,level6,level7,level8,level9,level10,level11,level12,level13,level14";
            List<DynamicObject> authInfoList1 = QueryServiceHelper.query("bcm_auth_info", selectFields, qf.toArray());
            Map<Long, List<DynamicObject>> authInfoMap1 = (Map) authInfoList1.stream().collect(Collectors.groupingBy((o) -> {
                return o.getLong("authclass.id");
            }));
            return authInfoMap1;
        });
        List<DynamicObject> authInfoList = (List) authInfoMap.get(permClassId);
        if (authInfoList == null) {
            return false;
        }
        // 3. 流程步骤映射
        DynamicObjectCollection flowSteps = (DynamicObjectCollection) ThreadCache.get("FlowStepApprovalInfo_" + modelId, () -> {
            return FlowStepServiceHelper.getFlowSteps(modelId);
        });
        // Indexes flow steps by id so the level fields, which hold step ids, can be resolved to a
        // sort value.
        Map<String, DynamicObject> flowStepMap = flowSteps.stream().collect(Collectors.toMap((dy) -> {
            return dy.getString("id");
        }, Function.identity(), (dy1, dy2) -> {
            return dy1;
        }));
        // 4. 判断审批分类中是否有高于当前步骤的授权
        boolean hasAuth = false;
        // Scans level1 to level14 of each auth row. A return step (sort 100) grants access when
        // the current step is submit (98) or lower than 100. Any other step except submit grants
        // access when its sort is above flowSort. Example: flowSort 3 with a referenced step of
        // sort 5 grants; sort 2 does not.
        for (DynamicObject auth : authInfoList) {
            for (int j = 1; j <= 14; ++j) {
                String authLevel = auth.getString("level" + j);
                if (!StringUtils.isBlank(authLevel) && flowStepMap.get(authLevel) != null) {
                    DynamicObject stepDyn = flowStepMap.get(authLevel);
                    int sort = stepDyn.getInt("sort");
                    if (sort == STEP_BACK && (flowSort == STEP_SUBMIT || sort > flowSort)) {
                        hasAuth = true;
                    }
                    if (sort != STEP_BACK && sort != STEP_SUBMIT && sort > flowSort) {
                        hasAuth = true;
                    }
                    if (hasAuth) {
                        break;
                    }
                }
            }
            if (hasAuth) {
                return hasAuth;
            }
        }
        return hasAuth;
    }

    /**
     * 获取组织的权限
     *
     * @param modelId 模型ID
     * @param orgNumbers 组织集合
     * @return 组织与权限分录的映射
     */
    public Map<String, DynamicObject> getApprPerm(long modelId, Set<String> orgNumbers) {
        // 管理员不需要查询权限,直接返回空
        if (MemberPermHelper.isModelAdmin(modelId)) {
            return new HashMap<>();
        }

        Map<String, DynamicObject> org2Perm = new HashMap<>(16);
        QFilter filter = new QFilter("number", "in", orgNumbers);
        filter.and("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
        filter.and("model", "=", LongUtil.toLong(modelId));
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_entitymembertree",
                "id, number", filter.toArray());

        Map<String, Long> orgNumber2Id = query.stream().collect(Collectors.toMap(o -> o.getString("number"), o -> o.getLong("id")));

        QFilter perFilter = new QFilter("model", "=", LongUtil.toLong(modelId));
        perFilter.and("entityname", "=", "bcm_entitymembertree");
        perFilter.and("entityid", "in", orgNumber2Id.values());

        DynamicObjectCollection dc = QueryServiceHelper.query("bcm_permclass_entity",
                "entityid, permclass", perFilter.toArray());
        Map<Long, DynamicObject> orgId2Permclass = dc.stream().collect(Collectors.toMap(o -> o.getLong("entityid"), o -> o));
        for (String orgNumber : orgNumbers) {
            DynamicObject permClass = orgId2Permclass.get(orgNumber2Id.get(orgNumber));
            org2Perm.put(orgNumber, permClass);
        }
        return org2Perm;
    }

    /**
     * 查找指定组织的直接下级组织.
     * 按合并结构过滤，并去除非合并组织及流转组织
     *
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param parentId
     * @return
     */
    private DynamicObjectCollection getDirectSubOrgChildren(long modelId, long scenarioId, long yearId, long periodId, long parentId) {
        // 下级组织
        DynamicObjectCollection orgChildren = OrgServiceHelper.getOrgChildren(modelId, parentId);

        // 根据合并结构过滤组织
        String modelNumber = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode fyNumber = MemberReader.findFyMemberById(modelNumber, yearId);
        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, fyNumber.getNumber(), periodId);
        EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgChildren);

        // 去除非合并组织
        DynamicObjectCollection noMergeDoc = OrgServiceHelper.getNoMergeOrgList(orgChildren, modelId, scenarioId, yearId, periodId);
        orgChildren.removeAll(noMergeDoc);

        // 去除流转组织
        if (ConfigServiceHelper.getBoolParam(modelId, "isFlowCommitByBizChange")) {
            orgChildren.removeIf(r -> EntityVersioningUtil.checkEntityIsBizChangeDispose(modelId, r.getLong("id"), yearId, periodId));
        }
        return orgChildren;
    }

    /**
     * 校验下级组织状态---通用
     *
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param parentId
     * @param stepSort   　子流程顺序
     * @return 返回不满足条件的组织
     */
    public String checkSubLevel(long modelId, long scenarioId, long yearId,
                                long periodId, long parentId, int stepSort) {
        // 业务参数控制是否跳过直接下级状态检查
        boolean isOpen = ParamSettingServiceHelper.getBoolean(modelId, "isNotCheckDirectLevelStatus");
        // The isNotCheckDirectLevelStatus parameter turns all of these sub-level checks off.
        if (isOpen) {
            return "";
        }

        DynamicObjectCollection orgChildren = getDirectSubOrgChildren(
                modelId, scenarioId, yearId, periodId, parentId);
        if (CollectionUtils.isEmpty(orgChildren)) {
            return "";
        }
        Set<Long> orgIds = orgChildren.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        Map<Long, MergeData> mcMap;
        // 合并状态
        mcMap = mcService.batchGetMcData(modelId, scenarioId, yearId, periodId, orgIds);

        // 下级组织选中流程的当前步骤
        Set<Long> taskIds = new HashSet<>(16);
        // 保存流程id与组织编号对应关系
        Map<Long, String> orgMap = new HashMap<>(16);
        List<String> tipOrgNumberSet = new ArrayList<>(10);
        for (DynamicObject org : orgChildren) {
            MergeData mergeData = mcMap.get(org.getLong("id"));
            // 相关数据
            if (mergeData == null) {
                continue;
            }
            DynamicObject pcData = mergeData.getPcData();
            if (pcData == null) {
                continue;
            }
            long taskId = pcData.getLong("flowtask");
            // Children without a task are also stored under key 0. Only positive task ids are
            // queried, so that key is never read back.
            orgMap.put(taskId, pcData.getString("orgnumber"));
            if (taskId > 0L) {
                taskIds.add(taskId);
            } else if (taskId == 0L && stepSort > 0) {
                if (!mergeData.getMergeStatus().getPcFlow().isFlowSubmit()) {
                    tipOrgNumberSet.add(org.getString("number"));
                }
            }
        }

        // One batch query resolves the current step of every collected task. A child is added here
        // when it has fallen behind stepSort.
        DynamicObjectCollection taskColl = FlowStepServiceHelper.getFlowTasks(taskIds);
        for (DynamicObject taskRecord : taskColl) {
            if (taskRecord.getInt("flowstep.sort") < stepSort) {
                tipOrgNumberSet.add(orgMap.get(taskRecord.getLong("id")));
            }
        }
        if (!tipOrgNumberSet.isEmpty()) {
            return String.join(",", tipOrgNumberSet);
        }
        return "";
    }

    /**
     * 流程提交、撤销时，校验子流程下级组织状态---录入场景
     *
     * @param modelId    模型ID
     * @param scenarioId 情景
     * @param yearId     年
     * @param periodId   期间
     * @param parentId   组织
     * @param stepSort   子流程顺序
     * @param stageId    子流程ID
     * @return 返回不满足条件的组织
     */
    public String checkSubLevelForStage(long modelId, long scenarioId, long yearId,
                                        long periodId, long parentId, int stepSort, long stageId) {
        // 业务参数控制是否跳过直接下级状态检查
        boolean isOpen = ParamSettingServiceHelper.getBoolean(modelId, "isNotCheckDirectLevelStatus");
        if (isOpen) {
            return "";
        }

        DynamicObjectCollection orgChildren = getDirectSubOrgChildren(
                modelId, scenarioId, yearId, periodId, parentId);
        if (CollectionUtils.isEmpty(orgChildren)) {
            return "";
        }

        Set<Long> orgIds = orgChildren.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        Map<Long, MergeData> mcMap;

        // 合并状态
        mcMap = mcService.batchGetMcData(modelId, scenarioId, yearId, periodId, orgIds);

        // 下级组织选中流程的当前步骤
        Set<Long> taskIds = new HashSet<>(16);
        // 保存流程id与组织编号对应关系
        Map<Long, String> orgMap = new HashMap<>(16);
        List<String> tipOrgNumberSet = new ArrayList<>(10);
        for (DynamicObject org : orgChildren) {
            MergeData mergeData = mcMap.get(org.getLong("id"));
            if (mergeData == null) {
                continue;
            }
            long taskId = 0L;
            // 相关数据
            Map<Long, DynamicObject> pcStageDataMap = mergeData.getPcStageDataMap();
            DynamicObject pcStageMergeData = pcStageDataMap.get(stageId);
            if (pcStageMergeData != null) {
                taskId = pcStageMergeData.getLong("flowtask");
                orgMap.put(taskId, pcStageMergeData.getString("mergecontrol.orgnumber"));
            }
            if (taskId > 0L) {
                taskIds.add(taskId);
            }
            if (taskId == 0L && stepSort > 0) {
                if (!mergeData.getMergeStatus().getPcFlow().isFlowSubmit()) {
                    tipOrgNumberSet.add(org.getString("number"));
                }
            }
        }

        DynamicObjectCollection taskColl = FlowStepServiceHelper.getFlowTasks(taskIds);
        for (DynamicObject taskRecord : taskColl) {
            if (taskRecord.getInt("flowstep.sort") < stepSort) {
                tipOrgNumberSet.add(orgMap.get(taskRecord.getLong("id")));
            }
        }
        if (!tipOrgNumberSet.isEmpty()) {
            return String.join(",", tipOrgNumberSet);
        }
        return "";
    }

    /**
     * Lists every direct child whose PC flow is not submitted, with no step comparison.
     */
    public String checkSubPcStatus(long modelId, long scenarioId, long yearId,
                                long periodId, long parentId) {
        // 业务参数控制是否跳过直接下级状态检查
        boolean isOpen = ParamSettingServiceHelper.getBoolean(modelId, "isNotCheckDirectLevelStatus");
        if (isOpen) {
            return "";
        }

        DynamicObjectCollection orgChildren = getDirectSubOrgChildren(
                modelId, scenarioId, yearId, periodId, parentId);
        if (CollectionUtils.isEmpty(orgChildren)) {
            return "";
        }
        Set<Long> orgIds = orgChildren.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(modelId, orgIds, scenarioId, yearId, periodId);
        List<String> tipOrgNumberSet = new ArrayList<>(10);
        for (DynamicObject orgChild : orgChildren) {
            McStatus mcStatus = mcStatusMap.get(orgChild.getLong("id"));
            if (!mcStatus.getPcFlow().isFlowSubmit()) {
                tipOrgNumberSet.add(orgChild.getString("number"));
            }
        }
        if (!tipOrgNumberSet.isEmpty()) {
            return String.join(",", tipOrgNumberSet);
        }
        return "";
    }

    /**
     * 检查直接下级组织子流程状态
     *
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param parentId
     * @param stageId
     * @return
     */
    public String checkSubPcStatusForStage(long modelId,
                                           long scenarioId,
                                           long yearId,
                                           long periodId,
                                           long parentId,
                                           long stageId) {
        // 业务参数控制是否跳过直接下级状态检查
        boolean isOpen = ParamSettingServiceHelper.getBoolean(modelId, "isNotCheckDirectLevelStatus");
        if (isOpen) {
            return "";
        }

        DynamicObjectCollection orgChildren = getDirectSubOrgChildren(
                modelId, scenarioId, yearId, periodId, parentId);
        if (CollectionUtils.isEmpty(orgChildren)) {
            return "";
        }
        Set<Long> orgIds = orgChildren.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        Map<Long, MergeData> mcMap;

        // 合并状态
        mcMap = mcService.batchGetMcData(modelId, scenarioId, yearId, periodId, orgIds);

        List<String> tipOrgNumberSet = new ArrayList<>(10);
        for (DynamicObject orgChild : orgChildren) {
            MergeData mergeData = mcMap.get(orgChild.getLong("id"));
            Map<Long, StageMcStatus> stageMergeStatusMap = mergeData.getStageMergeStatusMap();
            StageMcStatus stageMcStatus = stageMergeStatusMap.getOrDefault(stageId, StageMcStatus.DefaultStageMcStatus);
            if (!stageMcStatus.getPcFlow().isFlowSubmit()) {
                tipOrgNumberSet.add(orgChild.getString("number"));
            }
        }
        if (!tipOrgNumberSet.isEmpty()) {
            return String.join(",", tipOrgNumberSet);
        }
        return "";
    }

    /**
     * 获取原币表和折算表各自币种未审核结果
     *
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param orgIds
     * @param processType 过程类型，为空时同时检查原币与折算币
     * @return
     */
    public Map<Long, Pair<String, String>> getChkCheckResult(Long modelId, Long scenarioId, Long yearId, Long periodId,
                                                             Collection<Long> orgIds, String processType) {
        DynamicObjectCollection orgColl = QueryServiceHelper.query("bcm_entitymembertree",
                "id, copyfrom", new QFilter("id", "in", orgIds).toArray());
        // Shared copies carry the id of their base in copyfrom. Check reports are stored per base
        // member, so reports are queried by these base ids.
        Collection<Long> baseOrgIds = orgColl.stream().map(o -> o.getLong("copyfrom") == 0
                ? o.getLong("id") : o.getLong("copyfrom")).collect(Collectors.toSet());

        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelId, scenarioId);
        boolean isVersioned = Boolean.TRUE.equals(sceneNode.getProperty("isversioned"));

        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter sceneFilter = new QFilter("scenario", "=", scenarioId);
        QFilter yearFilter = new QFilter("year", "=", yearId);
        QFilter periodFilter = new QFilter("period", "=", periodId);

        // 组织数据
        List<DynamicObject> chkReports;
        // In a versioned scenario, versioned organizations read reports of the current scenario.
        // The others read reports of the quote scenario, so their results come from the scenario
        // they reuse.
        if (isVersioned) {
            long quoteSceneId = (long) sceneNode.getProperty("scenequote.id");
            Set<String> versionedOrgNums = MergeEntityService.getInstance()
                    .getVersionedOrgs(modelId, scenarioId, yearId, periodId, orgIds);
            Set<Long> versionedOrgIds = new HashSet<>(versionedOrgNums.size());
            Set<Long> unVersionedOrgIds = new HashSet<>(16);
            for (Long orgId : baseOrgIds) {
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
                // Ids not present in the member cache fall out of both groups, so no reports are
                // loaded for them.
                if (orgNode.getId() <= 0L) {
                    continue;
                }

                if (versionedOrgNums.contains(orgNode.getNumber())) {
                    versionedOrgIds.add(orgId);
                } else {
                    unVersionedOrgIds.add(orgId);
                }
            }
            QFilter versionedOrgFilter = new QFilter("org", "in", versionedOrgIds);
            QFilter[] versionedFilter = {modelFilter, sceneFilter, yearFilter, periodFilter, versionedOrgFilter};
            chkReports = QueryServiceHelper.query("bcm_chkreport",
                    "id, org, chkresulttype, currency, process, orgparent,chkformula.id",
                    versionedFilter);

            QFilter sourceSceneFilter = new QFilter("scenario", "=", quoteSceneId);
            QFilter unVersionedOrgFilter = new QFilter("org", "in", unVersionedOrgIds);
            QFilter[] unVersionedFilter = {modelFilter, sourceSceneFilter, yearFilter, periodFilter, unVersionedOrgFilter};
            chkReports.addAll(QueryServiceHelper.query("bcm_chkreport",
                    "id, org, chkresulttype, currency, process, orgparent,chkformula.id",
                    unVersionedFilter));
        } else {
            QFilter orgFilter = new QFilter("org", "in", baseOrgIds);
            QFilter[] filter = {modelFilter, sceneFilter, yearFilter,
                    periodFilter, orgFilter};
            chkReports = QueryServiceHelper.query("bcm_chkreport",
                    "id, org, chkresulttype, currency, process, orgparent,chkformula.id", filter);
        }

        Map<Long, List<DynamicObject>> orgChkMap = new HashMap<>(16);
        // Report ids are matched against enabled formula settings. Reports of disabled formulas
        // are dropped before grouping by org.
        if (!chkReports.isEmpty()) {

            // 只保留启用公式的结果
            List<Long> chkSettingIds = chkReports.stream()
                    .map(report -> report.getLong("chkformula.id"))
                    .collect(Collectors.toList());
            DynamicObjectCollection chkSetting = QueryServiceHelper.query("bcm_chkformulasetting",
                    "id,status", new QFBuilder("id", "in", chkSettingIds).toArray());
            Set<Long> enableSetting = chkSetting.stream()
                    .filter(setting -> CHKFormulaStatusEnum.enable.getIndex().equals(setting.getString("status")))
                    .map(set -> set.getLong("id"))
                    .collect(Collectors.toSet());
            orgChkMap = chkReports.stream()
                    .filter(rep -> enableSetting.contains(rep.getLong("chkformula.id")))
                    .collect(Collectors.groupingBy(e -> e.getLong("org")));
        }


        Map<Long, Pair<String, String>> orgId2ChkCheckResult = new HashMap<>(16);

        // 币种
        Map<Long, IDNumberTreeNode> currencys = MemberReader.getAllNodeFromCache("bcm_currencymembertree", modelId);
        // 过程
        Map<Long, IDNumberTreeNode> processs = MemberReader.getAllNodeFromCache("bcm_processmembertree", modelId);
        // 组织
        Map<Long, String> orgId2CurrencyNumber = OrgCurrencyServiceHelper.getOrgsCurrency(new QFilter("id", "in", orgIds).toArray(), yearId, periodId)
                .stream()
                .filter(o -> o.get("currency.number") != null)
                .collect(Collectors.toMap(o -> o.getLong("id"), o -> o.getString("currency.number")));


        for (Long orgId : orgIds) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            long baseId = orgId;
            if (orgNode.isShare()) {
                baseId = orgNode.getBaseTreeNode().getId();
            }
            List<DynamicObject> chkList = orgChkMap.get(baseId);
            if (chkList == null) {
                continue;
            }

            String orgEC = orgId2CurrencyNumber.get(orgId);
            IDNumberTreeNode parentNode = orgNode.getParent();
            if (orgEC == null || parentNode == null) {
                continue;
            }

            Long parentId = parentNode.getId();
            String parentNumber = parentNode.getNumber();
            // The parent's currency is the PC. If the parent was not in the batch and is not the
            // root, it is loaded individually. It stays null when not found, which disables PC
            // matching.
            String orgPC = orgId2CurrencyNumber.get(parentId);
            if (orgPC == null && !parentNumber.equals("Entity")) {
                DynamicObject currencyDy = OrgCurrencyServiceHelper.getCurrencyDynById(parentId, yearId, periodId);
                if (currencyDy != null) {
                    orgPC = currencyDy.getString("number");
                }
            }
            String ecResult = "C";
            String pcResult = "C";
            for (DynamicObject report : chkList) {
                long orgparentId = report.getLong("orgparent");
                // A report tied to another parent is skipped. A zero orgparent applies to any
                // parent.
                if (orgparentId != 0 && orgparentId != parentId) {
                    continue;
                }

                IDNumberTreeNode process = processs.get(report.getLong("process"));
                if (process == null || process.getId() == -1L) {
                    continue;
                }
                String processNumber = process.getNumber();

                IDNumberTreeNode currency = currencys.get(report.getLong("currency"));
                if (currency == null || currency.getId() == -1) {
                    continue;
                }
                String reportCurrency = currency.getNumber();
                String chkResultType = report.getString("chkresulttype");
                // 未审核结果
                if (!chkResultType.equals(String.valueOf(ChkResultTypeEnum.UNPASS.getIndex()))) {
                    continue;
                }
                // Without a process type, one report sets at most one side, EC first. Example: EC
                // CNY, PC USD, an unpassed CNY report in an erpt process gives ("U", "C").
                if (processType == null) {
                    if (ecResult.equals("C") && orgEC.equals(reportCurrency) &&
                            getRealProcessSet("erpt").contains(processNumber)) {
                        ecResult = "U";
                    } else if (pcResult.equals("C") && orgPC != null && orgPC.equals(reportCurrency) &&
                            getRealProcessSet("rpt").contains(processNumber)) {
                        pcResult = "U";
                    }
                } else {
                    if (!getRealProcessSet(processType).contains(processNumber)) {
                        continue;
                    }
                    // For "erpt", any unpassed report in the group marks EC without checking
                    // currency. Other groups mark PC only when the currency equals the PC. Either
                    // way the first hit ends the loop.
                    if (processType.equals("erpt")) {
                        ecResult = "U";
                        break;
                    } else if (orgPC != null && orgPC.equals(reportCurrency)) {
                        pcResult = "U";
                        break;
                    }
                }
            }
            orgId2ChkCheckResult.put(orgId, Pair.onePair(ecResult, pcResult));
        }
        return orgId2ChkCheckResult;
    }

    /**
     * @param fixedItem
     * @param mergeScope 合并/归档范围,1:全部 2:下级
     * @return
     */
    public List<Tuple<Long, String, String>> getUnCommitOrgs(FixedItem fixedItem, int mergeScope) {
        long modelId = fixedItem.getModelId();
        String modelNumber = MemberReader.findModelNumberById(modelId);
        long scenarioId = fixedItem.getScenarioId();
        long fyId = fixedItem.getFyId();
        long periodId = fixedItem.getPeriodId();

        long orgId = fixedItem.getOrgId();
        IDNumberTreeNode parentNode = MemberReader.findEntityMemberById(modelId, orgId);

        // 1.合并级次范围内，有效组织，过滤合并结构
        FilterOrgStructParam orgParam = new FilterOrgStructParam(modelId, scenarioId, fyId, periodId).setAutoDelChild(false);
        Table<String, String, Boolean> mergeStructTable = InvestServiceHelper.getMergeStructInfoSetting(modelId, scenarioId, fyId, periodId);

        Set<Long> children = mergeScope == MergeCondition.MERGE_SCOPE_ALL ? parentNode.getAllChildrenIds() : parentNode.getChildrenIds();
        Map<Long, String> effectiveChildrenNameMap = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(orgParam, children);
        Set<Long> effectiveOrgIds = effectiveChildrenNameMap.keySet();

        // 剔除合并结构中未勾选合并的组织
        effectiveOrgIds.removeIf(tpOrgId -> {
            IDNumberTreeNode child = BcmThreadCache.findNodeById(modelNumber, "Entity", tpOrgId);
            Boolean isMergeStruct = mergeStructTable.get(child.getParent().getNumber(), child.getNumber());
            return isMergeStruct != null && !isMergeStruct;
        });

        // 2.子树结果，筛选未提交组织
        EntityVersioningUtil.dealNonEffectiveChildren(modelId, children, effectiveOrgIds, HashBasedTable.create(), true);

        Set<Long> commitOrgIds = new HashSet<>(effectiveOrgIds.size());
        Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(modelId, effectiveOrgIds, scenarioId, fyId, periodId);

        mcStatusMap.forEach((o, m) -> {
            if (m.getFlow().isFlowSubmit()) {
                commitOrgIds.add(o);
            }
        });

        List<Long> unCommitOrgIds = new ArrayList<>(10);
        for (Map.Entry<Long, String> entry : effectiveChildrenNameMap.entrySet()) {
            if (!commitOrgIds.contains(entry.getKey())) {
                unCommitOrgIds.add(entry.getKey());
            }
        }

        // 按组织树顺序排序
        unCommitOrgIds = sortByReferenceOrder(getSortedOrgIds(parentNode, mergeScope), unCommitOrgIds);
        List<Tuple<Long, String, String>> sortedRes = new ArrayList<>(10);
        Set<String> collectOrgNumberSet = new HashSet<>(16);
        for (Long tempOrgId : unCommitOrgIds) {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, tempOrgId);
            // 按组织编码去重
            if (collectOrgNumberSet.add(node.getNumber())) {
                sortedRes.add(Tuple.create(node.getBaseTreeNode().getId(), node.getNumber(), effectiveChildrenNameMap.get(tempOrgId)));
            }
        }
        return sortedRes;
    }

    /**
     * 根据参考顺序列表，将目标orgId列表按参考中的顺序排序
     *
     * @param referenceOrder 参考顺序列表（如 [3,2,1,6,5,4,7]）
     * @param targetOrgIdList 待排序的orgId列表（如无序的 [2,1,3,4,5,6]）
     * @return 按参考列表顺序排序后的orgId列表
     */
    public List<Long> sortByReferenceOrder(List<Long> referenceOrder, List<Long> targetOrgIdList) {
        if (referenceOrder == null || referenceOrder.isEmpty() ||
                targetOrgIdList == null || targetOrgIdList.isEmpty()) {
            return Collections.emptyList();
        }
        // 创建orgId到参考列表位置的映射（加速查询）
        Map<Long, Integer> orderIndexMap = new HashMap<>(16);
        for (int i = 0; i < referenceOrder.size(); i++) {
            orderIndexMap.put(referenceOrder.get(i), i);
        }
        return targetOrgIdList.stream()
                // 过滤出在参考列表中存在的orgId
                .filter(orderIndexMap::containsKey)
                // 按参考列表中的位置排序
                .sorted(Comparator.comparingInt(orderIndexMap::get))
                .collect(Collectors.toList());
    }

    /**
     * 获取orgID顺序
     *
     * @param parentNode    顶级组织
     * @param mergeScope    范围
     * @return  orgID列表
     */
    public List<Long> getSortedOrgIds(IDNumberTreeNode parentNode, int mergeScope) {
        if (parentNode == null) {
            return Collections.emptyList();
        }
        List<Long> result = new ArrayList<>(10);
        List<IDNumberTreeNode> directChildren = parentNode.getChildren();
        if (directChildren == null || directChildren.isEmpty()) {
            return result;
        }
        List<IDNumberTreeNode> sortedChildren = directChildren.stream()
                .sorted(Comparator.comparingInt(IDNumberTreeNode::getdSeq))
                .collect(Collectors.toList());
        // 各级下级节点（深度优先）
        if (mergeScope == MergeCondition.MERGE_SCOPE_ALL) {
            for (IDNumberTreeNode child : sortedChildren) {
                depthFirstTraverse(child, result);
            }
        } else {
            // 仅直接下级节点
            for (IDNumberTreeNode child : sortedChildren) {
                result.add(child.getId());
            }
        }
        return result;
    }

    /**
     * Adds the node before its children, and recurses into the children in ascending dSeq order.
     */
    private void depthFirstTraverse(IDNumberTreeNode node, List<Long> result) {
        if (node == null) {
            return;
        }
        // 先添加当前节点ID（父节点优先）
        result.add(node.getId());
        List<IDNumberTreeNode> children = node.getChildren();
        if (children == null || children.isEmpty()) {
            return;
        }
        // 按dSeq排序子节点
        List<IDNumberTreeNode> sortedChildren = children.stream()
                .sorted(Comparator.comparingInt(IDNumberTreeNode::getdSeq))
                .collect(Collectors.toList());
        // 递归遍历子节点
        for (IDNumberTreeNode child : sortedChildren) {
            depthFirstTraverse(child, result);
        }
    }

    /**
     * Uses the default currency for the PC recalculation.
     */
    public void checkUpChk(FixedItem fixedItem, SimpleItem org,
                           boolean containsChild, String autoCalFlag,
                           boolean isMergeAll) {
        checkUpChk(fixedItem, org, containsChild, autoCalFlag, isMergeAll, null);
    }

    /**
     * 检查上级数据
     *
     * @param fixedItem
     * @param org
     * @param containsChild
     * @param autoCalFlag        自动计算：0：全部重算1：仅重算当前组织原币2：仅重算当前组织折算币
     * @param isMergeAll
     * @param pcCurrencyNumber   重算记录的币种
     */
    public void checkUpChk(FixedItem fixedItem, SimpleItem org,
            boolean containsChild, String autoCalFlag, boolean isMergeAll, String pcCurrencyNumber) {
        long modelId = fixedItem.getModelId();
        long scenarioId = fixedItem.getScenarioId();
        long periodId = fixedItem.getPeriodId();
        long orgId = (long) org.getId();
        String yearNum = fixedItem.getFyNum();
        String periodNum = fixedItem.getPeriodNum();
        String orgNumber = org.getNumber();
        DynamicObject processRecord = MergeControlService.getInstance().saveProgressInfo(
                fixedItem, (Long) org.getId(),
                MergeTaskTypeEnum.CheckUp.getCode(), containsChild, isMergeAll);
        long progressId = processRecord.getLong("id");
        Map<Long, String> orgMap = new HashMap<>(16);
        // 包含下级
        if (!containsChild) {
            orgMap.put(orgId, orgNumber);
        } else {
            // 根据合并范围获取
            DynamicObjectCollection allChildren;
            if (isMergeAll) {
                allChildren = OrgServiceHelper.getAllOrgChildren(modelId, orgId, true);
            } else {
                allChildren = OrgServiceHelper.getDirectOrgChildren(modelId, orgId, true);
            }
            FilterOrgStructParam filterOrgStructParam = new
                    FilterOrgStructParam(modelId, scenarioId, yearNum, periodId);
            EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, allChildren);
            for (DynamicObject dot : allChildren) {
                orgMap.put(dot.getLong("id"), dot.getString("number"));
            }
        }
        // The latch count equals the number of tasks. Each task must count down exactly once, on
        // the abort path or in its finally block, or await would block indefinitely.
        CountDownLatch latch = new CountDownLatch(orgMap.size());
        for (Map.Entry<Long, String> entry : orgMap.entrySet()) {
            doCheckUpChk(fixedItem, entry.getKey(), progressId, containsChild,
                    autoCalFlag, latch, pcCurrencyNumber);
        }
        try {
            latch.await();
            // callback
            updateMergeProgressStatus(progressId, modelId, orgNumber, yearNum, periodNum);
        } catch (InterruptedException e) {
            // An interruption while waiting is rethrown unchecked. The progress row is then not
            // updated, but the cache is still cleared.
            throw new RuntimeException(e);
        } finally {
            // 清除检查公式缓存
            GlobalCacheServiceHelper.invalidateCacheByKey("chkcheckcache_mergeChk-allChkFormulaModel-" + fixedItem.getModelNum());
        }
    }

    /**
     * @param fixedItem
     * @param orgId
     * @param progressId
     * @param containsChild
     * @param autoCalFlag        自动计算：0：全部重算1：仅重算当前组织原币2：仅重算当前组织折算币
     * @param latch
     * @param pcCurrencyNumber   重算记录的币种
     */
    public void doCheckUpChk(FixedItem fixedItem, long orgId, long progressId,
                             boolean containsChild, String autoCalFlag,
                             CountDownLatch latch, String pcCurrencyNumber) {
        long modelId = fixedItem.getModelId();
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        IDNumberTreeNode parentOrgNode = orgNode.getParent();
        ThreadPoolService.runMergeChkThread(() -> {
            // Only multi-org runs with a progress id honor the abort flag. Aborted tasks still
            // count down the latch.
            if (containsChild && progressId != 0L && AbortThreadHelper.isAbortMergerProcess(progressId)) {
                latch.countDown();
                return;
            }
            try {
                if (parentOrgNode != null) {
                    String ec = orgNode.getCurrency();
                    MergeChkCheckContext mergeChkCheckContext = new MergeChkCheckContext(fixedItem.getModel(),
                            SimpleItem.newOne(orgNode.getId(), orgNode.getNumber()), fixedItem.getFy(),
                            fixedItem.getPeriod(), fixedItem.getScenario(),
                            SimpleItem.newOne(parentOrgNode.getId(), parentOrgNode.getNumber()), ec);

                    // 原币表重算
                    if (autoCalFlag.equals(MergeConstant.AUTOCALFLAG_ALL) || autoCalFlag.equals(MergeConstant.AUTOCALFLAG_EC)) {
                        // EC failures are logged here so the PC check still runs. PC failures are
                        // caught by the outer handler.
                        try {
                            MsServiceHelper.invokeMergeChkService(mergeChkCheckContext.toString());
                        } catch (KDBizException e) {
                            logger.info("MergeCheck_EC tip:" + e.getMessage());
                        } catch (Throwable e) {
                            logger.error("MergeCheck_EC error", e);
                        }
                    }

                    String pc;
                    // An effective PC currency passed by the caller overrides the parent's
                    // currency.
                    if (ConvertServiceHelper.isEffectPcNumber(pcCurrencyNumber)) {
                        pc = pcCurrencyNumber;
                    } else {
                        pc = parentOrgNode.getCurrency();
                    }
                    // 折算表重算
                    if (pc != null && !pc.equals(ec)
                                   && (autoCalFlag.equals(MergeConstant.AUTOCALFLAG_ALL) || autoCalFlag.equals(MergeConstant.AUTOCALFLAG_PC))) {
                        mergeChkCheckContext.setCurrencyNum(pc);
                        MsServiceHelper.invokeMergeChkService(mergeChkCheckContext.toString());
                    }
                }
            } catch (KDBizException e) {
                logger.info("MergeCheckErrorInfo tip:\n" + e.getMessage());
            } catch (Throwable e) {
                logger.error("MergeCheckErrorInfo:\n", e);
            } finally {
                latch.countDown();
            }
        });
    }


    /**
     * Progress id 0 means nothing was recorded, so nothing is updated. An aborted run is stored as
     * TERMINATION and any other as SUCCESS, with the end time set and an operation log entry
     * written.
     */
    public void updateMergeProgressStatus(Long progressId, Long modelId,
                                          String orgNumber, String yearNum,
                                          String periodNum) {
        if (progressId == 0L) {
            return;
        }

        ProgressStatusEnum status;
        if (AbortThreadHelper.isAbortMergerProcess(progressId)) {
            status = ProgressStatusEnum.TERMINATION;
        } else {
            status = ProgressStatusEnum.SUCCESS;
        }
        DynamicObject mergeProgress = BusinessDataServiceHelper.loadSingle(progressId, "bcm_mergeprogressentity");
        mergeProgress.set("fstatus", status.getCode());
        mergeProgress.set("endtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{mergeProgress});

        // write operation log
        String opDescription = String.format("%1$s %2$s %3$s %4$s %5$s",
                orgNumber, yearNum, periodNum, MergeTaskTypeEnum.CheckUp.getText(), status.getText());
        OperationLogUtil.writeOperationLog(MergeTaskTypeEnum.CheckUp.getText(), opDescription,
                modelId, "bcm_mergecontrollist");
    }


    /**
     * 获取合并上下文
     *
     * @param fixedItem
     * @return
     */
    private McContext getMcContext(FixedItem fixedItem) {
        return new McContext(fixedItem.getModel(), fixedItem.getScenario(), fixedItem.getFy(),
                fixedItem.getPeriod(), fixedItem.getOrgList());
    }

    /**
     * 获取公共的规则执行上下文信息
     */
    private ExecuteContext fillExecuteContext(FixedItem fixedItem, boolean isForceExec) {
        ExecuteContext ctx = new ExecuteContext(
                fixedItem.getModel(), fixedItem.getOrg(),
                fixedItem.getFy(), fixedItem.getPeriod(),
                fixedItem.getScenario(), isForceExec);
        ctx.setUserId(RequestContext.get().getCurrUserId());
        Collection<SimpleItem> orgList = fixedItem.getOrgList();
        if (CollectionUtils.isNotEmpty(orgList)) {
            StringBuilder str = new StringBuilder();
            orgList.forEach(t -> str.append(t.<Long>getId()).append(",").append(t.getNumber()).append(";"));
            str.deleteCharAt(str.length() - 1);
            ctx.put("orgs", str.toString());
        }
        return ctx;
    }

    /**
     * 获取公共的规则执行上下文信息
     */
    private ExecuteContext fillExecuteContext(FixedItem fixedItem, MergeCondition condition) {
        boolean isForceExec = (condition != null) && (condition.getMergeCondition() == MergeCondition.MERGE_FORCE_EXEC);
        ExecuteContext ctx = fillExecuteContext(fixedItem, isForceExec);
        if (condition != null) {
            // 合并范围
            ctx.setMergeAll(condition.getMergeScope() == MergeCondition.MERGE_SCOPE_ALL);
            // 执行校验
            ctx.setSkipCheck(condition.getInterCheckCondition() == MergeCondition.INTERCHECK_SKIP_EXEC);
            // 抵消分录
            ctx.setSkipPcRule(condition.getPcRuleCondition() == MergeCondition.PCRULE_SKIP_EXEC);
            // 折算分录
            ctx.setSkipEcRule(condition.getEcRuleCondition() == MergeCondition.ECRULE_SKIP_EXEC);
            // 投资抵消
            ctx.setSkipInvElim(condition.getInvElimCondition() == MergeCondition.INVELIM_SKIP_EXEC);
            // 共同会计分录
            ctx.setSkipCommPaperElim(condition.getCommonPaperElimCondition() == MergeCondition.COMMONPAPERELIM_SKIP_EXEC);
            // 内部交易抵消
            ctx.setSkipIntrElim(condition.getIntrElimCondition() == MergeCondition.INTRELIM_SKIP_EXEC);
            // 折算币种
            ctx.setPcCurrencyNumber(condition.getPcCurrencyNumber());
        }
        return ctx;
    }

    /**
     * Exposes the same context building to task callers.
     */
    public ExecuteContext fillExecuteContextForTask(FixedItem fixedItem, MergeCondition condition) {
        return fillExecuteContext(fixedItem, condition);
    }


    /**
     * 一键合并任务类型保存进度表
     *
     * @param fixedItem
     * @param userId
     * @param orgId
     * @param isAll     是否合并根节点及下级节点
     * @return
     */
    private DynamicObject saveMergeProgressInfo(FixedItem fixedItem, long userId, long orgId, boolean isAll) {

        long modelId = fixedItem.getModelId();
        long scenarioId = fixedItem.getScenarioId();
        long fyId = fixedItem.getFyId();
        long periodId = fixedItem.getPeriodId();
        String fyNum = fixedItem.getFyNum();

        DynamicObjectCollection orgChildren;
        if (isAll) {
            orgChildren = OrgServiceHelper.getAllOrgChildren(modelId, orgId, true);
        } else {
            orgChildren = OrgServiceHelper.getDirectOrgChildren(modelId, orgId, true);
        }
        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, fyNum, periodId);
        EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgChildren);

        int leafCount = 0;
        int subOrgCount = 0;
        List<Long> subOrgIds = new ArrayList<>();
        for (DynamicObject org : orgChildren) {
            if (org.getBoolean("isleaf")) {
                leafCount++;
            } else {
                subOrgCount++;
                subOrgIds.add(org.getLong("id"));
            }
        }
        Date now = TimeServiceHelper.now();
        // The id is generated before saving so the cache and the data-source logs can use it as
        // soon as the row is stored.
        long id = GlobalIdUtil.genGlobalLongId();
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_mergeprogressentity");
        obj.set("id", id);
        obj.set("userid", userId);
        obj.set("orgid", orgId);
        obj.set("fstatus", ProgressStatusEnum.PROCESSING.getCode());
        obj.set("tasktype", MergeTaskTypeEnum.OneKeyMerge.getCode());
        obj.set("issueid", modelId);
        obj.set("scenarioid", scenarioId);
        obj.set("yearid", fyId);
        obj.set("periodid", periodId);
        obj.set("orgleafcount", leafCount);
        obj.set("orgsubcount", subOrgCount);
        obj.set("begintime", now);
        // 合并范围
        obj.set("mergescope", isAll ? "1" : "2");
        SaveServiceHelper.save(new DynamicObject[]{obj});

        // 初始化合并进度缓存
        ProgressCacheHelper.initProcess(id);

        QFilter qcf = new QFilter("model", "=", modelId);
        qcf.and("scenario", "=", LongUtil.toLong(scenarioId));
        qcf.and("year", "=", fyId);
        qcf.and("period", "=", periodId);
        qcf.and("org", "in", subOrgIds);
        DynamicObjectCollection mergeDataSets = QueryServiceHelper.query("bcm_mergesetentity",
                "org, mergedatasource", new QFilter[]{qcf});

        // 保存 所有组织对应的数据来源
        Map<Long, String> mdsMap = new HashMap<>(mergeDataSets.size());
        for (DynamicObject mds : mergeDataSets) {
            mdsMap.put(mds.getLong("org"), mds.getString("mergedatasource"));
        }

        // 保存合并数据来源日志
        long logId = obj.getLong("id");
        List<DynamicObject> mergeSetLogs = new ArrayList<>(subOrgIds.size());
        for (Long tempOrgId : subOrgIds) {
            DynamicObject mergeSetLog = BusinessDataServiceHelper.newDynamicObject("bcm_mergedatasetlog");
            mergeSetLog.set("logid", logId);
            mergeSetLog.set("org", tempOrgId);
            mergeSetLog.set("modifier", userId);
            mergeSetLog.set("modifytime", now);
            String value = mdsMap.get(tempOrgId);
            if (null != value) {
                mergeSetLog.set("mergedatasource", value);
            } else {
                mergeSetLog.set("mergedatasource", MergeDataSourceEnum.SIRpt.getIndex());
            }
            mergeSetLogs.add(mergeSetLog);
        }
        SaveServiceHelper.save(mergeSetLogs.toArray(new DynamicObject[0]));

        return obj;
    }

    /**
     * 批量(反)审核
     */
    public ResultBox updateCheckStatus(FixedItem fixedItem, boolean isComplete, Boolean includeChildren) {
        McContext mcContext = getMcContext(fixedItem);

        Map<String, Object> includeMap = new HashMap<>(2);
        includeMap.put("includeChildren", includeChildren);
        mcContext.setDataMap(includeMap);

        IMergeExecutor srv;
        if (isComplete) {
            srv = new CheckCompleteExecutor();
        } else {
            srv = new CheckCancelCompleteExecutor();
        }
        return srv.doSubmit(mcContext);
    }

    /**
     * 数据版本化
     */
    public ResultBox versioned(FixedItem fixedItem, Map<String, Object> resultMap) {
        McContext mcContext = getMcContext(fixedItem);

        mcContext.setDataMap(resultMap);

        IMergeExecutor srv = new DataVersionedExecutor();
        return srv.doSubmit(mcContext);
    }

    /**
     * 数据取消版本化
     */
    public ResultBox cancelVersioned(FixedItem fixedItem, Map<String, Object> resultMap) {
        McContext mcContext = getMcContext(fixedItem);

        mcContext.setDataMap(resultMap);

        IMergeExecutor srv = new DataCancelVersionedExecutor();
        return srv.doSubmit(mcContext);
    }

    /* 智能合并消息通知 */
    /**
     * 判断一键合并是否发送消息通知组织责任人配置是否开启
     *
     * @param modelId
     * @return
     */
    private boolean isSendMessageByCslExecute(Long modelId) {
        return ConfigServiceHelper.getBoolParam(modelId, ConfigEnum.IS_NOTICE_BY_MERGE.getNumber());
    }

    /**
     * Links the cached org set of one progress id between saveOrgCacheByCalc and
     * sendMessageByCalc.
     */
    private String getOrgsCacheKey(Long progressId) {
        return "CslExecuteOrgs_" + progressId;
    }

    /**
     * Adds an org number to the progress's cached set when notices are enabled. The
     * read-modify-write runs under a distributed lock on the cache key, waiting up to 10000 ms, so
     * concurrent workers do not overwrite each other's additions. On timeout the number is only
     * logged and is missing from the notice. The entry is stored with an expiry argument of 1800.
     */
    public void saveOrgCacheByCalc(Long progressId, String orgNumber, Long modelId) {
        if (!isSendMessageByCslExecute(modelId)) {
            return;
        }

        String cacheKey = getOrgsCacheKey(progressId);
        // 加锁
        long millis = 10000L;
        try (DLock lock = DLock.create(cacheKey)) {
            if (lock.tryLock(millis)) {
                try {
                    Set<String> orgNumbers = AppCacheServiceHelper.get(cacheKey, Set.class);
                    if (null == orgNumbers) {
                        orgNumbers = new HashSet<>(16);
                    }
                    orgNumbers.add(orgNumber);
                    AppCacheServiceHelper.put(cacheKey, orgNumbers, 1800);
                } finally {
                    lock.unlock();
                }
            } else {
                logger.info(String.format("进度[%s]中组织[%s]存入计算消息通知缓存失败，获取锁超时", progressId, orgNumber));
            }
        }
    }

    /**
     * Sends one notice to all users who hold permission on any cached org, deduplicated, naming
     * the entry org and the period. The cached set is removed in finally once sending is
     * attempted.
     */
    public void sendMessageByCalc(Long progressId, Long entryOrgId, FixedItem fixedItem) {
        Long modelId = fixedItem.getModelId();

        String cacheKey = getOrgsCacheKey(progressId);
        Set<String> orgNumbers = AppCacheServiceHelper.get(cacheKey, Set.class);


        if (CollectionUtils.isEmpty(orgNumbers) || !isSendMessageByCslExecute(modelId)) {
            return;
        }
        try {
            Map<String, Set<Long>> org2users = MemberPermHelper.getHasEntityPermByNumber(fixedItem.getModelId(), orgNumbers.stream().collect(Collectors.toList()));
            List<Long> userList = org2users.values().stream().flatMap(s -> s.stream()).distinct().collect(Collectors.toList());


            if (CollectionUtils.isEmpty(userList)) {
                return;
            }
            String orgName = MemberReader.findEntityMemberById(modelId, entryOrgId).getName();
            String scene = MemberReader.findScenaMemberById(modelId, fixedItem.getScenarioId()).getName();
            String fy = MemberReader.findFyMemberById(modelId, fixedItem.getFyId()).getName();
            String period = MemberReader.findPeriodMemberById(modelId, fixedItem.getPeriodId()).getName();
            String username = RequestContext.get().getUserName();

            String title = ResManager.loadKDString("智能合并消息通知", "MergeControlService_17", "fi-bcm-business", new Object[0]);
            String content = String.format(ResManager.loadKDString("“%1$s”在“%2$s”“%3$s”“%4$s”“%5$s”执行了智能合并。",
                    "MergeControlService_18", "fi-bcm-business", new Object[0]),
                    username, scene, fy, period, orgName
            );

            MessageServiceUtil.sendMessageByNotice(title, content, userList);
        } finally {
            AppCacheServiceHelper.remove(cacheKey);
        }
    }

    /**
     * Inverts the org-to-users map so each user gets a single message listing the names of all
     * organizations in their charge. Before each send, the plugin proxy receives the values in a
     * map and may replace title and content.
     */
    private void sendMessageByReminder(FixedItem fixedItem, List<String> orgNumbers, String title) {
        if (CollectionUtils.isEmpty(orgNumbers)) {
            return;
        }
        Long modelId = fixedItem.getModelId();
        Map<String, Set<Long>> org2users = MemberPermHelper.getHasEntityPermByNumber(modelId, orgNumbers);
        if (org2users.isEmpty()) {
            return;
        }

        String contentFmt = ResManager.loadKDString("请按时提交“%1$s”“%2$s”“%3$s”“%4$s”。",
                "MergeControlService_19", "fi-bcm-business", new Object[0]);
        String modelNumber = fixedItem.getModelNum();

        IDNumberTreeNode fyMember = MemberReader.findFyMemberById(modelId, fixedItem.getFyId());
        IDNumberTreeNode scenaMember = MemberReader.findScenaMemberById(modelId, fixedItem.getScenarioId());
        IDNumberTreeNode periodMember = MemberReader.findPeriodMemberById(modelId, fixedItem.getPeriodId());
        String fy = fyMember.getName();
        String scene = scenaMember.getName();
        String period = periodMember.getName();

        // 按用户汇总组织，每个用户发送一条消息
        Map<Long, Set<String>> user2Orgs = Maps.newHashMap();
        for (Map.Entry<String, Set<Long>> entry : org2users.entrySet()) {
            for (Long user : entry.getValue()) {
                user2Orgs.computeIfAbsent(user, e -> Sets.newHashSet()).add(entry.getKey());
            }
        }

        for (Map.Entry<Long, Set<String>> entry : user2Orgs.entrySet()) {
            Long user = entry.getKey();
            Set<String> orgNames = entry.getValue().stream().map(e -> MemberReader.findEntityMemberByNum(modelNumber, e).getName()).collect(Collectors.toSet());
            // The arguments follow the format order: scenario, year, period, then the joined org
            // names.
            String content = String.format(contentFmt, scene, fy, period, String.join(",", orgNames));

            String finalTitle = title;
            String finalContent = content;

            Map<String, Object> titleAndContent = MapInitHelper.ofMap("scene", scene, "year", fy, "period",
                    period, "orgNums", entry.getValue(), "title", finalTitle, "content", finalContent);

            MergeControlPluginProxyHelpler.extTaskReminderSendMessage(titleAndContent);
            title = titleAndContent.getOrDefault("title", title) + "";
            content = titleAndContent.getOrDefault("content", content) + "";

            MessageServiceUtil.sendMessageByNotice(title, content, Lists.newArrayList(user));
        }
    }

    /**
     * Reminds users of organizations below currentOrg, excluding currentOrg itself, that are
     * permitted, in the merge structure and merged, and whose flow status is not "C".
     */
    public void mergeReminder(FixedItem fixedItem, DynamicObject currentOrg) {
        DynamicObjectCollection orgTree = getOrgTreeSimple(fixedItem, currentOrg.getLong("id"), false, false, false);
        OrgServiceHelper.delNoMergeOrgListAllChildren(orgTree, fixedItem.getModelId(), fixedItem.getScenarioId(),
                fixedItem.getFyId(), fixedItem.getPeriodId(), currentOrg.getLong("id"));
        if (CollectionUtils.isEmpty(orgTree)) {
            return;
        }
        long modelId = fixedItem.getModelId();
        long scenarioId = fixedItem.getScenarioId();
        long yearId = fixedItem.getFyId();
        long periodId = fixedItem.getPeriodId();

        Set<Long> orgIds = orgTree.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        Map<Long, MergeData> mcDataMap = mcService.batchGetMcData(modelId, scenarioId, yearId, periodId, orgIds);

        // 流程未提交的组织
        List<String> orgNumbers = mcDataMap.entrySet().stream()
                .filter(e -> !Objects.equals("C", e.getValue().getMergeStatus().getFlow().getStatus()))
                .map(e -> e.getValue().getOrgNode().getNumber()).collect(Collectors.toList());

        String title = ResManager.loadKDString("智能合并流程催报", "MergeControlService_20", "fi-bcm-business", new Object[0]);
        sendMessageByReminder(fixedItem, orgNumbers, title);
    }

    /**
     * Applies the same "C" filter to the given organizations without building a tree.
     */
    public void batchMergeReminder(FixedItem fixedItem, Set<Long> orgIds) {
        if (CollectionUtils.isEmpty(orgIds)) {
            return;
        }
        Map<Long, MergeData> mcDataMap = mcService.batchGetMcData(fixedItem.getModelId(), fixedItem.getScenarioId(),
                fixedItem.getFyId(), fixedItem.getPeriodId(), orgIds);
        List<String> orgNumbers = mcDataMap.entrySet().stream()
                .filter(e -> !Objects.equals("C", e.getValue().getMergeStatus().getFlow().getStatus()))
                .map(e -> e.getValue().getOrgNode().getNumber()).collect(Collectors.toList());
        String title = ResManager.loadKDString("智能合并流程催报", "MergeControlService_20", "fi-bcm-business", new Object[0]);
        sendMessageByReminder(fixedItem, orgNumbers, title);
    }

    /**
     * Returns a message when there is no merge task, the first task record is complete, or no user
     * task is processing under currentOrg. Otherwise it sends reminders for the organizations
     * whose user tasks are processing and returns null. Org ids are converted to base members to
     * match the task records.
     */
    public String taskReminder(FixedItem fixedItem, DynamicObject currentOrg) {
        DynamicObjectCollection orgTree = getOrgTreeSimple(fixedItem, currentOrg.getLong("id"), false, false, false);
        OrgServiceHelper.delNoMergeOrgListAllChildren(orgTree, fixedItem.getModelId(), fixedItem.getScenarioId(),
                fixedItem.getFyId(), fixedItem.getPeriodId(), currentOrg.getLong("id"));
        if (CollectionUtils.isEmpty(orgTree)) {
            return null;
        }
        long modelId = fixedItem.getModelId();
        long scenarioId = fixedItem.getScenarioId();
        long yearId = fixedItem.getFyId();
        long periodId = fixedItem.getPeriodId();

        List<TaskRecordModel> taskRecordList = UserTaskHelper.getTaskRecordByMerge(modelId, scenarioId, yearId, periodId);
        if (CollectionUtils.isEmpty(taskRecordList)) {
            return ResManager.loadKDString("当前期间不存在合并任务。", "MergeControlService_22", "fi-bcm-business", new Object[0]);
        }
        if (TaskReocrdStatusEnum.COMPLETE == taskRecordList.get(0).getTaskRecordStatus()) {
            return String.format(ResManager.loadKDString("当前期间合并任务“%s”已完成。", "MergeControlService_23", "fi-bcm-business", new Object[0]),
                    taskRecordList.get(0).getTaskTemplateModel().getName());
        }

        Set<Long> orgIds = QueryMemberDetailsHelper.change2BaseMember(
                orgTree.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()));

        String selectProperties = "id,member";

        DynamicObjectCollection userTaskList = UserTaskHelper.queryUserTaskList(modelId, orgIds,
                taskRecordList.stream().map(e -> e.getId()).collect(Collectors.toSet()),
                TaskStatusEnum.PROCESSING, selectProperties);
        if (CollectionUtils.isEmpty(userTaskList)) {
            return String.format(ResManager.loadKDString("当前组织“%s”范围内不存在合并任务。", "MergeControlService_24", "fi-bcm-business", new Object[0]),
                    currentOrg.getString("name"));
        }

        List<String> orgNumbers = userTaskList.stream()
                .map(e -> MemberReader.findEntityMemberById(modelId, e.getLong("member")).getNumber())
                .collect(Collectors.toList());
        String title = ResManager.loadKDString("智能合并任务催报", "MergeControlService_21", "fi-bcm-business", new Object[0]);
        sendMessageByReminder(fixedItem, orgNumbers, title);
        return null;
    }

    /**
     * Same task checks as taskReminder for an explicit set. Base organizations without a
     * processing task are named in the returned message, while reminders are still sent for those
     * that have one.
     */
    public String batchTaskReminder(FixedItem fixedItem, Set<Long> orgIds) {
        if (CollectionUtils.isEmpty(orgIds)) {
            return null;
        }
        long modelId = fixedItem.getModelId();
        String resultMsg = null;
        List<TaskRecordModel> taskRecordList = UserTaskHelper.getTaskRecordByMerge(modelId, fixedItem.getScenarioId(),
                fixedItem.getFyId(), fixedItem.getPeriodId());
        if (CollectionUtils.isEmpty(taskRecordList)) {
            return ResManager.loadKDString("当前期间不存在合并任务。", "MergeControlService_22", "fi-bcm-business", new Object[0]);
        }
        if (TaskReocrdStatusEnum.COMPLETE == taskRecordList.get(0).getTaskRecordStatus()) {
            return String.format(ResManager.loadKDString("当前期间合并任务“%s”已完成。", "MergeControlService_23", "fi-bcm-business", new Object[0]),
                    taskRecordList.get(0).getTaskTemplateModel().getName());
        }

        orgIds = QueryMemberDetailsHelper.change2BaseMember(orgIds);

        String selectProperties = "id,member";

        DynamicObjectCollection userTaskList = UserTaskHelper.queryUserTaskList(modelId, orgIds,
                taskRecordList.stream().map(DynaEntityObject::getId).collect(Collectors.toSet()),
                TaskStatusEnum.PROCESSING, selectProperties);

        Set<Long> memberIdSet = userTaskList.stream().map(o -> o.getLong("member")).collect(Collectors.toSet());
        String orgNames = orgIds.stream()
                .filter(orgId -> !memberIdSet.contains(orgId))
                .map(orgId -> MemberReader.findEntityMemberById(modelId, orgId).getName())
                .collect(Collectors.joining(","));
        if (StringUtils.isNotEmpty(orgNames)) {
            resultMsg = String.format(ResManager.loadKDString("当前组织“%s”不存在合并任务。", "MergeControlService_26", "fi-bcm-business", new Object[0]), orgNames);
        }

        if (CollectionUtils.isEmpty(userTaskList)) {
            return resultMsg;
        }

        List<String> orgNumbers = userTaskList.stream()
                .map(e -> MemberReader.findEntityMemberById(modelId, e.getLong("member")).getNumber())
                .collect(Collectors.toList());
        String title = ResManager.loadKDString("智能合并任务催报", "MergeControlService_21", "fi-bcm-business", new Object[0]);
        sendMessageByReminder(fixedItem, orgNumbers, title);
        return resultMsg;
    }

    /**
     * 获取指定组织的下级组织树,简单形式.
     * 从成员缓存构建组织数据,并过滤权限与合并结构
     *
     * @param fixedItem
     * @param orgId
     * @param isContainSelf
     * @param onlyMergeOrg
     * @param isContainName
     * @return
     */
    public DynamicObjectCollection getOrgTreeSimple(FixedItem fixedItem, Long orgId,
                                                    boolean isContainSelf, boolean onlyMergeOrg, boolean isContainName) {
        DynamicObjectCollection orgTree = new DynamicObjectCollection();
        long modelId = fixedItem.getModelId();
        long scenarioId = fixedItem.getScenarioId();
        long yearId = fixedItem.getFyId();
        long periodId = fixedItem.getPeriodId();
        String yearNum = fixedItem.getFyNum();

        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        List<IDNumberTreeNode> allChildren = orgNode.getAllChildren();
        List<IDNumberTreeNode> list = new ArrayList<>(1 + allChildren.size());
        if (isContainSelf) {
            list.add(orgNode);
        }
        list.addAll(allChildren);

        // The row type comes from this query's field list, which includes name only when
        // isContainName is set. That is why name is filled only in that case.
        DynamicObjectType entityType = getOrg(modelId, orgId, isContainName).getDynamicObjectType();
        for (IDNumberTreeNode node : list) {
            DynamicObject org = new DynamicObject(entityType);
            org.set("id", node.getId());
            org.set("number", node.getNumber());
            org.set("memberid", node.getId());
            org.set("copyfrom", node.getCopyfromId());
            if (isContainName) {
                org.set("name", node.getName());
            }
            orgTree.add(org);
        }

        // 过滤无权限的组织
        List<Long> allOrgId = orgTree.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
        Set<Long> noPermMembers = PermissionServiceImpl.getInstance(modelId).matchNoPermMembers(MemberReader.getDimensionIdByNum(modelId, "Entity"), "bcm_entitymembertree", allOrgId);
        List<DynamicObject> dynList = orgTree.stream().filter(o -> !noPermMembers.contains(o.getLong("id"))).collect(Collectors.toList());
        orgTree = new DynamicObjectCollection();
        orgTree.addAll(dynList);

        // 根据合并结构过滤组织
        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, yearNum, periodId);
        EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgTree);

        // 是否只要需合并组织
        if (onlyMergeOrg) {
            OrgServiceHelper.delNoMergeOrgListAll(orgTree, modelId, scenarioId, yearId, periodId);
        } else {
            // 处理非合并组织
            if (isContainName) {
                OrgServiceHelper.dealNoMergeOrgList(orgTree, modelId, scenarioId, yearId, periodId);
            }
        }
        return orgTree;
    }

    // 查询组织信息
    private DynamicObjectCollection getOrg(Long modelId, long orgId, boolean isContainName) {
        QFilter qcs = new QFilter("model", "=", modelId);
        qcs.and("id", "=", orgId);
        String ORGSELECT_FIELDS = "id,id as memberid,number,copyfrom";
        if (isContainName) {
            ORGSELECT_FIELDS = ORGSELECT_FIELDS + ",name";
        }
        return QueryServiceHelper.query("bcm_entitymembertree", ORGSELECT_FIELDS, new QFilter[]{qcs});
    }

    /**
     * 查询ec、pc数据、合并数据来源
     * 情景、年、期间、组织、流程必须一致
     *
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param memberIds
     * @param currencyNum
     * @return
     */
    public Map<Long, MergeData> queryMergeData(Long modelId, Long scenarioId, Long yearId, Long periodId, Set<Long> memberIds, String currencyNum) {
        return mcService.batchGetMcData(modelId, scenarioId, yearId, periodId, memberIds, true, currencyNum);
    }

}
