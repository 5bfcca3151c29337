/*
 * Deletes adjustment (elimination) headers and their entry rows for one model, scenario, year and
 * period. The base operation's pipeline calls these hooks in order: query preparation, validators,
 * trace-key building, then per-header handling that records linked ids. `afterExcute` then works
 * on those recorded ids. It removes shared and linkage entries, resets check state, and repairs
 * share-partner text on surviving headers. It then deletes the data, publishes the dimension trace
 * log and clears permissions and attachments in the background. `setAutoElim` must be called
 * before execution, because it changes which fields are loaded, whether validators run and which
 * cleanup path is taken.
 */
package kd.fi.bcm.business.adjust.operation;

import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.attachment.AdjustAttachmentHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustClearServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustOperQueryParam;
import kd.fi.bcm.business.adjust.trace.impl.AdjustDimOperationTraceLogImpl;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckArchiveStatusValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.sdk.annotation.SdkDeprecated;

public class AdjustClearOperation extends AbstractAdjustOperation implements IAdjustOperationLogService {

    /**
     * Scenario, year and period are fixed at construction. They are passed to every helper that
     * deletes linked entries or resets check state, and they are copied into the record parameters
     * and the trace log.
     */
    private final Long scene;
    private final Long year;
    private final Long period;

    // 是否是抵消表生成的自动分录
    private boolean isAutoElim = false;
    // 分录id-联动来源分录id
    private final Map<Long, Long> linksourceMap = new HashMap<>();
    // 分录id-共享抵消分录id
    private final HashMultimap<Long, Long> share2Map = HashMultimap.create();

    /**
     * Created lazily by `getTraceLog`; `packKey` reaches it from pool threads, so creation has to
     * stay synchronized.
     */
    private AdjustDimOperationTraceLogImpl traceLog;

    // 日志{adjustid:{dataid:dimstrings}}
    private Map<Long, Map<Long, String>> adjustDataTraceInfo;

    /**
     * @param filter 设置的过滤器
     */
    public AdjustClearOperation(Long modelId, Long scene, Long year, Long period, QFBuilder filter) {
        // Resolves the filter to `bcm_rptadjust` primary keys once, with no row limit. Each key is
        // converted to `Long`, and the list goes to the id-based constructor, so headers created
        // after this point are not included.
        this(modelId, scene, year, period,
                QueryServiceHelper
                        .queryPrimaryKeys("bcm_rptadjust", filter.toArray(), null, -1).stream()
                        .map(LongUtil::toLong).collect(Collectors.toList()));
    }

    @SdkDeprecated
    public AdjustClearOperation(Long modelId, Long scene, Long year, Long period, List<Long> pkids) {
        // The mutex is switched on so that two clear operations on the same headers cannot run at
        // the same time.
        super(modelId, pkids);
        this.scene = scene;
        this.year = year;
        this.period = period;
        setOpenMutex(true);
    }

    /**
     * No pre-execution work; all cleanup happens in `afterExcute`, once the success ids are known.
     */
    @Override
    protected void beforeExcute() {
    }

    @Override
    protected void onPrepareQueryParam(AdjustOperQueryParam queryParam) {
        super.onPrepareQueryParam(queryParam);
        // Auto-elimination runs must load the linkage source, the share entries, the status and
        // the entry source, since `dealAdjustDatas` reads them. They also need each entry's
        // currency flag, amount, org, group number, sequence and every dimension's mapped number.
        // `packKey` and the trace tags read those entry fields.
        if (isAutoElim) {
            queryParam.setLoadType(1);
            queryParam.addAdjustField("linkagelinksource");
            queryParam.addAdjustField("shareentry.shareadjust");
            queryParam.addAdjustField("status");
            queryParam.addAdjustField("entrysource");

            queryParam.addEntryField("isdefaultcurrency");
            queryParam.addEntryField("summoney");
            queryParam.addEntryField("olaporg");
            queryParam.addEntryField("groupnum");
            queryParam.addEntryField("dseq");
            actx.getSctx().getDimensions().forEach(dim -> {
                queryParam.addEntryField(dim.getFieldmapped() + ".number");
            });

        }
    }

    @Override
    protected void onAddValidators(AdjustValidatorExecute e) {

        if (isAutoElim) {
            return;
        }

        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {

            @Override
            protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {

                // Only headers in save, temporary save or returned status can be deleted. Any
                // other status adds an error naming that status, and the header is left out of
                // processing.
                String status = adjust.getString("status");
                // 保存、暂存、打回 支持删除操作
                if (!RptAdjustStatusEnum.SAVE.status().equals(status) &&
                        !RptAdjustStatusEnum.TEMPSAVE.status().equals(status) &&
                        !RptAdjustStatusEnum.BACK.status().equals(status)) {
                    addErrorMessage(adjust, String.format(ResManager.loadKDString("“%1$s”状态的分录不支持%2$s操作。", "AdjustClearOperation_1", "fi-bcm-business", new Object[0]),
                            RptAdjustStatusEnum.getStatusEnumBy(status).text(), AdjustOperTypeEnum.DELETEOPERATION.getName()));
                }
            }

            @Override
            protected String getValidatorKey() {
                return "AdjustClearOperation";
            }
        });

        e.addValidator(new AdjustSceneVersionValidator());
        e.addValidator(new AdjustCheckPermValidator());
        e.addValidator(new AdjustCheckArchiveStatusValidator());

    }

    @Override
    protected void beforeValidatorData(List<DynamicObject> adjustDys, Map<Long, List<DynamicObject>> adjustDatas) {
        // Prepares one dimension-key map per header id, so trace tags can be written later without
        // recomputing keys. Each header's rows are handled by a separate task on the pool, and the
        // call waits for all of them. The maps are concurrent because pool threads fill them while
        // this thread owns the outer map.
        super.beforeValidatorData(adjustDys, adjustDatas);
        this.adjustDataTraceInfo = new ConcurrentHashMap<>(adjustDys.size());
        List<Callable<String>> tasks = new ArrayList<>();
        adjustDatas.forEach((adjustId, datas) -> {
            Map<Long, String> detailLogMap = new ConcurrentHashMap<>(datas.size());
            adjustDataTraceInfo.put(adjustId, detailLogMap);
            tasks.add((Callable<String>) () -> {
                datas.forEach(
                        (d) -> {
                            detailLogMap.put(d.getLong("id"), packKey(d));
                        }
                );
                return "";
            });
        });
        // With no entry rows, no tasks are submitted and the outer map stays empty.
        // `dealAdjustDatas` then writes no tags.
        if (!tasks.isEmpty()) {
            ThreadPoolService.runInWaiting4Thread(tasks.toArray(new Callable[0]));
        }
    }

    @Override
    protected void dealAdjustDatas(DynamicObject adjust, List<DynamicObject> adjustDatas) {
        // Runs once per header that passed validation. It only records ids; nothing is deleted
        // until `afterExcute`.
        long adjId = adjust.getLong("id");
        // 记录共享抵消分录和联动来源分录, 执行后一并删除
        String entrysource = adjust.getString("entrysource");
        // Source and source-linkage headers own shared elimination headers. Each non-null share
        // target id is collected under the owning header, and `afterExcute` deletes them as a
        // batch.
        if (ElimHeaderSourceEnum.SOURCE.getValue().equals(entrysource) ||
                ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue().equals(entrysource)) {
            for ( DynamicObject shareentry : adjust.getDynamicObjectCollection("shareentry")) {
                DynamicObject shareAdjust = shareentry.getDynamicObject("shareadjust");
                if (shareAdjust != null) {
                    share2Map.put(adjId, shareAdjust.getLong("id"));
                }
            }
        }
        // Source and share headers remember their linkage source id. `mergeLinkSourceResult` later
        // skips an id of 0.
        if (ElimHeaderSourceEnum.SOURCE.getValue().equals(entrysource) ||
                ElimHeaderSourceEnum.SHARE.getValue().equals(entrysource)) {
            linksourceMap.put(adjId, adjust.getLong("linkagelinksource"));
        }

        // Tags are written only for default-currency rows, so each row appears once, not once per
        // currency. The label combines header number, group number, sequence and the precomputed
        // dimension key. The amount is passed as a supplier, so it is read only when the log needs
        // it.
        if (adjustDataTraceInfo != null) {
            Map<Long, String> traceLogMap = adjustDataTraceInfo.get(adjId);
            if (traceLogMap != null && !traceLogMap.isEmpty()) {
                // 生成日志
                adjustDatas.stream()
                        .filter((p) -> p.getBoolean("isdefaultcurrency"))
                        .forEach(p ->
                                getTraceLog().addTag(String.format(ResManager.loadKDString("分录编码%1$s分组号%2$s序号%3$s：%4$s", "AdjustClearOperation_2", "fi-bcm-business", new Object[0]),
                                        adjust.getString("number"),
                                        p.getString("groupnum"),
                                        p.getString("dseq"),
                                        traceLogMap.getOrDefault(p.getLong("id"), "")), () -> p.getBigDecimal("summoney"))
                        );
            }
        }
        // 删除前做个临时缓存, 等删除后再写日志
        addSuccessOper(adjust.getLong("id"));
    }


    /**
     * Builds a row's dimension key in the trace log's key order. `Entity` uses the org field;
     * every other key uses its mapped field's number, and the values are joined with `|`. For
     * example, keys `Entity` and `Account` on a row with org `o1` and account `a1` give `o1|a1`.
     * The matching fields must have been loaded.
     */
    private String packKey(DynamicObject entry) {
        return getTraceLog().getDimKeys().stream().map(p -> {
            if ("Entity".equalsIgnoreCase(p)) {
                return entry.getString("olaporg");
            } else {
                return entry.getString(actx.getSctx().getDimensionByNumber(p).getFieldmapped() + ".number");
            }
        }).collect(Collectors.joining("|"));
    }

    @Override
    protected void afterExcute() {
        // 清除共享和联动共享抵消分录
        OperationResult ret;
        // 删除分录-共享抵消, 联动共享抵消
        Set<Long> successIds = getOperationResult().getSuccessPkIds().stream().map(LongUtil::toLong).collect(Collectors.toSet());
        // In auto mode, the collected share headers are deleted first. Each failure is turned into
        // an error on its owning header, and the set is then cut back to the remaining successes.
        // Target-side eliminations and check states are synchronised only after that, using the
        // reduced set.
        if (isAutoElim) {
            if (!CollectionUtil.isEmpty(share2Map.keySet())) {
                ret = AdjustClearServiceHelper.batchDeleteAutoAdjust(getOriginalSign() + "_shareResult", getModelId(), scene, year, period, new ArrayList<>(share2Map.values()));
                mergeShareRelativeResult(ret);
                // 重新更新成功数据
                successIds.retainAll(getOperationResult().getSuccessPkIds());
            }
            // 同步删除目标抵消并修改校验状态
            AdjustCheckServiceHelper.doSysToMddSameProcess(this.getModelId(), this.scene, this.year, this.period, successIds, false,this.getRecordLog());
        } else {
            // 手工分录删除后需要重置抵消校验模板状态
            AdjustmentServiceHelper.updateCheckTmplState(this.getModelId(), this.scene, this.year, this.period, new ArrayList<>(successIds), false);
        }
        // 联动共享抵消分录
        if (!CollectionUtil.isEmpty(linksourceMap.keySet())) {
            // Linkage sources are deleted in both modes. Failures again drop the owning header
            // from `successIds` before any data is removed.
            ret = AdjustClearServiceHelper.batchDeleteAutoAdjust(getOriginalSign() + "_linlResult", getModelId(), scene, year, period, new ArrayList<>(linksourceMap.values()));
            mergeLinkSourceResult(ret);
            successIds.retainAll(getOperationResult().getSuccessPkIds());
        }
        // 删除抵消数据(表头和分录)
        DynamicObjectCollection dyns = new DynamicObjectCollection();
        if (!successIds.isEmpty()) {
            // The list view needs number, entity name and process for the operation log. They must
            // be read before the headers are deleted.
            if ("adjustList".equals(getOriginalSign())) {
                QFilter qFilter = new QFilter("id", "in", successIds);
                dyns = QueryServiceHelper.query("bcm_rptadjust", "number,entity.name,process", new QFilter[]{qFilter});
            }
            //更新共享抵消共享表头对方rptadjust
            updateAllShareOrg(successIds);
            // 分录
            DeleteServiceHelper.delete("bcm_rptadjustdata", new QFilter[]{new QFilter("adjust", "in", successIds)});
            // 表头
            DeleteServiceHelper.delete("bcm_rptadjust", new QFilter[]{new QFilter("id", "in", successIds)});
            // Mapping rows are removed on a background thread, and the method does not wait for
            // them.
            ThreadPoolService.runInThread(() -> {
                DeleteServiceHelper.delete("bcm_linkadjust_mapping", new QFilter[]{new QFilter("elim", "in", successIds)});
                DeleteServiceHelper.delete("bcm_linkmapping_new", new QFBuilder("elim", "in", successIds).toArray());
            });
        }
        // Publishes the dimension tags collected in `dealAdjustDatas`, including those for headers
        // that a later step dropped.
        getTraceLog().publish();
        // 写操作日志
        if ("adjustList".equals(getOriginalSign())) {
            writeOperationLog(getOperationResult(), this.getModelId(), dyns, AdjustOperTypeEnum.DELETEOPERATION.getName());
        }
        // Permission-class rows and attachments are cleared in the background. Any throwable is
        // logged with the source label rather than thrown, so a cleanup failure never affects the
        // operation result.
        ThreadPoolService.runInThread(() -> {
            String orginSignStr = (String.format(ResManager.loadKDString("来源为：%s的分录清除操作",
                    "AdjustClearOperation_3", "fi-bcm-business", new Object[0]), getOriginalSign() == null ? "" : getOriginalSign()));
            try {
                PermClassEntityHelper.deleteEntities(new ArrayList<>(successIds), getModelId());
                // 清除附件
                AdjustAttachmentHelper.clearAttachment(successIds);
            } catch (Throwable t) {
                AdjustClearServiceHelper.LOG.error(orginSignStr + "---", t);
            }

        });

    }

    /**
     * 更新表头的共享抵消的共享对方
     */
    private void updateAllShareOrg(Set<Long> successIds) {
        // Joins the ids into a comma list for the raw SQL `in` clauses below; an empty set would
        // give an empty list.
        String succIdStr = String.join(
                ",",
                successIds
                        .stream()
                        .map(Object::toString)
                        .distinct()
                        .toArray(String[]::new));


        // Collects the headers whose share rows point at any deleted header; these are the only
        // headers whose partner text can change.
        Set<Long> relationShareIds = new HashSet<>(successIds.size());
        try (DataSet ds = DB.queryDataSet("updateAllShareOrg", BCMConstant.DBROUTE
                , String.format("select fid from t_bcm_adjustshareentry where fshareadjustid in (%s)", succIdStr));) {
            ds.forEachRemaining(row -> relationShareIds.add(row.getLong("fid")));
        }

        // Removes those share rows, so the next query sees only the partners that are left.
        DB.execute(BCMConstant.DBROUTE, String.format("delete from t_bcm_adjustshareentry where fshareadjustid in (%s)", succIdStr));
        // 查询所有关联抵消分录，其当前对方是否还在
        HashMultimap<Long, String> elim2Allshareorg = HashMultimap.create();

        // Only share rows whose target still has a number are counted. Each counted row adds its
        // partner org name under the owning header.
        try (DataSet ds1 = QueryServiceHelper.queryDataSet("", "bcm_rptadjust"
                , "id,shareentry.shareadjust.number,shareentry.shareorg.name"
                , new QFBuilder("id", "in", relationShareIds).toArray(), null);) {
            ds1.forEach(r -> {
                if (!StringUtil.isEmptyString(r.getString("shareentry.shareadjust.number"))) {
                    elim2Allshareorg.put(r.getLong("id"), r.getString("shareentry.shareorg.name"));
                }
            });
        }
        // Every affected header is rewritten, even one with no partners left, which gets an empty
        // string. For example, a header shared with A (org X) and B (org Y), with A deleted, ends
        // up with `Y`.
        String queryHeadSql = "update t_bcm_rptadjust set fallshareorg = ? where fid = ?";
        List<Object[]> obParams = new ArrayList<>(0x10);
        for (Long relationShareId : relationShareIds) {
            Object[] param = new Object[2];
            param[0] = String.join(",", elim2Allshareorg.get(relationShareId));
            param[1] = relationShareId;
            obParams.add(param);
        }
        // Updates are sent in batches of up to 10000. The `bcm_rptadjust` cache is cleared
        // afterwards, because this raw SQL bypasses it.
        AdjustOperationHelper.executeDBBatch(queryHeadSql, obParams, 10000, true);

        SaveServiceHelper.clearDataEntityCache("bcm_rptadjust");
    }

    /**
     * Maps failures from the batch share delete back onto the headers that own them. Errors are
     * grouped by the failed header's primary key.
     */
    private void mergeShareRelativeResult(OperationResult shareResult) {
        if (share2Map.isEmpty()) {
            return;
        }
        Map<Long, List<OperateErrorInfo>> errorInfoList = (Map) shareResult
                .getAllErrorInfo()
                .stream()
                .collect(Collectors.groupingBy(p -> LongUtil.toLong(p.getPkValue())));

        StringBuilder errorHandler = new StringBuilder();
        share2Map.asMap().forEach((mainId, shareSet) -> {
            // For every share id that was not deleted, its own messages are used, or the result's
            // general message if it has none. For example, if owner 1 has shares {5, 6} and only 5
            // fails with message m, owner 1 gets one error ending in m.
            shareSet.stream().filter(shareId -> !shareResult.getSuccessPkIds().contains(shareId))
                    .forEach(shareId -> {
                        List<OperateErrorInfo> errorInfos = errorInfoList.get(shareId);
                        if (CollectionUtil.isEmpty(errorInfos)) {
                            errorHandler.append(shareResult.getMessage());
                        } else {
                            errorInfos.forEach(errorInfo -> errorHandler.append(errorInfo.getMessage()));
                        }
                    });

            if (errorHandler.length() > 0) {
                addErrorOper("", mainId,
                        ResManager.loadKDString("共享分录校验异常:",
                                "AdjustClearOperation_4", "fi-bcm-business", new Object[0])
                                .concat(errorHandler.toString()));
            }
            // The builder is shared across owners, so it is cleared after each one to keep
            // messages from carrying over.
            errorHandler.setLength(0);
        });

        // Errors grouped under key 0 belong to no single header, so each one is added against id 0
        // using its `toString` text.
        errorInfoList
                .getOrDefault(0L, Collections.emptyList())
                .forEach(errorInfo -> addErrorOper("",
                        0L,
                        ResManager.loadKDString("共享分录校验异常:",
                                "AdjustClearOperation_4", "fi-bcm-business", new Object[0])
                                .concat(errorInfo.toString())));
    }

    /**
     * Works the same way as the share merge, but for linkage sources. Each owner has at most one
     * link id, and an id of 0 is ignored.
     */
    private void mergeLinkSourceResult(OperationResult linkResult) {
        if (linksourceMap.isEmpty()) {
            return;
        }
        Map<Long, List<OperateErrorInfo>> errorInfoList = (Map) linkResult
                .getAllErrorInfo()
                .stream()
                .collect(Collectors.groupingBy(p -> LongUtil.toLong(p.getPkValue())));

        StringBuilder errorHandler = new StringBuilder();
        linksourceMap.forEach((mainId, linkId) -> {
            // A link id missing from the successes takes its specific messages, or the general
            // message if it has none, and the owner receives the prefixed error.
            if (linkId != 0 && !linkResult.getSuccessPkIds().contains(linkId)) {
                List<OperateErrorInfo> errorInfos = errorInfoList.get(linkId);
                if (CollectionUtil.isEmpty(errorInfos)) {
                    errorHandler.append(linkResult.getMessage());
                } else {
                    errorInfos.forEach(errorInfo -> errorHandler.append(errorInfo.getMessage()));
                }
            }

            if (errorHandler.length() > 0) {
                addErrorOper("", mainId,
                        ResManager.loadKDString("联动分录校验异常:",
                                "AdjustClearOperation_5", "fi-bcm-business", new Object[0])
                                .concat(errorHandler.toString()));
            }
            errorHandler.setLength(0);
        });

        // Errors under key 0 are again reported against id 0, since they cannot be tied to an
        // owning header.
        errorInfoList
                .getOrDefault(0L, Collections.emptyList())
                .forEach(errorInfo -> addErrorOper("",
                        0L,
                        ResManager.loadKDString("联动分录校验异常:",
                                "AdjustClearOperation_5", "fi-bcm-business", new Object[0])
                                .concat(errorInfo.toString())));
    }

    @Override
    protected Map<String, Object> createRecordParam() {
        // Record parameters are model, scenario, year and period; the scope is the same as the one
        // given to every delete helper.
        Map<String, Object> param = new HashMap<>();
        param.put("model", getModelId());
        param.put("scenario", scene);
        param.put("year", year);
        param.put("period", period);
        return param;
    }

    /**
     * Synchronized because the first call can come from several pool tasks in
     * `beforeValidatorData` at once. The dimension keys are copied from the context's number map,
     * and `packKey` follows their order.
     */
    public synchronized AdjustDimOperationTraceLogImpl getTraceLog() {
        if (traceLog == null) {
            traceLog = new AdjustDimOperationTraceLogImpl();
            traceLog.setOperTypeEnum(AdjustOperTypeEnum.DELETEOPERATION);
            traceLog.setModelId(getModelId());
            traceLog.setSceneId(this.scene);
            traceLog.setYearId(this.year);
            traceLog.setPeriodId(this.period);
            traceLog.setSpecialSourceKey(getOriginalSign());
            traceLog.setDimKeys(new ArrayList<>(actx.getSctx().getNumberMap().keySet()));
        }
        return traceLog;
    }

    @Override
    protected AdjustOperTypeEnum getOperationType() {
        return AdjustOperTypeEnum.DELETEOPERATION;
    }

    /**
     * Must be set before the operation runs. The query hook, the validator hook and `afterExcute`
     * all branch on this flag.
     */
    public void setAutoElim(boolean autoElim) {
        isAutoElim = autoElim;
    }

    @Override
    public long getYear() {
        // Unboxes the stored year, so a null year given to the constructor throws
        // `NullPointerException` here; the same applies to the period in `getPeriod`.
        return year;
    }

    @Override
    public long getPeriod() {
        return period;
    }
}
