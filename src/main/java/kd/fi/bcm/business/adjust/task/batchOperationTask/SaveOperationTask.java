/*
 * Saves a batch of consolidation adjustment entries. The validators check each entry's status, its
 * name and number, its entity count when base access is on, and whether its number repeats in the
 * batch or in stored records. dispose then runs a fixed chain: rebuild linked entries, regenerate
 * rate and currency difference rows, re-validate to choose which entries get the target status,
 * reset status and operator fields, and save the heads. Each step feeds the next through the
 * shared bean map and the returned id sets. paramsList buffers group-sequence updates between
 * doResetGmSeq calls and is flushed by a final call with null.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustBalanceCheckService;
import kd.fi.bcm.business.adjust.convert.AdjustRateDiffCreateService;
import kd.fi.bcm.business.adjust.newlink.LinkServiceHelper;
import kd.fi.bcm.business.adjust.newlink.LinkageFunction;
import kd.fi.bcm.business.adjust.newlink.model.LinkageDataCollector2;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicRowValidator.AbstractDynamicRowValidator;
import kd.fi.bcm.business.adjust.validator.DynamicRowValidator.AdjustCheckArchiveStatusRowValidator;
import kd.fi.bcm.business.adjust.validator.DynamicRowValidator.AdjustCheckDataNotNullDynaModelValidator;
import kd.fi.bcm.business.adjust.validator.DynamicRowValidator.AdjustCheckDimMemDynaModelValidator;
import kd.fi.bcm.business.adjust.validator.DynamicRowValidator.AdjustCheckPermDynaModelValidator;
import kd.fi.bcm.business.adjust.validator.DynamicRowValidator.AdjustCheckRelativeRowValidator;
import kd.fi.bcm.business.adjust.validator.DynamicRowValidator.AdjustSceneVersionRowValidator;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.convert.exception.CvtExchangeException;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.adjust.AdjustDataBean;
import kd.fi.bcm.common.adjust.AdjustQueryParam;
import kd.fi.bcm.common.adjust.util.DynRowUtil;
import kd.fi.bcm.common.dynamicObjectModel.AdjustLoadTypeEnum;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.dynamicObjectModel.LoadDynamicModel;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 批量保存操作任务
 */
@SuppressWarnings("unchecked")
public class SaveOperationTask extends AbstractBatchNewOperationTask {

    /**
     * dealOperData keeps these source types on a successful save; any other source type is
     * overwritten with MANUAL. The set is wrapped as unmodifiable, so callers cannot change it.
     */
    public static final Set<Integer> NOCHANGESOURCETYPESET = Collections.unmodifiableSet(new HashSet<Integer>(5) {{
        add(ElimRptAdjSourceTypeEnum.CONTINUE.getValue());
        add(ElimRptAdjSourceTypeEnum.LINK.getValue());
        add(ElimRptAdjSourceTypeEnum.SHARE.getValue());
        add(ElimRptAdjSourceTypeEnum.CHARGE.getValue());
        add(ElimRptAdjSourceTypeEnum.IMPORT.getValue());
        add(ElimRptAdjSourceTypeEnum.COPY.getValue());
    }});

    /**
     * Buffer of parameter rows for the batch SQL in doResetGmSeq, shared by all entries of one
     * dispose run. It is flushed when it exceeds 2000 rows and again by doResetGmSeq(null) at the
     * end of dealAdjustField.
     */
    private final List<Object[]> paramsList = new ArrayList(1000);

    @Override
    void onPrepareQueryParam(AdjustQueryParam queryParam) {
        // The superclass runs first, so the two load types set below override whatever it chose.
        super.onPrepareQueryParam(queryParam);
        queryParam.setAdjustLoadType(AdjustLoadTypeEnum.LoadNoFields);
        queryParam.setEntryLoadType(AdjustLoadTypeEnum.DataSetRow);
    }

    @Override
    void onAddValidators(AdjustValidatorExecute e) {
        // The superclass validators are registered before the save-specific ones added below.
        super.onAddValidators(e);

        // 场景版本检查
        e.addValidator(new AdjustSceneVersionRowValidator());
        // 归档状态检查
        e.addValidator(new AdjustCheckArchiveStatusRowValidator());
        // 合并范围和关联单位关系检查
        e.addValidator(new AdjustCheckRelativeRowValidator());
        //数据非空检查
        e.addValidator(new AdjustCheckDataNotNullDynaModelValidator());
        //多公司、科目权限检查
        e.addValidator(new AdjustCheckPermDynaModelValidator());
        // 维度成员权限及是否可录入检查,校验非空维度，父成员，父成员合并校验
        e.addValidator(new AdjustCheckDimMemDynaModelValidator().setCheckAccountDimVal(false));
        // Save-specific rules: allowed status, one entity when base access is on, non-empty name
        // and number, and number uniqueness. beforeValidate prepares the lookup map once, then
        // validateSingle reads it per entry.
        e.addValidator(new AbstractDynamicRowValidator() {

            // Maps an entry number to true while it is still unused, or to false when a stored
            // record outside the batch already has it. A key that was already removed means a
            // second entry in the batch carries the same number.
            private Map<String, Boolean> nonRepeatNums;

            // Statuses from which a save is allowed. They are filled in beforeValidate, and the
            // error message prints this list.
            private final List<RptAdjustStatusEnum> advancedStatus = new ArrayList<>();

            @Override
            protected void beforeValidate() {
                advancedStatus.add(RptAdjustStatusEnum.SAVE);
                advancedStatus.add(RptAdjustStatusEnum.TEMPSAVE);
                advancedStatus.add(RptAdjustStatusEnum.BACK);

                // Duplicate numbers within the batch collapse to one key through the merge
                // function, so duplicates are caught later by remove() returning null.
                nonRepeatNums = getAdjustBeans().values().stream().map(e -> e.getHead().getString("number")).collect(
                        Collectors.toMap(k -> k, v -> true, (a, b) -> a));

                // The stored-record lookup is limited to the same model, scenario, year and period
                // as the batch.
                QFilter qf = new QFilter("model", "=", _ctx().getModelId());
                qf.and("scenario", "=", _ctx().getScenarioId()).and("year", "=", _ctx().getFyId())
                        .and("period", "=", _ctx().getPeriodId());
                // 排除本次处理的分录自身
                qf.and("id", "not in", getAdjustBeans().keySet());
                // Only numbers used in this batch are queried, so the result holds just the
                // conflicting ones.
                qf.and("number", "in", nonRepeatNums.keySet());
                DynamicObjectCollection nonNumsQuerys = QueryServiceHelper.query("bcm_rptadjust", "number",qf.toArray());
                List<String> collect = nonNumsQuerys.stream().map(e -> e.getString("number")).collect(Collectors.toList());
                if (!collect.isEmpty()) {
                    collect.forEach(e->{
                        // A number found in storage is flipped to false, which validateSingle
                        // reports as a stored duplicate.
                        nonRepeatNums.put(e, false);
                    });
                }
            }

            @Override
            protected void validateSingle(IDynamicObjectModel adjustHead, List<IDynamicObjectModel> adjustDataList) {
                RptAdjustStatusEnum currentStatus = RptAdjustStatusEnum
                        .getStatusEnumBy(adjustHead.getString("status"));

                // A status outside SAVE, TEMPSAVE and BACK stops the remaining checks for this
                // entry.
                if (!advancedStatus.contains(currentStatus)) {
                    addErrorMessage(adjustHead,
                            String.format(ResManager.loadKDString("只有%1$s状态的分录支持%2$s操作。",
                                    "AdjustFlowOperation_2", "fi-bcm-business", new Object[0]), advancedStatus,
                                    _ctx().getOperTypeEnum().getName()
                            ));
                    return;
                }
                // When base access is on, the rows may reference at most one valid entity.
                // Example: entity ids 10, 10, 20 give two distinct ids, so the entry is rejected.
                // A null row list skips this check.
                if (adjustDataList != null && adjustHead.getBoolean("isbaseaccessible") &&
                        adjustDataList.stream().map(p -> p
                                .getLong("entity.id")).filter(LongUtil::isvalidLong).distinct().count() > 1) {
                    addErrorMessage(adjustHead, ResManager.loadKDString("开启了是否允许录入下级节点按钮，请在编辑界面操作流程。",
                            "AdjustCheckBaseAccessibleValidator_1", "fi-bcm-business", new Object[0]));
                    return;
                }

                // The name is checked before the number because the empty-number message appends
                // the name.
                if (StringUtils.isEmpty(adjustHead.getString("name"))) {
                    addErrorMessage(adjustHead, ResManager.loadKDString("名称为空。", "AdjustBaseInfoCheckValidator_2",
                            "fi-bcm-business", new Object[0]));
                    return;
                }

                String number = adjustHead.getString("number");

                if (StringUtils.isEmpty(number)) {
                    addErrorMessage(adjustHead, String.format(ResManager.loadKDString("%s编码为空。", "AdjustBaseInfoCheckValidator_3",
                            "fi-bcm-business", new Object[0]), adjustHead.getString("name").concat(":")));
                    return;
                }

                // remove() consumes the number. The first entry with number A gets true, and a
                // second entry with A gets null.
                Boolean isNonRepeatNum = nonRepeatNums.remove(number);

                //编码重复提示
                if (isNonRepeatNum == null) {
                    addErrorMessage(adjustHead, String.format(ResManager
                                    .loadKDString("分录编码%s在待处理列表中存在重复的记录", "AdjustBaseInfoCheckValidator_4",
                                            "fi-bcm-business", new Object[0]),
                            adjustHead.getString("number")));
                    return;
                }
                // false was set in beforeValidate for numbers that already exist in storage.
                if (!isNonRepeatNum) {
                    addErrorMessage(adjustHead,
                            String.format(ResManager.loadKDString("分录编码%s在库中已存在重复的记录",
                                    "AdjustBaseInfoCheckValidator_5", "fi-bcm-business", new Object[0]),
                                    adjustHead.getString("number")));
                    return;
                }

            }
        });
    }

    @Override
    void dispose(Map<Long, AdjustDataBean<IDynamicObjectModel>> adjustBeans) {
        // 参数检查
        if (_ctx().getDataSaveParam() == null) {
            // Every later step reads flags from dataSaveParam, so it must be present before
            // anything runs.
            throw new KDBizException("param dataSaveParam can't be null.");
        }
        // 重建联动分录
        Set<Long> buildLinkFailIds = rebuildLinkAdjust(adjustBeans);
        // 汇率折算差
        Pair<Boolean, Set<Long>> createRateRiffRes = createRateRiff(adjustBeans);
        //保存后提交前校验
        Set<Long> validateCommitPassIds = validateCommitPass(adjustBeans, buildLinkFailIds, createRateRiffRes);
        // 处理分录内部字段
        dealAdjustField(adjustBeans, validateCommitPassIds);
        // 保存分录
        saveAdjustHeads(adjustBeans);
    }

    /**
     * Collects the underlying DynamicObject of each head and saves them all in one transaction.
     * Continue history and check-template state are then updated for the saved ids through the
     * thread pool service, outside that transaction.
     */
    public void saveAdjustHeads(Map<Long, AdjustDataBean<IDynamicObjectModel>> adjustBeans) {
        List<DynamicObject> adjustHeaderList = adjustBeans.values().stream().map(AdjustDataBean::getHead)
                .map(p -> (DynamicObject) p.getData()).collect(Collectors.toList());
        if (!adjustHeaderList.isEmpty()) {
            // save data
            PlatUtil.executeWithTX(tx -> {
                SaveServiceHelper.save(adjustHeaderList.toArray(new DynamicObject[0]));
            });
            // save continue history and update check template state
            ThreadPoolService.runInThread(() -> {
                AdjustmentServiceHelper.saveContinueHistory(adjustHeaderList);
                AdjustmentServiceHelper.updateCheckTmplState(_ctx().getModelId(), _ctx().getScenarioId(),
                        _ctx().getFyId(), _ctx().getPeriodId(),
                        adjustHeaderList.stream().map(e -> e.getLong("id")).collect(Collectors.toList()), true);
            });
        }
    }

    /**
     *  重建联动分录
     */
    public Set<Long> rebuildLinkAdjust(Map<Long, AdjustDataBean<IDynamicObjectModel>> adjustBeans) {
        Set<Long> failAdjustIds = new HashSet<>(16);
        // Model parameter CM017 is passed into the decision on whether an entry needs its linked
        // entry rebuilt.
        boolean isCM017 = ConfigServiceHelper.getBoolParam(_ctx().getModelId(), "CM017");
        // Working on a copy lets removeIf split the entries into two groups without touching the
        // caller's map until the end.
        Map<Long, AdjustDataBean<IDynamicObjectModel>> srcBeans = new HashMap<>(adjustBeans);

        Map<Long, AdjustDataBean<IDynamicObjectModel>> noCreateBeans = new HashMap<>(16);
        // Entries that need no rebuild move to noCreateBeans. Only the rest stay in srcBeans and
        // are passed to createLink.
        srcBeans.entrySet().removeIf(
                p -> {
                    if (!LinkServiceHelper.isNeedCreateLink(p.getValue().getHead(),
                            _ctx().getDataSaveParam().isRebuildLinkMap(), isCM017)) {
                        noCreateBeans.put(p.getKey(), p.getValue());
                        return true;
                    }
                    return false;
                });
        if (!srcBeans.isEmpty()) {
            // 重建联动分录
            LinkageDataCollector2 linkageDataCollector = LinkageFunction
                    .create(_ctx().getModelId(), _ctx().getScenarioId(), _ctx().getFyId(), _ctx().getPeriodId())
                    .createLink(srcBeans,
                            EntrySourceEnum.MANUALLINKAGECREATE, true);
            // 重建失败纪录
            srcBeans.forEach((k, v) -> {
                        // A failed rebuild is logged as a warning, not an error. The returned id
                        // set makes validateCommitPass withhold the new status from that entry.
                        if (!linkageDataCollector.createLinkageIsOk(k)) {
                            failAdjustIds.add(k);
                            getRecordLog().addWarningMsg(k,
                                    ResManager.loadKDString("生成的联动分录有维度成员不完整，请在联动分录界面维护再重新保存或提交。",
                                            "AdjustSaveOperation_27", "fi-bcm-business", new Object[0]));
                        }
                    }
            );
        }

        // The caller's map is refilled from both groups. Whatever srcBeans holds after createLink
        // therefore becomes the batch seen by the later steps.
        adjustBeans.clear();
        adjustBeans.putAll(noCreateBeans);
        adjustBeans.putAll(srcBeans);
        return failAdjustIds;
    }


    /**
     * 自动创建汇率折算差
     */
    public Pair<Boolean, Set<Long>> createRateRiff(Map<Long, AdjustDataBean<IDynamicObjectModel>> adjustBeans) {

        // Collects the ids whose difference rows could not be generated. This set becomes the
        // second value of the returned pair.
        Set<Long> failAllIds = new HashSet<>(16);

        // With auto-create off, the method returns (FALSE, empty set) and leaves the entries
        // untouched.
        if (_ctx().getDataSaveParam().isAutoCreateRiff()) {
            // The row-type codes are kept as strings because rows are matched through
            // getString("entryrowtype").
            List<String> rateDiffType = Arrays.asList(new String[] { AdjustEntryRowTypeEnum.CURR_DIFF.getValue() + "",
                    AdjustEntryRowTypeEnum.RATE_DIFF.getValue() + "" });
            try {
                List<DynamicObject> needSaveRateDiff = new ArrayList<>(16);
                AdjustRateDiffCreateService rateDiff = new AdjustRateDiffCreateService(_ctx().getModelId(),
                        _ctx().getScenarioId(), _ctx().getFyId(), _ctx().getPeriodId());
                rateDiff.setFromDataBase(false);
                // 依次创建汇率折算差
                adjustBeans.forEach((pkId, adjustBean) -> {

                    List<IDynamicObjectModel> entries = adjustBean.getEntries();

                    if (CollectionUtils.isNotEmpty(entries)) {
                        try {
                            // Existing difference rows are dropped from the in-memory entries
                            // first, so generation starts from the ordinary rows only.
                            entries.removeIf(e -> rateDiffType.contains(e.getString("entryrowtype")));
                            List<DynamicObject> riffs = rateDiff
                                    .createRateDiffSingleElim(
                                            DynRowUtil.convertDynamicObjects("bcm_rptadjustdata", entries),
                                            adjustBean.getHead().getBoolean("multiplecurrency"),
                                            ((LoadDynamicModel) adjustBean.getHead()).getData()
                                    );
                            // The removal is repeated after generation, so only the freshly
                            // generated difference rows are added back.
                            entries.removeIf(e -> rateDiffType.contains(e.getString("entryrowtype")));
                            entries.addAll(
                                    riffs.stream().filter(e -> rateDiffType.contains(e.getString("entryrowtype")))
                                            .map(LoadDynamicModel::new).collect(Collectors.toList())
                            );
                            // The generated difference rows are also gathered here for the
                            // database save that follows the loop.
                            needSaveRateDiff
                                    .addAll(
                                            riffs.stream().filter(e -> rateDiffType.contains(e.getString("entryrowtype")))
                                                    .collect(Collectors.toList())
                                    );

                        } catch (CvtExchangeException e) {
                            // The message is cut after the class name plus one character. If the
                            // class name has N characters, the text keeps what follows position
                            // N+1.
                            failAllIds.add(pkId);
                            getRecordLog().addErrorMsg(pkId, e.toString()
                                    .substring(CvtExchangeException.class.getName().length() + 1));
                        } catch (Exception e) {
                            // Any other failure also marks the entry as failed and logs the
                            // wrapped cause. The loop then goes on to the next entry.
                            failAllIds.add(pkId);
                            getRecordLog().addErrorMsg(pkId, String
                                    .format(ResManager.loadKDString("生成汇率折算差失败，失败原因：%s", "AdjustSaveOperation_23",
                                            "fi-bcm-business", new Object[0]), ThrowableHelper.toString(e)));
                        }
                    }
                });

                // 删除原有汇率折算差数据并保存新生成的数据
                PlatUtil.executeWithTX(txHandle -> {
                    // The delete and the save run in one transaction, so the stored difference
                    // rows of the batch's entries are replaced together.
                    DeleteServiceHelper.delete("bcm_rptadjustdata",
                            new QFilter[] { new QFilter("adjust", "in", adjustBeans.keySet()),
                                    new QFilter("entryrowtype", "in", rateDiffType) }
                    );
                    // Rows are grouped by whether their merge field holds a DynamicObject, and
                    // each group is saved in its own call.
                    Map<Boolean, List<DynamicObject>> rateDiffGroup = needSaveRateDiff.stream()
                            .collect(Collectors.groupingBy(srcEntry -> srcEntry.get("merge") instanceof DynamicObject));
                    rateDiffGroup.values().forEach(datas -> {
                        if (!datas.isEmpty()) {
                            SaveServiceHelper.save(datas.toArray(new DynamicObject[0]));
                        }
                    });
                });

            } catch (KDBizException e) {
                // A KDBizException from the service setup or the transaction becomes a warning.
                // Returning TRUE tells validateCommitPass to give no entry the target status.
                getRecordLog()
                        .addWarningMsg(
                                ResManager.loadKDString("变动类型维度缺少开启用于生成汇率折算差的成员。",
                                        "AdjustSaveOperation_26", "fi-bcm-business", new Object[0])
                        );
                return Pair.onePair(Boolean.TRUE, failAllIds);
            }
        }

        return Pair.onePair(Boolean.FALSE, failAllIds);
    }

    /**
     * 将保存后直接提交的分录进行校验
     */
    public Set<Long> validateCommitPass(Map<Long, AdjustDataBean<IDynamicObjectModel>> adjustBeans,
                                 Set<Long> buildLinkFailIds, Pair<Boolean, Set<Long>> createRateRiffRes) {
        Set<Long> result = new HashSet<>(16);
        // When rate-difference creation aborted, an empty set is returned, so dealAdjustField
        // grants no entry the target status.
        if (createRateRiffRes.p1) {
            return result;
        } else {
            // Every id starts as passing and is removed below when any earlier step or the
            // re-validation failed it.
            result.addAll(adjustBeans.keySet());
        }

        AdjustValidatorExecute<Map<Long, AdjustDataBean<IDynamicObjectModel>>> auditExecute = new AdjustValidatorExecute<>(
                _ctx());
        auditExecute.addValidator(new AdjustCheckDataNotNullDynaModelValidator());
        auditExecute.addValidator(new AdjustCheckPermDynaModelValidator());
        auditExecute.addValidator(new AdjustCheckDimMemDynaModelValidator().setCheckAccountDimVal(false));

        // The validators run again because the beans may now hold rebuilt links and regenerated
        // difference rows.
        OperationResult validateResult = auditExecute.excute(adjustBeans);

        // 过滤相关会自动提交的分录
        adjustBeans.forEach((pkId, adjustBean) -> {
            // An entry fails if its link rebuild failed, its difference rows failed, or the
            // re-validation did not list it as a success.
            if (buildLinkFailIds.contains(pkId) || createRateRiffRes.p2.contains(pkId) ||
                    !validateResult.getSuccessPkIds().contains(pkId)) {
                result.remove(pkId);
                // 同时移除其联动来源分录
                if (!LinkServiceHelper.isLinkHead(adjustBean.getHead())) {
                    // For a head that is not a link head, the id in its linkagelinksource is also
                    // removed from the passing set.
                    result.remove(adjustBean.getHead().getLong("linkagelinksource"));
                }
            }

        });

        if (validateResult != null) {
            // Validation errors are passed to the log as warnings and are not raised as failures.
            validateResult.getAllErrorInfo().forEach(e -> getRecordLog().addWarningMsg(e.getMessage()));
        }
        return result;
    }


    /**
     * 处理需要重置生成的系统字段
     */
    public void dealAdjustField(Map<Long, AdjustDataBean<IDynamicObjectModel>> adjustBeans,
                                 Set<Long> validateCommitPassIds) {
        // Auto-submit makes COMMIT the target status; otherwise the target is SAVE.
        String tarStatus = _ctx().getDataSaveParam().isAutoSubmit() ? RptAdjustStatusEnum.COMMIT.status()
                : RptAdjustStatusEnum.SAVE.status();
        for (AdjustDataBean<IDynamicObjectModel> adjustBean : adjustBeans.values()) {
            IDynamicObjectModel head = adjustBean.getHead();
            boolean isBalance = true;
            boolean isSuccess = validateCommitPassIds.contains(head.getLong("id"));
            if (LinkServiceHelper.isLinkHead(head)) {
                // This link head is skipped because the entry named in its linkagelinksource is in
                // the batch, and that entry's pass sets the link head's status through the second
                // dealOperData call.
                if (adjustBeans.containsKey(head.getLong("linkagelinksource"))) {
                    // 联动来源分录在本批次中时随其一同处理
                    continue;
                }
            } else {
                List<DynamicObject> entries = DynRowUtil.convertDynamicObjects("bcm_rptadjustdata", adjustBean.getEntries());
                // Only heads that are not link heads get the balance check. Link heads keep
                // isBalance true.
                isBalance = getBalanceCheckService().isBalance((DynamicObject) adjustBean.getHead().getData(), entries);
                if (isBalance) {
                    // 组顺序重置
                    doResetGmSeq(entries);
                }
                else{
                    // An unbalanced entry is reported and falls back to TEMPSAVE through the
                    // status choice below.
                    addErrorOper(adjustBean.getHead().getLong("id"),
                            String.format(ResManager.loadKDString("分录“%s”分组失败或者借贷不平衡，已自动转为暂存，请检查。","SaveOperationTask_01",
                                    "fi-bcm-business", new Object[0]), adjustBean.getHead().getString("number"))
                    );
                }
            }
            // Only ids returned by getPkIds are counted as successes, and only when the entry
            // passed both re-validation and the balance check.
            if (isSuccess && isBalance && getPkIds().contains(head.getLong("id"))) {
                addSuccessCount();
            }
            dealOperData(adjustBean, isBalance ? tarStatus : RptAdjustStatusEnum.TEMPSAVE.status(),
                    isSuccess);
            // The bean named by this head's linkagelinksource, if it is in the batch, gets the
            // same status and success flag. If it is absent, get returns null and dealOperData
            // does nothing.
            dealOperData(adjustBeans.get(head.getLong("linkagelinksource")),
                    isBalance ? tarStatus : RptAdjustStatusEnum.TEMPSAVE.status(), isSuccess);

        }
        //提交剩余的批量更新
        doResetGmSeq(null);
    }

    /**
     * 进行组顺序重置
     */
    void doResetGmSeq(List<DynamicObject> entries) {
        // With reset disabled, nothing is buffered or flushed.
        if (_ctx().getDataSaveParam().isResetGmSeq()) {
            // Besides the group and sequence fields, the update recomputes both sum columns as
            // debit minus credit.
            String sql = "update t_bcm_rptadjustdata set fgroupnum = ?,fdseq = ?,fshowseq = ?,fcvtbeforesummoney = fcvtbeforedebit - fcvtbeforecredit,fsummoney = fdebit - fcredit where fid = ?";
            if (entries == null) {
                if (CollectionUtils.isNotEmpty(paramsList)) {
                    DB.executeBatch(BCMConstant.DBROUTE, sql, paramsList);
                    paramsList.clear();
                }
            } else {
                // Sequences are reset on the entries first, so the values read below are the new
                // ones.
                AdjustConvertUtil.resetSeq(entries);
                for (DynamicObject entry : entries) {
                    paramsList.add(new Object[] { entry.getString("groupnum"), entry.getString("dseq"),
                            entry.getInt("showseq"), entry.getLong("id") });
                    // A flush happens once the buffer passes 2000 rows, so one batch holds at most
                    // 2001 rows.
                    if (paramsList.size() > 2000) {
                        DB.executeBatch(BCMConstant.DBROUTE, sql, paramsList);
                        paramsList.clear();
                    }
                }
            }
        }
    }

    /**
     * 处理分录状态及操作人信息
     */
    void dealOperData(AdjustDataBean<IDynamicObjectModel> adjustBean, String status, boolean isSuccess) {
        // A null bean is allowed because the caller passes the linked partner, which may be absent
        // from the batch.
        if (adjustBean == null) {
            return;
        }
        // The workflow fields are cleared on every call, even when the status is left unchanged.
        adjustBean.getHead().set("submitter", null);
        adjustBean.getHead().set("submittime", null);
        adjustBean.getHead().set("cancelsubmitter", null);
        adjustBean.getHead().set("cancelsubmittime", null);
        adjustBean.getHead().set("ratifier", null);
        adjustBean.getHead().set("ratifytime", null);
        adjustBean.getHead().set("cancelratifier", null);
        adjustBean.getHead().set("cancelratifytime", null);
        adjustBean.getHead().set("reviewer", null);
        adjustBean.getHead().set("reviewtime", null);
        adjustBean.getHead().set("callbacker", null);
        adjustBean.getHead().set("callbacktime", null);
        adjustBean.getHead().set("modifier", _ctx().getUser());
        adjustBean.getHead().set("modifytime", TimeServiceHelper.now());
        // spreadjson and data are cleared for multi-currency entries, or for all entries when the
        // model parameter isNoKeepAdjustSpreadJson is on.
        if (adjustBean.getHead().getBoolean("multiplecurrency")
                || ConfigServiceHelper.getBoolParam(_ctx().getModelId(), "isNoKeepAdjustSpreadJson")) {
            adjustBean.getHead().set("spreadjson", null);
            adjustBean.getHead().set("data", null);
        }
        // Status and source type change only for entries that passed. Others keep their stored
        // status.
        if (isSuccess) {
            adjustBean.getHead().set("status", status);
            if (!NOCHANGESOURCETYPESET.contains(adjustBean.getHead().getInt("sourcetype"))) {
                adjustBean.getHead().set("sourcetype", ElimRptAdjSourceTypeEnum.MANUAL.getValue());
            }
            // The submitter and submit time are stamped only when the new status is COMMIT.
            if (RptAdjustStatusEnum.COMMIT.status().equals(status)) {
                adjustBean.getHead().set("submitter", _ctx().getUser());
                adjustBean.getHead().set("submittime", TimeServiceHelper.now());
            }
        }
    }

    /**
     * Built lazily on first use and reused for every entry in this task instance.
     */
    private AdjustBalanceCheckService balanceCheckService;

    /**
     * 平衡检查
     */
    public AdjustBalanceCheckService getBalanceCheckService() {
        // Created on first use with the current model id.
        if (balanceCheckService == null) {
            balanceCheckService = new AdjustBalanceCheckService(_ctx().getModelId());
        }
        return balanceCheckService;
    }


}
