/*
 * Recomputes the consolidated figures that adjustment entries write into the OLAP cube whenever
 * adjustment documents are audited or sent back, or entries are removed. Public entry points build
 * an AdjustCheckContext and usually wrap the work in runInSameProcess, which serializes recomputes
 * that share a process id in the thread cache. recomputeForAICombine runs four steps in one
 * transaction: collect the dimension combinations of the affected entries, lock them, update the
 * document status (or delete the entries), then re-sum every matching audited entry and save the
 * results to the J1 source. The other helpers fix the redundant olaporg and merge id columns on
 * entries and translate member numbers into ids for query filters.
 */
package kd.fi.bcm.business.adjust.check;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.trace.impl.AdjustDimOperationTraceLogImpl;
import kd.fi.bcm.business.formula.calculate.adjust.GetJLEntryCalculate;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperationStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.metrics.BcmBizMetricsServiceHelper;
import kd.fi.bcm.common.metrics.BcmMetricsEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

public class AdjustCheckServiceHelper {
    /**
     * Timing logger; doSysToMdd starts its watch and ends it in a finally block, so the end
     * message is written even when the recompute fails.
     */
    private final static WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AdjustCheckServiceHelper.class);

    /**
     * Dimensions that queryRecomputeData filters on the entry's own columns. Each is looked up by
     * member id, except olaporg, which is matched as a plain number string. Any other dimension in
     * the scope is filtered through its mapped field's number instead.
     */
    private final static List<String> DEFAULT_DIMS_SET = Collections.unmodifiableList(Arrays.asList(PresetConstant.SCENE_DIM,
            PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM, "olaporg", PresetConstant.PROCESS_DIM,
            PresetConstant.CURRENCY_DIM, PresetConstant.ACCOUNT_DIM,
            DimTypesEnum.MYCOMPANY.getNumber(), DimTypesEnum.INTERCOMPANY.getNumber()));

    /**
     * @param model      模型Id
     * @param scene      场景
     * @param year       年度
     * @param period     期间
     * @param elimids    调整单id集合
     * @param isAudit    是否审核
     */
    public static void doSysToMddSameProcess(long model, long scene, long year, long period,
                                             Collection<Long> elimids, boolean isAudit) {
        // Passes a null log, so the context keeps whatever record log it creates by default.
        doSysToMddSameProcess(model, scene, year, period, elimids,isAudit, null);
    }


    public static void doSysToMddSameProcess(long model, long scene, long year, long period,
                                             Collection<Long> elimids, boolean isAudit, AdjRecordLog adjLog) {
        // The process id that the lock supplies is not used; the lambda only makes doSysToMdd run
        // under the lock when one can be taken.
        runInSameProcess(processId -> {
            doSysToMdd(model, scene, year, period, elimids, isAudit ,adjLog);
        });
    }

    /**
     * @param model      模型Id
     * @param scene      场景
     * @param year       年度
     * @param period     期间
     * @param elimids    调整单id集合
     * @param isAudit    是否审核
     */
    public static void doSysToMdd(long model, long scene, long year, long period,
                                  Collection<Long> elimids, boolean isAudit) {
        // Runs directly on the caller's thread with no process lock; use the doSysToMddSameProcess
        // overloads when concurrent recomputes in one request must not overlap.
        doSysToMdd(model, scene, year, period, elimids,isAudit,null);
    }


    public static void runInSameProcess(Consumer<String> consumer) {
        // A null consumer is a no-op rather than an error.
        if(consumer == null) {
            return;
        }
        //同一请求保证单线程进行分录重算
        String processId = (String) ThreadCache.get("adjust_node_thread");
        // Falls back to the node prefix key, so a lock is still taken when only that cache entry
        // is set.
        if(StringUtils.isEmpty(processId)){
            processId = (String) ThreadCache.get("cache_node_prefix");
        }
        // With no id in either key there is nothing to lock on, and the consumer runs at once with
        // the empty id.
        if(StringUtils.isEmpty(processId)){
            consumer.accept(processId);
            return;
        }
        // The try-with-resources closes the DLock handle even if the consumer throws. The explicit
        // unlock below releases the lock itself before that close.
        try(DLock dl = DLock.create(processId);){
            // Waits up to the given 120000 for the lock.
            if (dl.tryLock(120000L)) {
                try {
                    consumer.accept(processId);
                } finally {
                    dl.unlock();
                }
            } else {
                // If the lock is not obtained in time, the work still runs, only without mutual
                // exclusion against the holder.
                consumer.accept(processId);
            }
        }
    }


    //重算后审核时为新增的调整抵销分录记录追踪日志
    public static void doSysToMddWithTraceLog(String specialKey, Map<String, Set<String>> adjGroupNums, long model,
                                              long scene, long year, long period,
                                              Collection<Long> elimids, boolean isAudit) {
        // Same as doSysToMddSameProcess without a record log. The trace log below is published
        // only after the recompute returns normally, so a failing recompute publishes no trace.
        runInSameProcess(processId -> {
            doSysToMdd(model, scene, year, period, elimids,isAudit, null);
        });
        // Trace tags are written only for audits with at least one entry code. For example, a map
        // {"E01": {"1","3"}} yields one tag naming code E01 with group numbers "1,3". Group order
        // follows the set's iteration order.
        if(isAudit && !CollectionUtils.isEmpty(adjGroupNums)) {
            AdjustDimOperationTraceLogImpl traceLog = new AdjustDimOperationTraceLogImpl();
            traceLog.setModelId(model);
            traceLog.setSceneId(scene);
            traceLog.setYearId(year);
            traceLog.setPeriodId(period);
            traceLog.setOperTypeEnum(AdjustOperTypeEnum.CREATEAUTOOPERATION);
            traceLog.setSpecialSourceKey(specialKey);
            adjGroupNums.forEach((num, groups)-> {
                traceLog.addTag(String.format(ResManager.loadKDString("新增调整抵销分录数据：编码%1$s分组号%2$s。", "AdjustCheckServiceHelper_16",
                        "fi-bcm-business", new Object[]{}), num, String.join(",", groups)), ()-> null);
            });
            // Publishes a single trace log holding one tag per entry code. Each tag's value
            // supplier returns null, so only the message text is recorded.
            traceLog.publish();
        }
    }

    /**
     * 根据调整单重算分录数据并记录耗时
     * @param model
     * @param scene
     * @param year
     * @param period
     * @param elimids
     * @param isAudit
     * @param adjLog
     */
    public static void doSysToMdd(long model, long scene, long year, long period,
                                  Collection<Long> elimids, boolean isAudit, AdjRecordLog adjLog) {
        // The context is filled before the empty check, so the model number lookup happens even
        // when no ids are given and the method returns without recomputing.
        AdjustCheckContext ctx = new AdjustCheckContext();
        if(adjLog != null) {
            ctx.setAdjRecordLog(adjLog);
        }
        ctx.setModel(Pair.onePair(model, MemberReader.findModelNumberById(model)));
        ctx.setYear(year);
        ctx.setScene(scene);
        ctx.setPeriod(period);
        ctx.setAudit(isAudit);
        if(elimids == null || elimids.isEmpty()) {
            return;
        }
        // The ids are copied through a HashSet, so duplicate document ids in the input are
        // recomputed once.
        ctx.getPks().addAll(Sets.newHashSet(elimids));
        long start = System.currentTimeMillis();
        doSysToMdd(ctx);
        // Reports the elapsed milliseconds of the recompute under the adjust-audit metric. It is
        // skipped if doSysToMdd throws, because the metric call is not in a finally.
        BcmBizMetricsServiceHelper.bizMetrics(BcmMetricsEnum.ADJUST_AUDIT, ImmutableMap.of(
                "modelId", model+"",
                "sceneId",ctx.getScene()+"",
                "year", ctx.getYear()+"",
                "PERIOD", ctx.getPeriod()+"",
                "isAudit", isAudit+"",
                "elimids", elimids+""), System.currentTimeMillis() - start);
    }

    /**
     * Recomputes after specific entry rows (not whole documents) are removed. The audit flag is
     * false, so updateAdjustStatus deletes these detail rows and their link mappings instead of
     * changing document status. collectDimenScope only picks rows whose document is already
     * audited.
     */
    public static void doBackToMddByDetailIds(long model, long scene, long year, long period, Collection<Long> elimDetailids, AdjRecordLog adjLog){
        AdjustCheckContext ctx = new AdjustCheckContext();
        if(adjLog != null) {
            ctx.setAdjRecordLog(adjLog);
        }
        ctx.setModel(Pair.onePair(model, MemberReader.findModelNumberById(model)));
        ctx.setYear(year);
        ctx.setScene(scene);
        ctx.setPeriod(period);
        ctx.setAudit(Boolean.FALSE);

        if(elimDetailids == null || elimDetailids.isEmpty()) {
            return;
        }
        // Detail ids take priority in collectDimenScope, which filters on entry id when this set
        // is non-empty.
        ctx.getDetailPks().addAll(Sets.newHashSet(elimDetailids));
        // Unlike the 7-argument doSysToMdd, this path always goes through runInSameProcess.
        runInSameProcess(processId -> doSysToMdd(ctx));
    }


    private static void doSysToMdd(AdjustCheckContext ctx) {
        try {
            LOG.startWatch();
            recomputeForAICombine(ctx);
            // The success count is the number of documents, or the number of detail rows when no
            // document ids were given. recomputeForAICombine has already set the same value; it is
            // set again here after a normal return.
            ctx.getAdjRecordLog().setSuccessConut(ctx.getPks().isEmpty() ? ctx.getDetailPks().size() : ctx.getPks().size());
        } finally {
            LOG.infoEnd(ResManager.loadKDString("重算结束", "AdjustCheckServiceHelper_1", "fi-bcm-business", new Object[0]));
        }
    }

    public static void updateOlapOrgNumUpStatus(long model, long scene, long year, long period) {
        // Maps entry id to the olaporg value to write, filled only for entries whose olaporg
        // column is empty.
        Map<Long, String> olapOrgUpMap = new HashMap<>();
        // Maps entry id to its document's entity id, for entries whose merge id is 0.
        Map<Long, Long> adjHead2MergeMap = new HashMap<>();
        QFBuilder qf = new QFBuilder("model", "=", model);
        qf.add("scenario", "=", scene);
        qf.add("year", "=", year);
        qf.add("period", "=", period);
        // Reads every adjustment entry of the given model, scene, year and period regardless of
        // document status, so all of them get the missing olaporg and merge values.
        try(DataSet ds = QueryServiceHelper.queryDataSet("updateOlapOrgNumUpStatus","bcm_rptadjustdata",
                "ischeckolaporg,adjust.entity.id,merge.id,id,process.number as Process," +
                        "adjust.entity.number as oldmergeNum,merge.number as mergeNum,entity.longnumber,entity.number,olaporg",
                qf.toArray(), null, -1)){
            ds.forEachRemaining(entry-> {
                String olaporg = entry.getString("olaporg");
                if(StringUtils.isEmpty(olaporg)) {
                    // For a related process, the olap org is the merge node plus its direct child
                    // on the entry's org path, as built by getParentDirectChild. Otherwise it is
                    // the entry's own entity number. A null result (merge node not on the path)
                    // leaves the entry out of the update.
                    String olapOrg = OrgRelaProcessMembPool.isRelaProcess(entry.getString("Process")) ?
                            getParentDirectChild(entry.getString("oldmergeNum"), entry.getString("entity.longnumber")) :
                            entry.getString("entity.number");
                    if(StringUtils.isNotEmpty(olapOrg)) {
                        olapOrgUpMap.put(entry.getLong("id"), olapOrg);
                    }
                }
                long mergeId = entry.getLong("merge.id");
                // A merge id of 0 means the entry has no merge node, and it inherits the entity of
                // its adjustment document.
                if(mergeId == 0) {
                    adjHead2MergeMap.put(entry.getLong("id"), entry.getLong("adjust.entity.id"));
                }
            });
        }
        // Both batch updates run in one transaction, so either both column fixes are written or
        // neither is.
        PlatUtil.executeWithTX(tx->{
            updateEntriesOlapOrg(olapOrgUpMap);
            updateEntriesMergeId(adjHead2MergeMap);
        });
    }

    /**
     * Writes the merge id for each entry id in batches of up to 1000 statements. For example, 2500
     * entries run as 1000, 1000 and then the remaining 500 after the loop. The caller's map is
     * cleared at the end.
     */
    public static void updateEntriesMergeId(Map<Long, Long> adjHead2MergeMap) {
        if(adjHead2MergeMap == null || adjHead2MergeMap.isEmpty()) {
            return;
        }
        String sql = "update t_bcm_rptadjustdata set fmergeid = ? where fid = ?";
        List<Object[]> paramsList = new ArrayList<>();
        adjHead2MergeMap.forEach((id, mergeid)-> {
            Object[] param = new Object[2];
            param[0] = mergeid;
            param[1] = id;
            paramsList.add(param);
            // Flushes each full batch inside the loop so the parameter list never grows past 1000
            // rows.
            if(paramsList.size() == 1000) {
                DB.executeBatch(BCMConstant.DBROUTE ,sql, paramsList);
                paramsList.clear();
            }
        });
        if(!paramsList.isEmpty()) {
            DB.executeBatch(BCMConstant.DBROUTE, sql, paramsList);
            paramsList.clear();
        }
        // Emptying the map is a side effect the caller sees; do not reuse the map after this call
        // expecting its contents.
        adjHead2MergeMap.clear();
    }

    /**
     * Same batching as updateEntriesMergeId, for the olaporg column. A null or empty map does
     * nothing, and the map passed in is cleared afterwards.
     */
    public static void updateEntriesOlapOrg(Map<Long, String> toUpdateData) {
        if(toUpdateData == null || toUpdateData.isEmpty()) {
            return;
        }
        String sql = "update t_bcm_rptadjustdata set folaporg = ? where fid = ?";
        List<Object[]> paramsList = new ArrayList<>();
        toUpdateData.forEach((id, olaporgNum)-> {
            Object[] param = new Object[2];
            param[0] = olaporgNum;
            param[1] = id;
            paramsList.add(param);
            if(paramsList.size() == 1000) {
                DB.executeBatch(BCMConstant.DBROUTE ,sql, paramsList);
                paramsList.clear();
            }
        });
        if(paramsList.size() > 0) {
            DB.executeBatch(BCMConstant.DBROUTE, sql, paramsList);
            paramsList.clear();
        }
        toUpdateData.clear();
    }

    /**
     * 调整重算主逻辑
     *
     * @param ctx 上下文对象
     */
    public static boolean recomputeForAICombine(AdjustCheckContext ctx) {
        try {
            // Marks the record log as in the recompute stage before any work, so a failure leaves
            // that status with a success count of 0.
            ctx.getAdjRecordLog().setStatus(AdjustOperationStatusEnum.RECOMPUTEDATASTATUS.getStatus());
            ctx.getTraceLog().setModelId(ctx.getModel().p1);
            ctx.getTraceLog().setSceneId(ctx.getScene());
            ctx.getTraceLog().setYearId(ctx.getYear());
            ctx.getTraceLog().setPeriodId(ctx.getPeriod());
            ctx.getTraceLog().setDimKeys(Arrays.asList(ctx.getDimKeys()));
            // The trace operation type follows the audit flag: audit when auditing, back when
            // sending documents back.
            ctx.getTraceLog().setOperTypeEnum(ctx.isAudit() ? AdjustOperTypeEnum.AUDITOPERATION : AdjustOperTypeEnum.BACKOPERATION);
            // 事务跨越整个流程，让这个流程出现异常之后，可以回滚
            PlatUtil.executeWithTX(tx -> {
                // 收集单据分录上的维度组合
                Map<String, Collection<String>> dimScope = collectDimenScope(ctx);
                // 锁定维度组合
                lockDimCombine(ctx);
                // 更新调整单状态
                updateAdjustStatus(ctx);
                // 重算
                recomputeAuditData(ctx, dimScope, new String[]{RptAdjustStatusEnum.AUDIT.status()});
            });
            // Reached only after the transaction commits.
            ctx.getAdjRecordLog().setSuccessConut(ctx.getPks().isEmpty() ? ctx.getDetailPks().size() : ctx.getPks().size());

            //清理缓存
            SaveServiceHelper.clearDataEntityCache("bcm_rptadjust");
            SaveServiceHelper.clearDataEntityCache("bcm_rptadjustdata");
        } catch (KDBizException e){
            ctx.getAdjRecordLog().setSuccessConut(0);
            // When both thread-cache flags are set, a lock conflict is logged and swallowed, and
            // the method reports true with a success count of 0. In every other case the
            // lock-exception flag is removed before the error is rethrown.
            if(ThreadCache.get("ignoreLock") != null && ThreadCache.get("isLockException") != null) {
                LOG.info("bizRule data lock ignore");
                return true;
            }
            ThreadCache.remove("isLockException");
            throw e;
        }catch (Throwable e) {
            ctx.getAdjRecordLog().setSuccessConut(0);
            LOG.error("recompute error : ", e);
            // Any non-business failure is logged with its stack trace and rethrown as
            // KDBizException carrying only the original message.
            throw new KDBizException(String.format("recompute error : %s", e.getMessage()));
        } finally {
            unlockDimCombine(ctx);
        }
        return true;
    }


    /**
     * 重算上下文的审核组合的调整分录
     *
     * @param ctx          上下文信息，包括锁等信息，当然也包括维度信息
     * @param dimenScope   要重算的数据分录的维度空间
     * @param tarStatus    需要的调整单状态
     */
    public static void recomputeAuditData(AdjustCheckContext ctx, Map<String, Collection<String>> dimenScope, String[] tarStatus) {
        // Runs only when combination checks are switched off or at least one combination was
        // collected. Otherwise there is nothing to write, and the trace log is not published.
        if(ctx.isNoCheckDimCombineSet() || !ctx.getDimCombineSet().isEmpty()) {
            try (DataSet reComputeDs = queryRecomputeData(ctx, dimenScope, tarStatus)) {
                try {
                    String[] dimKeys = ctx.getDimKeys();
                    final CellSet cellSets = new CellSet(ctx.getDimKeys(), new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
                    cellSets.setFromQuery(false);
                    List<String> members = new ArrayList<>();
                    // Each grouped row becomes a key made of its members in dimKeys order, joined
                    // with "@". For example, members [S, FY, P, ORG1, RAdj] give
                    // "S@FY@P@ORG1@RAdj", the same format collectDimenScope used when adding the
                    // combination.
                    reComputeDs.forEachRemaining(entry -> {
                        for (String dimKey : dimKeys) {
                            members.add(entry.getString(dimKey));
                        }
                        //只处理在组合集合中的，不校验组合时全部处理
                        if (ctx.getDimCombineSet().remove(String.join("@", members)) ||
                                ctx.isNoCheckDimCombineSet()) {
                            // The summed balance is stored with 14 decimal places, rounded half
                            // down.
                            BigDecimal money = entry.getBigDecimal("balance").setScale(14, RoundingMode.HALF_DOWN);
                            if(!OlapServiceHelper.isSandBoxCube(ctx.getModel().p2)) {
                                ctx.getTraceLog().addTag(String.join("|", members), () -> money);
                            }
                            // The members list is converted to an array before it is cleared
                            // below, so the cell key does not share the list that is reused for
                            // the next row.
                            cellSets.set(members.toArray(new String[0]), FacTabFieldDefEnum.FIELD_MONEY.getField(), money);
                        }
                        members.clear();
                    });
                    // 在组合空间里面的，但是从数据源查询不到的要置空，表示已经被清除了
                    ctx.getDimCombineSet().forEach(lockKey -> {
                        cellSets.set(lockKey.split("@"), FacTabFieldDefEnum.FIELD_MONEY.getField(), null);
                        if(!OlapServiceHelper.isSandBoxCube(ctx.getModel().p2)) {
                            ctx.getTraceLog().addTag(lockKey.replace("@", "|"), () -> null);
                        }
                    });
                    //保存到J1
                    SaveCommandInfo info = new SaveCommandInfo();
                    info.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
                    info.setDimensions(dimKeys);
                    // Entity members must exist in a sandbox cube before the save, so they are
                    // created first.
                    batchCreateDimensionMembers(ctx,cellSets);
                    // Tags the save with the J1 source measure, so only the J1 figures of these
                    // cells are replaced.
                    OlapCommandUtil.addSourceMeasure(ctx.getModel().p2, info, OlapSourceEnum.J1);
                    if(!OlapServiceHelper.isSandBoxCube(ctx.getModel().p2)) {
                        // Sets the form id and an audit or back label on the operation context;
                        // these are used by the OLAP trace only for non-sandbox cubes.
                        OperationContext context = OperationContext.get();
                        if(context != null){
                            context.setFormId("bcm_rptadjust_list");
                        }
                        OlapTraceServiceHelper.setTraceOpInfo(ctx.isAudit() ? ResManager.loadKDString("(审核)", "AdjustCheckServiceHelper_13", "fi-bcm-business", new Object[0]):
                                ResManager.loadKDString("(打回)", "AdjustCheckServiceHelper_14", "fi-bcm-business", new Object[0]));
                    }
                    OlapServiceHelper.saveData(info, cellSets, ctx.getModel().p2, true, false);
                    ctx.getTraceLog().publish();
                } catch (Throwable t) {
                    final String errorMsg = ResManager.loadKDString("分录重算失败，失败原因：", "AdjustCheckServiceHelper_3", "fi-bcm-business", new Object[0]);
                    LOG.error(errorMsg, t);
                    throw new KDBizException(errorMsg + ThrowableHelper.toString(t));
                }
            }
        }
    }


    /**
     * 沙盒模型且来自取数公式时，创建入库组织成员
     *
     * @param ctx     上下文对象
     * @param cellSet 要创建的插入数据
     */
    private static void batchCreateDimensionMembers(AdjustCheckContext ctx, CellSet cellSet) {
        // Runs only for a sandbox cube during a GetJLEntryCalculate call; otherwise members are
        // assumed to exist already.
        if (OlapServiceHelper.isSandBoxCube(ctx.getModel().p2) && GetJLEntryCalculate.isFromGetJLEntryCalculate()) {
            // Maps each dimension number to its position in the cell key, so the Entity member can
            // be read from each cell key by index.
            Map<String, Integer> dimKey2Index = new HashMap<>(16);
            int i = 0;
            for (String dimKey : ctx.getDimKeys()) {
                dimKey2Index.put(dimKey, i++);
            }
            Set<String> olapOrgSet = new HashSet<>(30);
            // Collects the distinct Entity members of every money cell, including cells set to
            // null for cleared combinations.
            cellSet.getMutableMetricEntries(FacTabFieldDefEnum.FIELD_MONEY.getField())
                    .forEachRemaining(vp -> olapOrgSet.add(vp.getFirst().getKey(dimKey2Index.get("Entity"))));
            OlapServiceHelper.batchCreateDimensionMembers(ctx.getModel().p2, "Entity", olapOrgSet.toArray(new String[olapOrgSet.size()]));
        }
    }


    /**
     * 根据重算维度组合查询调整分录
     *
     * @param ctx          上下文对象
     * @param dimenScope   重算组合的维度空间
     * @param tarStatus    目标调整单状态
     */
    public static DataSet queryRecomputeData(AdjustCheckContext ctx, Map<String, Collection<String>> dimenScope, String[] tarStatus) {
        // Filters start from the model. Scene, year, period and the other scoped members narrow
        // the query, so entries of documents outside the current batch that share a combination
        // are summed too. Only the adjustOnlyOne thread flag limits the query to the current
        // documents.
        QFBuilder qf = new QFBuilder("model", "=", ctx.getModel().p1);
        // 单个调整单操作时只查当前调整单
        if(ThreadCache.exists("adjustOnlyOne") && !ctx.getPks().isEmpty()) {
            qf.add("adjust", "in", ctx.getPks());
        }
        DEFAULT_DIMS_SET.forEach(dim -> {
            // Removing each default dimension from the scope means the loop below only sees the
            // remaining dimensions. This changes the caller's map, so a dimenScope cannot be
            // reused after this call.
            Collection<String> v = dimenScope.remove(dim);
            if (v != null) {
                if ("olaporg".equals(dim)) {
                    qf.add(dim, "in", v);
                } else {
                    // Member numbers become ids, including ids of shared nodes, because these
                    // entry columns hold member references. Numbers that cannot be resolved are
                    // dropped from the filter.
                    qf.add(dim, "in", transfNum2Ids(ctx.getModel().p2, dim, new HashSet<>(v)));
                }
            }
        });
        // Throws if a scoped dimension number is not defined on the context's scheme, since
        // getDimensionByNumber's result is used directly.
        dimenScope.forEach((k, v) -> qf.add(ctx.getSctx().getDimensionByNumber(k).getFieldmapped() + ".number", "in", v));
        // Only default-currency rows are summed, matching the rows collectDimenScope read.
        qf.add("isdefaultcurrency", "=", "1");
        //状态过滤
        if(tarStatus.length == 1){
            qf.add("adjust.status", "=", tarStatus[0]);
        } else {
            qf.add("adjust.status", "in", tarStatus);
        }
        DataSet rs = QueryServiceHelper.queryDataSet("queryRecomputeData", "bcm_rptadjustdata",
                getAdjEntrySelectStr(ctx.getSctx().getDimensions()),
                qf.toArray(), null, -1);
        // Rows are grouped by the dimension keys and balance is summed, so each combination
        // becomes one row whatever number of entries share it.
        GroupbyDataSet gpRs = rs.groupBy(ctx.getDimKeys());
        gpRs.sum("balance");
        return gpRs.finish();
    }


    /**
     * Builds the select list used for recomputation. Each dimension is selected under its own
     * number so the grouped columns line up with dimKeys. Entity and Process are rewritten so
     * their values match the keys collectDimenScope produced.
     */
    private static String getAdjEntrySelectStr(List<Dimension> dims) {
        Set<String> fields = new HashSet<>(dims.size());
        for (Dimension dim : dims) {
            if("Entity".equals(dim.getNumber())) {
                // During GetJLEntryCalculate, the entity is computed in the query: merge node
                // number, "_", entity number for related processes, and the plain entity number
                // otherwise. Other callers use the stored olaporg column.
                if(GetJLEntryCalculate.isFromGetJLEntryCalculate()) {
                    // 关联流程的组织编码由合并节点和明细组织拼接
                    Set<String> orgRelaPrpSet = OrgRelaProcessMembPool.getRelaProcessMembPool().stream().map(p -> "'" + p + "'").collect(Collectors.toSet());
                    StringJoiner ksqlHelper = new StringJoiner(" ");
                    ksqlHelper.add("case when ");
                    ksqlHelper.add("Process.number in (" + String.join(",", orgRelaPrpSet) + ")");
                    ksqlHelper.add("then CONVERT(VARCHAR(50),concat(merge.number,concat('_', entity.number)))");
                    ksqlHelper.add("else CONVERT(VARCHAR(50),entity.number)");
                    ksqlHelper.add("end as Entity");
                    fields.add(ksqlHelper.toString());
                } else {
                    //冗余的组织编码
                    fields.add("olaporg as Entity");
                }
            } else if ("Process".equals(dim.getNumber())) {
                //ERAdj 按 RAdj 查询汇总
                fields.add("case when Process.number ='ERAdj' then CONVERT(VARCHAR(50),'RAdj') else CONVERT(VARCHAR(50),Process.number) end as Process");
            } else {
                fields.add(String.format("%s.number as %s", dim.getFieldmapped(), dim.getNumber()));
            }
        }
        fields.add("id");
        // Balance follows the account's direction: debit minus credit when drcrdirect is '1',
        // credit minus debit otherwise.
        fields.add("case when account.drcrdirect ='1' then debit-credit else credit-debit end as balance");

        return String.join(",", fields);
    }


    /**
     * 收集调整相关的数据集锁和重算维度组合
     *
     * @param ctx 上下文对象
     */
    private static Map<String, Collection<String>> collectDimenScope(AdjustCheckContext ctx) {
        // Multimap of dimension number to the distinct member numbers seen; duplicates across
        // entries collapse. The Entity dimension is recorded under the key olaporg.
        HashMultimap<String, String> dimScope = HashMultimap.create();
        Map<Long, String> olaporgUpMap = new HashMap<>();
        DataSet ds = null;
        try {
            QFBuilder qf = new QFBuilder("model", "=", ctx.getModel().p1);
            // Detail ids take priority: when present only those rows are read, otherwise all rows
            // of the context's documents.
            if(!ctx.getDetailPks().isEmpty()) {
                qf.add("id", "in", ctx.getDetailPks());
            } else {
                qf.add("adjust", "in", ctx.getPks());
            }
            qf.add("isdefaultcurrency", "=", "1");
            // When sending back, only rows whose document is still audited are collected, since
            // only those contributed to the cube.
            if (!ctx.isAudit()) {
                qf.add("adjust.status", "=", RptAdjustStatusEnum.AUDIT.status());
            }
            ds = QueryServiceHelper.queryDataSet("collectDimenScope", "bcm_rptadjustdata",
                    getDimScopeSelectStr(ctx.getSctx().getDimensions()),
                    qf.toArray(), null, -1);
            // members and lockKeyMemList are reused for each row and cleared at its end.
            // errorCather is cleared only after a row with errors is logged on the send-back path.
            List<String> members = new ArrayList<>();
            List<String> lockKeyMemList = new ArrayList<>();
            StringBuilder errorCather = new StringBuilder();
            ds.forEachRemaining(entry -> {
                // The document's entity is preferred as merge node; the entry's own merge number
                // is used only when the document has none.
                String mergeNum = entry.getString("oldmergeNum");
                if (StringUtils.isEmpty(mergeNum)) {
                    mergeNum = entry.getString("mergeNum");
                }
                String olaporg = entry.getString("olaporg");
                boolean isRelaProcess = OrgRelaProcessMembPool.isRelaProcess(entry.getString("Process"));
                for (String dimNum : ctx.getDimKeys()) {
                    Dimension p = ctx.getSctx().getDimensionByNumber(dimNum);
                    String member = entry.getString(p.getNumber());
                    //不合法，维度不可能为空
                    if (StringUtils.isEmpty(member)) {
                        errorCather.append(p.getName())
                                .append(ResManager.loadKDString("维度为空,请检查分录信息。", "AdjustCheckServiceHelper_4", "fi-bcm-business", new Object[0])
                                ).append(';');
                    } else {
                        if ("Entity".equals(p.getNumber())) {
                            boolean isEmptyOlapOrg = StringUtils.isEmpty(olaporg);
                            //如果是审核，每次都刷新OlapOrg值，如果是打回，只有OlapOrg为空才刷新。
                            if (ctx.isAudit() || isEmptyOlapOrg) {
                                String olaporgNew = "";
                                if (isRelaProcess) {
                                    //已根据合并节点刷新过了,不用再刷新覆盖
                                    if(!entry.getBoolean("ischeckolaporg")) {
                                        olaporgNew = getParentDirectChild(mergeNum, entry.getString("entity.longnumber"));
                                    }
                                } else {
                                    olaporgNew = entry.getString("Entity");
                                }
                                //入库组织有变化时记录待更新
                                if (StringUtils.isNotEmpty(olaporgNew) && !olaporgNew.equals(olaporg)) {
                                    olaporg = olaporgNew;
                                    olaporgUpMap.put(entry.getLong("id"), olaporg);
                                }
                                // The check runs after any refresh, so an olaporg that is still
                                // empty is reported with the entity path and merge node used.
                                if (StringUtils.isEmpty(olaporg)) {
                                    errorCather.append(String.format(ResManager.loadKDString("入库组织编码生成失败,其中明细分录组织为%1$s,合并节点组织为%2$s。", "AdjustCheckServiceHelper_5", "fi-bcm-business", new Object[0]),
                                            entry.getString("entity.longnumber"), mergeNum));
                                }
                            }
                            // The cube key for Entity is the olaporg value rather than the entity
                            // number in the row.
                            members.add(olaporg);
                            dimScope.put("olaporg", olaporg);
                        } else if ("Process".equals(p.getNumber())
                                && ("RAdj".equals(member) || "ERAdj".equals(member))) {
                            //RAdj 和 ERAdj 视为同一个维度成员进行重算
                            dimScope.put(p.getNumber(), "RAdj");
                            dimScope.put(p.getNumber(), "ERAdj");
                            //重算始终只查RAdj
                            members.add("RAdj");
                        } else {
                            dimScope.put(p.getNumber(), member);
                            members.add(member);
                        }
                        // Lock key members are taken from ChangeType, Account and InternalCompany
                        // only, in dimKeys order, using the raw member value from the row.
                        if("ChangeType".equals(p.getNumber()) || "Account".equals(p.getNumber()) ||
                                "InternalCompany".equals(p.getNumber())) {
                            lockKeyMemList.add(member);
                        }
                    }
                }
                if (errorCather.length() == 0) {
                    // A valid row adds its combination and a lock key made of the locked org plus
                    // the lock members. Related processes lock the merge node so entries under the
                    // same node exclude each other.
                    ctx.addDimCombine(String.join("@", members));
                    //关联流程锁合并节点，否则锁分录组织
                    ctx.addPreparedLockKey(isRelaProcess ? mergeNum : entry.getString("Entity"), String.join("@", lockKeyMemList));
                } else {
                    // 提示哪个分录编码、分组号、序号的分录存在问题
                    errorCather.insert(0, String.format(ResManager.loadKDString("分录编码为%1$s的分录中分组号为%2$s序号为%3$s的分录",
                            "AdjustCheckServiceHelper_7", "fi-bcm-business", new Object[0]),
                            entry.getString("adjust.number"), entry.getString("groupnum"), entry.getString("dseq")));
                    //记录日志
                    addLog(errorCather.toString());
                    //只有审核检查抛异常
                    if (ctx.isAudit()) {
                        throw new KDBizException(errorCather.toString());
                    }
                    errorCather.setLength(0);
                }
                lockKeyMemList.clear();
                members.clear();
            });
            // Corrected olaporg values are written in batches once all rows have been read, and
            // the update uses the surrounding transaction from recomputeForAICombine.
            updateEntriesOlapOrg(olaporgUpMap);//批量更新入库组织
        } catch (Throwable e) {
            LOG.error(ResManager.loadKDString("收集维度组合失败：", "AdjustCheckServiceHelper_8", "fi-bcm-business", new Object[0]), e);
            throw e;
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        // The returned map is a view backed by the multimap, so queryRecomputeData can remove keys
        // from it.
        return dimScope.asMap();
    }


    /**
     * Selects each dimension under its own number, plus the extra columns that collectDimenScope
     * reads for olaporg refresh and error messages.
     */
    private static String getDimScopeSelectStr(List<Dimension> dims) {
        Set<String> fields = new HashSet<>(dims.size());
        for (Dimension dim : dims) {
            fields.add(String.format("%s.number as %s", dim.getFieldmapped(), dim.getNumber()));
        }
        fields.add("id");
        fields.add("olaporg");
        fields.add("entity.longnumber");
        fields.add("adjust.entity.number as oldmergeNum");
        fields.add("merge.number as mergeNum");
        fields.add("adjust.number");
        fields.add("groupnum");
        fields.add("dseq");
        fields.add("ischeckolaporg");
        return String.join(",", fields);
    }


    /**
     * 更新所有调整单据的状态
     */
    private static void updateAdjustStatus(AdjustCheckContext ctx) {
        // Document status is changed only when document ids were given. Detail-only recomputes
        // skip this part.
        if(ctx.getPks().size() > 0) {
            Date now = TimeServiceHelper.now();
            Long userId = LongUtil.toLong(RequestContext.get().getUserId());
            String status = ctx.isAudit() ? RptAdjustStatusEnum.AUDIT.status() : RptAdjustStatusEnum.BACK.status();
            // Ids are converted to strings and de-duplicated, then joined into the "in" clause of
            // the update statements.
            String[] succids = ctx.getPks().stream().map(Object::toString).distinct().toArray(String[]::new);
            if(ctx.isAudit()){
                //审核更新
                String adutidSql = "update t_bcm_rptadjust set fstatus = ?, freviewerid = ? ,freviewtime = ?," +
                        " fcallbackerid = 0,fcallbacktime = null" +
                        " where fid in (%s)";
                DB.execute(BCMConstant.DBROUTE, String.format(adutidSql, String.join(",", succids))
                        , new Object[]{status, userId, now});
                //第一次审核的时候，提交人为空的进行提交人的维护
                String submitSql = "update t_bcm_rptadjust set fsubmitterid = ? , fsubmittime = ? where fid in (%s) and fsubmittime is null";
                DB.execute(BCMConstant.DBROUTE, String.format(submitSql, String.join(",", succids))
                        , new Object[]{userId, now});
            } else {
                //打回更新
                String unAuditSql = " update t_bcm_rptadjust set fstatus = ?, fcallbackerid = ?,fcallbacktime = ?," +
                        "freviewerid = 0,freviewtime = null " +
                        " where fid in (%s)";
                Object[] params = new Object[]{status, userId, now};
                DB.execute(BCMConstant.DBROUTE, String.format(unAuditSql, String.join(",", succids)),params);
            }
        }
        // Detail ids are removed together with their link mappings, so collectDimenScope must have
        // read them before this step runs.
        if(!ctx.getDetailPks().isEmpty()) {
            //删除映射关系
            BusinessDataWriter.delete("bcm_linkadjust_mapping", new QFilter[]{new QFilter("elimentry", "in", ctx.getDetailPks())});
            //删除分录
            BusinessDataWriter.delete(BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata").getDynamicObjectType(), ctx.getDetailPks().toArray());
        }
    }


    /**
     * Returns the merge node number joined with "_" to the path segment right after it in a
     * "!"-separated path. For example, ("M", "A!M!C!D") splits into [A, M, C, D], matches at index
     * 1 and returns "M_C". It returns null when either argument is empty, when the node is absent,
     * or when the node is only the last segment.
     */
    public static String getParentDirectChild(String pNumber, String childLongNumber) {
        if (StringUtils.isEmpty(pNumber) || StringUtils.isEmpty(childLongNumber)) {
            return null;
        }
        String[] spr = childLongNumber.split("!");
        for (int i = 0; i < spr.length; i++) {
            // The last segment is skipped because it has no following child to join.
            if (!spr[i].equals(pNumber) || i == spr.length - 1) {
                continue;
            }
            return pNumber + "_" + spr[i + 1];
        }
        return null;
    }


    /**
     * Resolves member numbers through the thread cache. Numbers that are not found are skipped,
     * and each found member adds its own id followed by the ids of its shared nodes. For example,
     * a member with two shared nodes contributes three ids.
     */
    public static List<Long> transfNum2Ids(String modelNum, String dimNum, Set<String> membNums) {
        List<Long> ids = new ArrayList<>(membNums.size());
        for (String m : membNums) {
            IDNumberTreeNode node = BcmThreadCache.findMemberByNum(modelNum, dimNum, m);
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                ids.add(node.getId());
                if(node.getShareNodes() != null) {
                    node.getShareNodes().forEach(s -> ids.add(s.getId()));
                }
            }
        }
        return ids;
    }

    private static void lockDimCombine(AdjustCheckContext ctx) {
        // Both batch execution modes skip locking entirely, so concurrent protection in those
        // modes must come from elsewhere.
        if(isFromAllInOnExecute() || isFromBatchInvestOnExecute()) {
            return;
        }
        Map<String, Boolean> mutexMap = ctx.getLocker().batchRequest();
        // The batch request is all or nothing: if any key could not be taken, every key is
        // released and the error lists the keys that failed.
        if (mutexMap.containsValue(Boolean.FALSE)) {
            Set<String> wrongMutex = mutexMap.entrySet().stream().filter(p -> !p.getValue()).map(Map.Entry::getKey).collect(Collectors.toSet());
            unlockDimCombine(ctx);
            throw new KDBizException(String.format(ResManager.loadKDString("相关联的[%s]维度组合分录正在打回或审核中，请稍后操作。", "AdjustCheckServiceHelper_9", "fi-bcm-business", new Object[0]), wrongMutex));
        }
    }


    private static void unlockDimCombine(AdjustCheckContext ctx) {
        // Uses the same skip conditions as lockDimCombine, so a lock is released only in the modes
        // where it was requested.
        if(isFromAllInOnExecute() || isFromBatchInvestOnExecute()) {
            return;
        }
        ctx.getLocker().batchRelease();
    }

    public static boolean isFromAllInOnExecute() {
        // True while the thread cache holds the all-in-one execution key; its value is not read.
        return ThreadCache.exists("all_in_one_thread");
    }

    public static boolean isFromBatchInvestOnExecute() {
        // Same check for the batch investment execution key.
        return ThreadCache.exists("all_in_one_thread_invest");
    }

    private static void addLog(final String msg) {
        // Row errors go to debug level only, so on the send-back path they are visible only when
        // debug logging is on.
        WatchLoggerUtil.debug(LOG, msg);
    }


}
