/*
 * Checks and records a merge-flow commit or approval for a batch of entity organizations, in
 * either EC mode or PC mode as chosen by the "isEc" request value. init loads each organization's
 * merge data, the flow tasks that data points to, and the configuration switches that turn
 * individual checks on. check walks sortOrg and runs a chain of checks for each organization. At
 * the first failing check it adds a message and moves to the next organization. Organizations that
 * pass every check go into checkedList. submit reads checkedList and the mcDataMap built by init,
 * writes a new flow task per organization, and saves both in one transaction. Because of these
 * shared fields, init must run before check, and check before submit.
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
import kd.bos.dataentity.OperateOption;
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
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.mergecontrol.custom.MergeCustomServiceHelper;
import kd.fi.bcm.business.mergecontrol.custom.MergeFlowCustomService;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.taskmanage.helper.TaskRecordServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.util.DataCollectUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Flow executor that handles commit and approve stage operations. The operation code comes from
 * "stageoptype" and is written as both the new flowstatus and the task action.
 */
public class MergeApproveExecutor extends AbstractMergeFlowExecutor {
    public static final Log logger = LogFactory.getLog(MergeApproveExecutor.class);
    /**
     * Filled only when the "isFlowCommitCheckAdjustStatus" parameter is on. When it is off, the
     * set stays empty and the flag keeps the adjustment check in check from running.
     */
    private boolean isCheckAdjustStatus = false;
    private Set<String> unAuditAdjustOrgNumbers = new HashSet<>(16);
    /**
     * Both values come from the CM044 parameter pair. An empty exemption set means every
     * organization is checked.
     */
    private boolean isCheckRecord = false;
    private Set<String> notCheckOrgNumbers = new HashSet<>(16);
    /**
     * 组装排序, 按分组键倒序处理
     *
     */
    @Override
    protected TreeMap<Integer, List<DynamicObject>> sortGroup() {
        Map<Integer, List<DynamicObject>> orgGroup = super.getOrgGroup();

        // Reversed comparator, so iteration runs from the highest group key to the lowest; keys 1,
        // 2, 3 come out as 3, 2, 1.
        TreeMap<Integer, List<DynamicObject>> treeMap = new TreeMap<>((o1, o2) -> {
            return o2 - o1;
        });
        treeMap.putAll(orgGroup);
        return treeMap;
    }

    @Override
    protected void init() {
        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long yearId = ctx.getFyId();
        long periodId = ctx.getPeriodId();

        Map<String, Object> resultMap = ctx.getDataMap();
        String ecOrPc = (String) resultMap.get("isEc");
        // The list keeps sortOrg's order, which matters because the API branch below uses only its
        // first element.
        List<Long> orgIds = sortOrg.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        Set<String> orgNumbers = sortOrg.stream().map(e -> e.getString("number")).collect(Collectors.toSet());

        // Organization numbers whose period is open. check consults this only when CM012 is on.
        periodStatusOpenOrgNumbers = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, orgNumbers, scenarioId, yearId, periodId, "datastatus");
        OPEN_CM012 = ConfigServiceHelper.getBoolParam(modelId, "CM012");
        // Null unless the request carries an effective PC currency number. A non-null value also
        // tells the batch load below to include that PC currency.
        String pcCurrencyNumber = ConvertServiceHelper.isEffectPcNumber(resultMap.get("pcCurrencyNumber"))
                ? resultMap.get("pcCurrencyNumber").toString() : null;

        // An API call loads merge data for the first organization only, using the currency given
        // by "apiCallCurrency", and adds it to the existing map rather than replacing it.
        if (resultMap.containsKey("isApiCall")) {
            MergeData apiMegeData = MergeStatusService.getInstance().getOrInitMcData(modelId, scenarioId, yearId, periodId, orgIds.get(0), resultMap.get("apiCallCurrency").toString());
            mcDataMap.put(orgIds.get(0), apiMegeData);
        } else {
            mcDataMap = MergeStatusService.getInstance().batchLoadMcData(modelId, scenarioId, yearId, periodId, orgIds, Objects.nonNull(pcCurrencyNumber), pcCurrencyNumber);
        }

        Set<Long> taskIds = new HashSet<>(orgIds.size());
        // Collects the flow task id that each organization's EC or PC record points to. Zero means
        // the record has no task yet, so it is not queried. The set removes duplicates.
        mcDataMap.forEach((o1, m) -> {
            DynamicObject mcData;
            if ("EC".equals(ecOrPc)) {
                mcData = m.getEcData();
            } else {
                mcData = m.getPcData();
            }
            if (mcData != null) {
                long taskId = mcData.getLong("flowtask.id");
                if (taskId != 0)
                    taskIds.add(taskId);
            }
        });

        DynamicObjectCollection flowTasks = FlowStepServiceHelper.getFlowTasks(taskIds);
        // Task lookup keyed by task id, used in check's step 3 to find the task an organization is
        // currently on.
        taskMap = flowTasks.stream().collect(Collectors.toMap(t -> t.getLong("id"), t -> t));
        checkReportSubmit = ConfigServiceHelper.getCM024CheckReportSubmit(modelId);
        if (checkReportSubmit) {
            // The exemption set is only loaded when the CM024 report-submit check is enabled.
            notCheckReportSubmitOrgNumbers = ConfigServiceHelper.getCM024IgnoreCheckOrg(modelId, scenarioId, yearId, periodId);
        }

        isCheckAdjustStatus = ConfigServiceHelper.getBoolParam(modelId, "isFlowCommitCheckAdjustStatus");
        if (isCheckAdjustStatus) {
            // Finds organizations that have adjustment entries whose status is anything other than
            // "3". check blocks commits for these organizations.
            QFBuilder statusQF = new QFBuilder("status", "!=", "3");
            unAuditAdjustOrgNumbers = AdjustQueryServiceHelper.queryAdjustExistOrgSetFast(modelId, scenarioId, yearId, periodId, new HashSet<>(orgIds), statusQF.toList());
        }
        //校验阶段报表状态
        isCheckStageStatus = ConfigServiceHelper.getBoolParam(modelId, "isFlowCommitCheckStageStatus");
        //CM044 校验参数
        Pair<Boolean, Set<String>> cm044CheckParam = MergeControlHelper.getCM044CheckParam(modelId, ctx.getScenariodNum());
        isCheckRecord = cm044CheckParam.p1;
        notCheckOrgNumbers = cm044CheckParam.p2;
    }

    @Override
    protected ResultBox check() {
        ResultBox result = ResultBox.of();

        //空数据, 跳过
        if (sortOrg.isEmpty()) {
            // No organizations is a plain message, not an error, so the run is not marked failed.
            // checkedList is not built on this path.
            result.add(MergeMessage.EMPTY_DATA.getText());
            return result;
        }
        //先校验流程配置
        DynamicObject flowStep = ctx.getFlowStep();
        if (flowStep == null) {
            // Without a configured flow step there is no step id or sort to check permissions and
            // task order against, so the whole batch stops with an error.
            result.addError(MergeMessage.NONE_STEP.getText());
            return result;
        }
        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long yearId = ctx.getFyId();
        long periodId = ctx.getPeriodId();
        long stepId = flowStep.getLong("id");
        int stepSort = flowStep.getInt("sort");
        Map<String, Object> resultMap = ctx.getDataMap();
        String opType = (String) resultMap.get("stageoptype");
        String ecOrPc = (String) resultMap.get("isEc");
        String yearNum = ctx.getFyNum();
        String periodNum = ctx.getPeriodNum();
        String scenarioNum = ctx.getScenariodNum();
        //月报结账排除实体
        Set<String> excludeOrgNumbers = new HashSet<>();
        //CM004 校验报表勾选, 是否已处理
        boolean isCommitCheck = !(Boolean.TRUE.equals(resultMap.get("forcecommit")));
        isCommitCheck = isCommitCheck
                && ConfigServiceHelper.getBoolParam(modelId, "CM004");
        Set<String> notCheckChkOrg = new HashSet<>();
        if (isCommitCheck) {
            notCheckChkOrg = ConfigServiceHelper.getConfigOfCMO04(modelId).p2;
        }
        boolean isCheckMergeStatus = ConfigServiceHelper.getBoolParam(modelId, "isFlowCommitByMergeStatus");
        //月报结帐
        boolean isSettleCheck = ConfigServiceHelper.getBoolParam(modelId, "CM018", "checkreport");
        isSettleCheck = isSettleCheck && StageOpTypeEnum.COMMIT.getCode().equals(opType);
        boolean isMonth = "MRpt".equals(scenarioNum) &&
                yearNum != null && yearNum.startsWith("FY") &&
                periodNum != null && periodNum.startsWith("M_M");
        isSettleCheck = isSettleCheck && isMonth;
        if (isSettleCheck) {
            // Cuts off the "FY" and "M_M" prefixes so the GL service gets the bare numbers;
            // "M_M05" becomes "05".
            yearNum = yearNum.substring(2);
            periodNum = periodNum.substring(3);
            QFBuilder qf = new QFBuilder("model", "=", modelId);
            qf.add("number", "=", "CM018");
            qf.add("dentity.isshow", "=", "1");
            // Entities listed by the visible CM018 rows of bcm_checkledgersetting are expanded
            // through their member range. The resulting organization numbers are exempt from the
            // ledger-close check.
            DynamicObjectCollection dyc = QueryServiceHelper.query("bcm_checkledgersetting",
                    "number, dentity.num, dentity.rangevalue, dentity.oid", qf.toArray());
            dyc.forEach(p -> {
                Set<String> entitySet = QueryMemberDetailsHelper.queryMemberNumbersByRange("bcm_entitymembertree", LongUtil.toLong(p.getString("dentity.oid")), p.getString("dentity.num"),
                        p.getInt("dentity.rangevalue"), String.valueOf(modelId), DetailTypeEnum.MEMBERPERM);
                excludeOrgNumbers.addAll(entitySet);
            });
        }

        //获取排序组织的编码
        Set<String> orgNumbers = sortOrg.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
        Set<Long> orgIds = sortOrg.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        // Approval permissions for the whole batch are fetched once here and then tested per
        // organization in step 2.1.
        Map<String, DynamicObject> org2Perm = this.getMergeService().getApprPerm(modelId, orgNumbers);
        checkedList = new ArrayList<>(sortOrg.size());

        Map<Long, ResultBox> customCheckResult = new HashMap<>(16);
        // Custom check services run only when "isCustomCheckFlow" is false. Their per-organization
        // results are merged, so a later service overwrites an earlier one for the same
        // organization id.
        if (!ConfigServiceHelper.getBoolParam(modelId, "isCustomCheckFlow")) {
            List<MergeFlowCustomService> customServiceList = MergeCustomServiceHelper.findCustomService();
            for (MergeFlowCustomService customService : customServiceList) {
                Map<Long, ResultBox> resultBoxMap = customService.customSubmitCheckFlow(modelId, scenarioId, ctx.getFyId(), ctx.getPeriodId(), orgIds, 0L, "EC".equals(ecOrPc));
                if (Objects.nonNull(resultBoxMap) && !resultBoxMap.isEmpty()) {
                    customCheckResult.putAll(resultBoxMap);
                }
            }
        }

        for (DynamicObject org : sortOrg) {
            long orgId = org.getLong("id");
            String orgNumber = org.getString("number");
            // With CM012 on, an organization whose period is not open gets an informational
            // message and is skipped.
            if (OPEN_CM012 && !this.periodStatusOpenOrgNumbers.contains(orgNumber)) {
                result.add(String.format(MergeMessage.NOT_OPENPERIOD.getText(), orgNumber));
                continue;
            }

            ResultBox resultBox = customCheckResult.get(orgId);
            // A failed custom check is reported as an error using the custom service's own message
            // text.
            if (resultBox != null && resultBox.isNotSuccess()) {
                result.addError(resultBox.getMessageText());
                continue;
            }

            boolean isLeaf = org.getBoolean("isleaf");
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            String ecCurrency = orgNode.getCurrency();
            // The PC currency is the request's effective PC currency if given, otherwise the
            // parent member's currency. It is null for a member without a parent.
            String pcCurrency = null;
            if (ConvertServiceHelper.isEffectPcNumber(resultMap.get("pcCurrencyNumber"))) {
                pcCurrency = resultMap.get("pcCurrencyNumber").toString();
            } else {
                pcCurrency = orgNode.getParent() == null ? null : orgNode.getParent().getCurrency();
            }
            if ("PC".equals(ecOrPc)) {
                // 如果为最顶层实体， 则不允许PC提交
                if (orgNode.getParent() != null && "Entity".equals(orgNode.getParent().getNumber())) {
                    result.add(String.format(MergeMessage.ROOT_CANTPC.getText(), orgNumber));
                    continue;
                }
                // 如果为本币实体， 则不允许PC提交
                if (Objects.equals(ecCurrency, pcCurrency)) {
                    result.add(String.format(MergeMessage.SKIP_NONEPC.getText(), orgNumber));
                    continue;
                }
            }

            //步骤2: 校验合并数据状态
            //步骤2.0: 获取合并数据状态
            MergeData mergeData = mcDataMap.get(orgId);
            McStatus mcStatus = mergeData.getMergeStatus();
            DynamicObject mcData;
            if ("EC".equals(ecOrPc)) {
                mcData = mergeData.getEcData();
            } else {
                mcData = mergeData.getPcData();
            }
            String orgAndCurrency;
            if ("EC".equals(ecOrPc)) {
                orgAndCurrency = orgNumber + '|' + ecCurrency;
            } else {
                orgAndCurrency = orgNumber + '|' + pcCurrency;
            }
            // Deduplicates by organization and currency, for example "ORG1|USD". A repeat is
            // skipped silently with no message. The key is added before the permission check, so
            // an organization that fails later still blocks its repeats.
            if (!dealOrgNumber.add(orgAndCurrency)) {
                continue;
            }
            //步骤2.1: 校验当前用户对此组织的审批权限
            if (!this.getMergeService().checkApprPerm(modelId, org2Perm, orgNumber, stepId)) {
                result.add(String.format(MergeMessage.NONE_PERM.getText(), orgNumber));
                continue;
            }

            //步骤2.2: 校验归档状态
            if ("EC".equals(ecOrPc) && mcStatus.getArchive().isArchive()) {
                result.add(String.format(MergeMessage.HAS_ARCHIVE.getText(), orgNumber));
                continue;
            }

            if ("EC".equals(ecOrPc)) {
                //步骤2.3: 校验流程提交状态
                if (mcStatus.getFlow().isFlowSubmit()) {
                    result.addError(String.format(MergeMessage.HAS_SUBMIT.getText(), orgNumber));
                    continue;
                }

                //步骤2.4: 校验计算状态，中间节点，校验合并状态
                if (isLeaf && !mcStatus.getCalculate().isSuccess()) {
                    result.addError(String.format(MergeMessage.NOT_CALC.getText(), orgNumber));
                    continue;
                } else if (!isLeaf) {
                    if (isCheckMergeStatus && !mcStatus.getMergeStatus().isSuccess()) {
                        result.addError(String.format(MergeMessage.NOT_MERGE.getText(), orgNumber));
                        continue;
                    } else if (!mcStatus.getCalculate().isSuccess()) {
                        result.addError(String.format(MergeMessage.NOT_CALC.getText(), orgNumber));
                        continue;
                    }
                }
                //步骤2.5: 月报结帐校验
                if (isSettleCheck && !excludeOrgNumbers.contains(orgNumber) && isLeaf) {
                    Map<String, String> dimMemMapByNum = DataCollectUtils.getDimMemMapByNum(modelId, Collections.singletonList(orgNumber), "Entity");
                    String accountBook = DataCollectUtils.getAccountBookType(modelId, dimMemMapByNum.get(orgNumber));
                    // Asks the GL service whether this entity's account book is closed for the
                    // period. Only an explicit FALSE blocks the organization; a null reply lets it
                    // pass.
                    Boolean disResult = (Boolean) DispatchServiceHelper.invokeBizService("fi", "gl", "GLAccountBookService", "isAccountBookClose", new Object[]{dimMemMapByNum.get(orgNumber), accountBook, yearNum, periodNum});
                    if (Boolean.FALSE.equals(disResult)) {
                        result.add(String.format(MergeMessage.NOT_SETTLE.getText(), orgNumber));
                        continue;
                    }
                }

                // CM004
                if (isCommitCheck && !notCheckChkOrg.contains(orgNumber)) {
                    // A check still processing gets its own message. Any other non-success also
                    // sets the result code to NOT_CHECKUP, so the caller can tell this failure
                    // apart from the others.
                    if (mcStatus.getChkStatus().isProcessing()) {
                        result.add(String.format(MergeMessage.CHK_CHECKING.getText(), orgNumber));
                        continue;
                    } else if (!mcStatus.getChkStatus().isSuccess()) {
                        result.setCode(MergeMessage.NOT_CHECKUP.getCode());
                        result.add(String.format(MergeMessage.NOT_CHECKUP.getText(), orgNumber));
                        continue;
                    }
                }

                // 是否为下级往上级上报
                if (!isLeaf) {
                    // Sub-level rules apply only to parents whose merge source is SIRpt.
                    MergeDataSourceEnum mergeDataSourceEnum = MergeControlHelper.getMergeSource(modelId, scenarioId, yearId, periodId, orgId);
                    boolean isSIRpt = mergeDataSourceEnum.getIndex().equals(MergeDataSourceEnum.SIRpt.getIndex());
                    if (isSIRpt) {
                        // 不能审批错层, 直联上报才需要管错层
                        if (StageOpTypeEnum.APPR.getCode().equals(opType)) {
                            // For APPR, checkSubLevel's non-blank return is a sub-organization
                            // that blocks this approval, and it is named in the message.
                            String subOrgNumber = this.getMergeService().checkSubLevel(modelId, scenarioId, yearId, periodId, orgId, stepSort);
                            if (StringUtils.isNotBlank(subOrgNumber)) {
                                result.add(String.format(MergeMessage.CANT_HIGN.getText(), orgNumber, subOrgNumber));
                                continue;
                            }
                        }
                        // 提交只要下属没提交就不让提交
                        if (StageOpTypeEnum.COMMIT.getCode().equals(opType)) {
                            // For COMMIT, any sub-organization that has not committed blocks the
                            // parent.
                            String subOrgNotCommitNumber = this.getMergeService().checkSubPcStatus(modelId, scenarioId, yearId, periodId, orgId);
                            if (StringUtils.isNotBlank(subOrgNotCommitNumber)) {
                                result.add(String.format(MergeMessage.CANT_HIGN_NEW.getText(), orgNumber));
                                continue;
                            }
                        }
                    }
                    //检查checkstatus是否为有效状态
                    if (isCheckRecord &&
                            (notCheckOrgNumbers.isEmpty() || !notCheckOrgNumbers.contains(orgNumber)) &&
                            StageOpTypeEnum.COMMIT.getCode().equals(opType) &&
                            !Objects.equals("C", mcData.getString("checkstatus"))) {
                        result.add(String.format(MergeMessage.NO_CHECKSTATUS.getText(), orgNumber));
                        continue;
                    }
                }

                // 判断是否存在未审核调整分录
                if (isCheckAdjustStatus && unAuditAdjustOrgNumbers.contains(orgNumber)) {
                    result.add(String.format(MergeMessage.CHECK_ADJUST_AUDIT.getText(), orgNumber));
                    continue;
                }
                //步骤2.7校验阶段报表状态
                if (isCheckStageStatus && StageOpTypeEnum.COMMIT.getCode().equals(opType)) {
                    // Every EC stage record must have flowstatus "C". A null or empty list passes
                    // because the flag starts true. With statuses C, X, C the loop stops at X and
                    // the commit is refused.
                    List<DynamicObject> ecStageMergeData = mergeData.getEcStageMergeDataList();
                    boolean isStageStatusNotCommit = true;
                    if (Objects.nonNull(ecStageMergeData) && !ecStageMergeData.isEmpty()) {
                        for (DynamicObject stageMergeStatus : ecStageMergeData) {
                            isStageStatusNotCommit = "C".equals(stageMergeStatus.getString("flowstatus"));
                            if (!isStageStatusNotCommit) {
                                //阶段报表任何一个没提交,不允许提交
                                break;
                            }
                        }
                    }
                    if (!isStageStatusNotCommit) {
                        result.add(String.format(MergeMessage.CHECK_STAGE_STATUS.getText(), orgNumber));
                        continue;
                    }
                }
                //是否检查提交状态
                if (checkReportSubmit && !notCheckReportSubmitOrgNumbers.contains(orgNumber)) {
                    // isCheckUserTask is a shared field overwritten for each organization. When an
                    // effective merge task exists, reports are checked through that task in the
                    // entity's EC currency; otherwise the organization-wide report status is used.
                    isCheckUserTask = TaskRecordServiceHelper.isExistEffectMergeTask(modelId, scenarioId, yearId, periodId, orgId);
                    //校验报表是否完成任务
                    if (isCheckUserTask) {
                        String modelNumber = MemberReader.findModelNumberById(modelId);
                        IDNumberTreeNode currencyNode = BcmThreadCache.findMemberByNum(modelNumber, "Currency", orgNode.getCurrency());
                        // If the EC currency is not a Currency member, the task-based report check
                        // is skipped and the organization passes.
                        if (currencyNode != IDNumberTreeNode.NotFoundTreeNode) {
                            List<String> notSubmitReportNumber = ReportServiceHelper.checkReportCommitStatusByUserTask(modelId, orgId, scenarioId, yearId, periodId, currencyNode.getId(), 0L);
                            if (!notSubmitReportNumber.isEmpty()) {
                                result.add(String.format(MergeMessage.TASK_REPORT_NOT_SUBMIT.getText(), orgNumber));
                                continue;
                            }
                        }
                    } else {
                        List<String> notSubmitReportNumber = ReportServiceHelper.checkOrgReportCommitStatus(modelId, orgId, scenarioId, yearId, periodId);
                        if (!notSubmitReportNumber.isEmpty()) {
                            result.add(String.format(MergeMessage.REPORT_NOT_SUBMIT.getText(), orgNumber));
                            continue;
                        }
                    }
                }
            }

            if ("PC".equals(ecOrPc)) {

                //步骤2.3: 校验流程提交状态
                if (mcStatus.getPcFlow().isFlowSubmit()) {
                    result.addError(String.format(MergeMessage.HAS_PC_SUBMIT.getText(), orgNumber));
                    continue;
                }

                if (!mcStatus.getConvert().isSuccess()) {
                    result.add(String.format(MergeMessage.NOT_CONVERT.getText(), orgNumber));
                    continue;
                }
                if (!mcStatus.getFlow().isFlowSubmit()) {
                    result.add(String.format(MergeMessage.NOT_SUBMIT.getText(), orgNumber));
                    continue;
                }
                //步骤2.7校验阶段报表状态
                if (isCheckStageStatus && StageOpTypeEnum.COMMIT.getCode().equals(opType)) {
                    // Same all-"C" rule as the EC stage check, applied to the PC stage records.
                    List<DynamicObject> pcStageMergeData = mergeData.getPcStageMergeDataList();
                    boolean isStageStatusNotCommit = true;
                    if (Objects.nonNull(pcStageMergeData) && !pcStageMergeData.isEmpty()) {
                        for (DynamicObject stageMergeStatus : pcStageMergeData) {
                            isStageStatusNotCommit = "C".equals(stageMergeStatus.getString("flowstatus"));
                            if (!isStageStatusNotCommit) {
                                //阶段报表任何一个没提交,不允许提交
                                break;
                            }
                        }
                    }
                    if (!isStageStatusNotCommit) {
                        result.add(String.format(MergeMessage.CHECK_STAGE_STATUS.getText(), orgNumber));
                        continue;
                    }
                }
                //步骤2.4: 校验CM004校验报表状态
                if (isCommitCheck && !notCheckChkOrg.contains(orgNumber) && !mcStatus.getPcChkStatus().isSuccess()) {
                    result.setCode(MergeMessage.NOT_CHECKUP.getCode());
                    result.add(String.format(MergeMessage.NOT_CHECKUP.getText(), orgNumber));
                    continue;
                }

                //是否检查提交状态
                if (checkReportSubmit && !notCheckReportSubmitOrgNumbers.contains(orgNumber)) {
                    IDNumberTreeNode parent = orgNode.getParent();
                    // Report-submit checking is skipped for top-level members and for a PC
                    // currency that is not a Currency member. Otherwise it uses the user-task path
                    // or the currency-specific organization check.
                    if (parent != null && !"Entity".equals(parent.getNumber())) {
                        String modelNumber = MemberReader.findModelNumberById(modelId);
                        IDNumberTreeNode currencyNode = BcmThreadCache.findMemberByNum(modelNumber, "Currency", pcCurrency);
                        if (currencyNode != IDNumberTreeNode.NotFoundTreeNode) {
                            isCheckUserTask = TaskRecordServiceHelper.isExistEffectMergeTask(modelId, scenarioId, yearId, periodId, orgId);
                            if (isCheckUserTask) {
                                List<String> notSubmitReportNumber = ReportServiceHelper.checkReportCommitStatusByUserTask(modelId, orgId, scenarioId, yearId, periodId, currencyNode.getId(), 0L);
                                if (!notSubmitReportNumber.isEmpty()) {
                                    result.add(String.format(MergeMessage.TASK_REPORT_NOT_SUBMIT.getText(), orgNumber));
                                    continue;
                                }
                            } else {
                                List<String> notSubmitReportNumber = ReportServiceHelper.checkOrgReportCommitStatusWithCurrency(modelId, orgId, scenarioId, yearId, periodId, currencyNode.getId());
                                if (!notSubmitReportNumber.isEmpty()) {
                                    result.add(String.format(MergeMessage.REPORT_NOT_SUBMIT.getText(), orgNumber));
                                    continue;
                                }
                            }
                        }
                    }
                }
            }

            //步骤3: 校验旧流程
            long taskId = mcData.getLong("flowtask.id");
            if (taskId != 0) {
                DynamicObject curTask = taskMap.get(taskId);
                //步骤3.1: 校验流程
                if (curTask == null) {
                    logger.debug("Flow task is not exist");
                    result.add(String.format(MergeMessage.NONE_TASK.getText(), orgNumber));
                    continue;
                }
                // An earlier task at a higher step sort than the current step blocks the
                // organization; an existing sort of 3 against a step sort of 2 gives MUST_HIGN.
                if (curTask.getInt("flowstep.sort") > stepSort) {
                    result.add(String.format(MergeMessage.MUST_HIGN.getText(), orgNumber));
                    continue;
                }

            }

            // Only organizations that pass every check reach here, and submit processes exactly
            // this list.
            checkedList.add(org);
        }
        return result;
    }

    @Override
    protected ResultBox submit() {
        ResultBox result = ResultBox.of();
        //步骤1: 流程参数
        long stepId = ctx.getFlowStep().getLong("id");
        Map<String, Object> resultMap = ctx.getDataMap();
        String ecOrPc = (String) resultMap.get("isEc");
        String opinion = (String) resultMap.get("opinion");
        String opType = (String) resultMap.get("stageoptype");

        //步骤2 更新状态, 生成任务
        List<DynamicObject> taskList = new ArrayList<>(checkedList.size());
        List<DynamicObject> mcList = new ArrayList<>(checkedList.size());
        for (DynamicObject dyn : checkedList) {
            long memberId = dyn.getLong("id");
            // A fresh global id becomes both the new task's primary key and the record's flowtask
            // reference.
            long taskId = GlobalIdUtil.genGlobalLongId();
            MergeData mergeData = mcDataMap.get(memberId);
            DynamicObject mcData;
            if ("EC".equals(ecOrPc)) {
                mcData = mergeData.getEcData();
            } else {
                mcData = mergeData.getPcData();
            }
            // The previous task and step are read before the reference is overwritten, then stored
            // as lasttask and laststep, which links each task to the one before it.
            long lastTaskId = mcData.getLong("flowtask.id");
            long lastStepId = mcData.getLong("flowtask.flowstep.id");

            // Changes the merge record held in mcDataMap in place and sets flowstatus to the
            // operation code.
            mcData.set("flowtask", taskId);
            mcData.set("flowstatus", opType);
            mcList.add(mcData);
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
            // Stores the request trace id so the task can be matched to the request that created
            // it.
            task.set("traceid", RequestContext.get().getTraceId());
            taskList.add(task);
        }

        //数据库事务
        try (TXHandle tx = TX.required()) {
            try {
                OperateOption op = OperateOption.create();
                // Passes "updateModifyDate" as "false" in the save options so this status change
                // does not touch the records' modify date.
                op.setVariableValue("updateModifyDate", "false");
                SaveServiceHelper.update(mcList.toArray(new DynamicObject[]{}), op);
                SaveServiceHelper.save(taskList.toArray(new DynamicObject[]{}));
                // Logs the operation name, the success label, and processed/total counts, where
                // total is all of sortOrg, not just the organizations that passed.
                logger.debug(StageOpTypeEnum.getEnumByCode(opType).getText() + ResultStatusEnum.SUCCESS.getName() + mcList.size() + "/" + sortOrg.size());
            } catch (Exception ex) {
                // Any failure marks the transaction for rollback and returns the exception text as
                // an error instead of throwing.
                tx.markRollback();
                result.addError(ex.toString());
            }
        }
        return result;
    }
}
