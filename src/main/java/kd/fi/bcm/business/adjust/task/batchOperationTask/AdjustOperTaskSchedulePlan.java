/*
 * Schedules batch operations on adjustment entries. The Sync methods split the entry ids into
 * groups and run one strategy task per group, on the caller's thread when there is one group and
 * otherwise on the adjust child pool while waiting. Results collect in one shared record log,
 * which is finalised with a status and also written to the application log. The continue path
 * first locks the selected organisations, works out the source year, period and scenario, and
 * gathers audited entries there that have not yet been continued into the current period. It then
 * feeds them to the same dispatcher, while the UnSync variants only push a Sync call onto a thread
 * pool.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.extension.ConcurrentHashSet;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustApplicationLocker;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.IRunner;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.carry.CarryServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperationStatusEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang3.tuple.Pair;

public class AdjustOperTaskSchedulePlan {

    /**
     * 单纯的抛到线程池执行
     */
    public static void dispatchOperTaskUnSync(AdjustOperationContext _ctx, AdjustOperTypeEnum adjustOperType, List<Long> pkIds, Map<String, Object> userDefineParam) {
        // The log returned by the sync call is dropped; results reach only the record log and the
        // operation log it writes.
        ThreadPoolService.runInAdjustOperThread(() -> dispatchOperTaskSync(_ctx, adjustOperType, pkIds, userDefineParam, null));
    }

    /**
     * 同步执行
     */
    public static AdjRecordLog dispatchOperTaskSync(AdjustOperationContext _ctx, AdjustOperTypeEnum adjustOperType, List<Long> pkIds, Map<String, Object> userDefineParam, AdjRecordLog log) {
        // A null id list yields a fresh, unloaded log; nothing is run or logged.
        if (pkIds == null) {
            return new AdjRecordLog();
        }
        // Callers that already built a log, such as the continue path, pass it in so that counts
        // and messages accumulate in one record.
        if (log == null) {
            log = buildAdjRecordLog(_ctx, adjustOperType, pkIds.size());
        }
        try {
            boolean isForceBatch = AdjustOperTaskStrategy.isForceBatch(adjustOperType);
            List<List<Long>> groupList = AdjustQueryServiceHelper.batchHandlerAdjustDataList(pkIds, isForceBatch);
            List<IRunner> taskList = new ArrayList<>(16);
            for (List<Long> group : groupList) {
                // The lambda needs an effectively final reference, because log is reassigned
                // above.
                AdjRecordLog finalLog = log;
                _ctx.setOperTypeEnum(adjustOperType);
                // Each runner builds its own task instance and its own clone of the context, so
                // groups share only the log and userDefineParam. Errors are caught per group, so
                // one failing group does not stop the others.
                taskList.add(() -> {
                    try {
                        IBatchOperationTask operTask = AdjustOperTaskStrategy.getStrategy(adjustOperType);
                        if (operTask != null) {
                            operTask.setLog(finalLog);
                            operTask.setAdjustOperTypeEnum(adjustOperType);
                            operTask.set_ctx((AdjustOperationContext) _ctx.clone());
                            operTask.setPkIds(group);
                            operTask.setUserDefineParam(userDefineParam);
                            operTask.doJob();
                        }
                    } catch (Throwable e) {
                        finalLog.addErrorMsg(AdjustmentServiceHelper.toString_Adj(e));
                    }
                });
            }
            // A single group runs directly on the current thread; several groups run on the pool,
            // and this call waits for them.
            if (taskList.size() == 1) {
                taskList.get(0).doRun();
            } else {
                ThreadPoolService.runInWaiting4AdjustChildTaskThread(taskList.toArray(new IRunner[0]));
            }
        } catch (Throwable t) {
            log.addErrorMsg(AdjustmentServiceHelper.toString_Adj(t));
        } finally {
            // Success only when every expected entry was counted as succeeded. A count of 10 with
            // 10 successes is success, 10 with 9 is error, and a count of 0 is always success.
            log.setStatus(log.getCount() <= log.getSuccessConut().get() ? AdjustOperationStatusEnum.SUCCESSSTATUS.getStatus() : AdjustOperationStatusEnum.ERRORSTATUS.getStatus());
            log.endLog();
            ILogService logService = ServiceFactory.getService(ILogService.class);
            // Writes an operation-log entry under the adjust entry list form, using the record's
            // failed-log text as the description.
            AppLogInfo logInfo = OperationLogUtil.buildLogInfo(
                    OpNameMultiLangEnumBridge.genOpNameBridge(adjustOperType.getNameBridge(), adjustOperType.getOperation()),
                    OPDescMultiLangEnumBridge.genUnTransBridge(log.getRecordLogDy().getString("failedlog")), _ctx.getModelId(), "bcm_rptadjustentry_list");
            logService.addLog(logInfo);
        }
        return log;
    }

    /**
     * 滚动调整
     */
    public static void dispatchContinueTaskUnSync(AdjustOperationContext _ctx, AdjustOperTypeEnum adjustOperType, Set<Long> selectOrgs, Map<String, Object> userDefineParam) {
        ThreadPoolService.runInAdjustOperThreadWithProcess(() -> dispatchContinueTaskSync(_ctx, adjustOperType, selectOrgs, userDefineParam));
    }

    /**
     * 同步执行滚动
     */
    public static AdjRecordLog dispatchContinueTaskSync(AdjustOperationContext _ctx, AdjustOperTypeEnum adjustOperType, Set<Long> selectOrgs, Map<String, Object> userDefineParam) {
        // 初始化日志
        AdjRecordLog log = buildAdjRecordLog(_ctx, adjustOperType, 0);
        // Organisation-level locker; its keys are released in finally on every path.
        AdjustApplicationLocker locker = new AdjustApplicationLocker(AdjustLockOperTypeEnum.OrgEntryDataLocker);
        try {
            log.startLog();
            // 校验延续锁定
            final String groupId = String.format("%s_%s_%s_%s_%s", _ctx.getModelNum(), _ctx.getScenariodNum(), _ctx.getFyNum(), _ctx.getPeriodNum(), adjustOperType.getName());
            // Quote-locked organisations are removed from the caller's own set and so skipped
            // without a message. Every other organisation gets a prepared lock key.
            selectOrgs.removeIf(selectOrg -> {
                if (MergeControlHelper.isQuoteLocked(_ctx.getModelId(), _ctx.getScenarioId(), _ctx.getFyId(), _ctx.getPeriodId(), selectOrg)) {
                    return true;
                }
                // 判断是否锁定
                locker.addPreparedLockKey(groupId, selectOrg.toString(), ResManager.loadKDString("当期%s组织正在被延续，请勿操作。", "AdjustOperTaskSchedulePlan_3", "fi-bcm-business"));
                return false;
            });
            // batchRequest maps each lock key to whether it was acquired. The first key not
            // acquired is read back as an organisation id to name that entity in the error.
            Optional<String> errorLockerOp = locker.batchRequest().entrySet().stream().filter(p -> !p.getValue()).map(Map.Entry::getKey).findFirst();
            if (errorLockerOp.isPresent()) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("当期%s组织正在被延续，请等待其他进程执行完在操作。", "AdjustOperTaskSchedulePlan_1", "fi-bcm-business"),
                        BcmThreadCache.findNodeById(_ctx.getModelNum(), "Entity", LongUtil.toLong(errorLockerOp.get())).getNumber()));
            }
            // 判断上期期间和场景
            String specialFirstPeriod = (String) userDefineParam.get("specialFirstPeriod");
            String specialLastPeriod = (String) userDefineParam.get("specialLastPeriod");
            String specialLastScene = (String) userDefineParam.get("specialLastScene");
            // The current period counts as first either through the specialFirstPeriod parameter
            // or through the model's period definition.
            boolean isFirstPeriod = StringUtil.equals(_ctx.getPeriodNum(), specialFirstPeriod) || PeriodUtils.isFirstPeriod(_ctx.getModelNum(), _ctx.getPeriodNum());
            // Only period continue uses period journals; year continue uses year journals.
            JournalTypeEnum journalType = AdjustOperTypeEnum.PERIODCONTINUEOPERATION == adjustOperType ? JournalTypeEnum.PERIOD : JournalTypeEnum.YEAR;
            // 获取延续的分录最新的分录日志
            final Map<Pair<Long, Long>, Set<Long>> specialPeriodSceneMap = new HashMap<>();
            // A concurrent set because the per-bucket queries below add to it from pool threads.
            final Set<Long> toContinueAdjustIds = new ConcurrentHashSet<>(16);
            long srcYear, srcPeriod, srcScene;
            // For period continue outside the first period, the source is the previous period,
            // crossing into the prior year when needed. specialLastPeriod and specialLastScene
            // override the period or scenario, and the scenario otherwise stays the current one.
            if (AdjustOperTypeEnum.PERIODCONTINUEOPERATION == adjustOperType && !isFirstPeriod) {
                // 非首期 不考虑结转规则 考虑是否指定参数
                String[] yearAndPeriod = PeriodUtils.getLastPeriodIncludeYear(_ctx.getModelNum(), _ctx.getFyNum(), _ctx.getPeriodNum(), true);
                srcYear = MemberReader.findFyMemberByNum(_ctx.getModelNum(), yearAndPeriod[0]).getId();
                srcPeriod = MemberReader.findPeriodMemberByNum(_ctx.getModelNum(), StringUtils.isEmpty(specialLastPeriod) ? yearAndPeriod[1] : specialLastPeriod).getId();
                srcScene = StringUtils.isEmpty(specialLastScene) ? _ctx.getScenarioId() : MemberReader.findScenaMemberByNum(_ctx.getModelNum(), specialLastScene).getId();
            } else {
                // 通过结转规则查询上期场景期间
                Pair<Long, Pair<String, String>> carryList = CarryServiceHelper.getCarryLast(_ctx.getModelId(), _ctx.getScenarioId(), _ctx.getFyId(), _ctx.getPeriodId());
                // The carry rule gives the source period id on the left and the source year and
                // scenario numbers on the right; the special parameters still override period and
                // scenario.
                srcYear = MemberReader.findFyMemberByNum(_ctx.getModelNum(), carryList.getRight().getLeft()).getId();
                srcPeriod = StringUtils.isNotEmpty(specialLastPeriod) ? MemberReader.findPeriodMemberByNum(_ctx.getModelNum(), specialLastPeriod).getId() : carryList.getLeft();
                srcScene = MemberReader.findScenaMemberByNum(_ctx.getModelNum(), StringUtils.isEmpty(specialLastScene) ? carryList.getRight().getRight() : specialLastScene).getId();
                // 另外需要考虑特殊规则设置中的指定源头场景期间和指定组织的源头场景期间
                if (StringUtils.isEmpty(specialLastPeriod) && StringUtils.isEmpty(specialLastScene) && !ConfigServiceHelper.getBoolParam(_ctx.getModelId(), "isIgnoreContinueSpecSet")) {
                    // 指定组织的源头场景期间判定
                    Map<Long, Pair<String, String>> specialCarryLastMap = CarryServiceHelper.getBatchEntityCarryLast(_ctx.getModelId(), _ctx.getScenarioId(), _ctx.getFyId(), _ctx.getPeriodId(), selectOrgs);
                    specialCarryLastMap.forEach((orgId, periodAndScenePair) -> {
                        selectOrgs.remove(orgId);
                        Pair<Long, Long> key = Pair.of(MemberReader.findPeriodMemberByNum(_ctx.getModelNum(), periodAndScenePair.getLeft()).getId(), MemberReader.findScenaMemberByNum(_ctx.getModelNum(), periodAndScenePair.getRight()).getId());
                        specialPeriodSceneMap.computeIfAbsent(key, k -> Sets.newHashSet()).add(orgId);
                    });
                }
            }
            // The remaining organisations go to the default source pair, merging into a bucket
            // already keyed by the same pair.
            if (!selectOrgs.isEmpty()) {
                // 将剩下的组织纳入 结转规则设置的期间和场景中
                specialPeriodSceneMap.computeIfAbsent(Pair.of(srcPeriod, srcScene), k -> Sets.newHashSet()).addAll(selectOrgs);
            }
            // One query per (period, scenario) bucket runs on the pool, and this call waits for
            // all of them. Every bucket uses the same srcYear and keeps only audited entries of
            // the chosen journal type that are not linkage-sourced.
            ThreadPoolService.runInWaiting4AdjustChildTaskThread(
                    specialPeriodSceneMap.entrySet().stream().map(period2OrgScope -> (IRunner) () ->
                            toContinueAdjustIds.addAll(AdjustQueryServiceHelper.queryAdjustIds(_ctx.getModelId(), period2OrgScope.getKey().getRight(),
                                    srcYear, period2OrgScope.getKey().getLeft(), period2OrgScope.getValue(),
                                    new QFBuilder("adjust.journaltype", "=", journalType.getKey())
                                            .add("adjust.status", "=", RptAdjustStatusEnum.AUDIT.status())
                                            .add("adjust.sourcetype", "!=", ElimRptAdjSourceTypeEnum.LINK.getValue() + "").toList())))
                            .toArray(IRunner[]::new));
            // 排除目标期间已经存在延续分录的分录日志
            QFBuilder currQF = new QFBuilder();
            // Entries already continued into the target period hold their source entry id in
            // extend, so those sources are removed to avoid continuing them twice.
            currQF.add("model", "=", _ctx.getModelId());
            currQF.add("scenario", "=", _ctx.getScenarioId());
            currQF.add("year", "=", _ctx.getFyId());
            currQF.add("period", "=", _ctx.getPeriodId());
            currQF.add("sourcetype", "=", Integer.toString(ElimRptAdjSourceTypeEnum.CONTINUE.getValue()));
            try (DataSet ds = AdjustQueryServiceHelper.queryAdjustElimDataSet(Collections.singleton("extend"),
                    currQF, null, -1)) {
                ds.forEachRemaining(row -> toContinueAdjustIds.remove(row.getLong("extend")));
            }
            // 判空
            if (toContinueAdjustIds.isEmpty()) {
                // Only a warning; the dispatch below still runs with the empty list.
                log.addWarningMsg(String.format(ResManager.loadKDString("%s操作 : 不存在可延续的分录。", "AdjustOperTaskSchedulePlan_2", "fi-bcm-business"), adjustOperType.getName()));
            }
            // The expected count is the number of entries left, which the dispatcher compares with
            // successes to set the status. srcYear is then passed to the tasks through
            // userDefineParam, and the existing log goes down so it is not rebuilt.
            log.setCount(toContinueAdjustIds.size());
            // 更新userDefineParam
            userDefineParam.put("srcYear", srcYear);
            // 提交滚动任务
            log = dispatchOperTaskSync(_ctx, adjustOperType, new ArrayList<>(toContinueAdjustIds), userDefineParam, log);
        } catch (Throwable t) {
            log.addErrorMsg(AdjustmentServiceHelper.toString_Adj(t));
        } finally {
            // Also ends the log when an exception skipped the dispatch; the locks are released on
            // every path.
            log.endLog();
            locker.batchRelease();
        }
        return log;
    }

    // 构建内存传输对象
    private static AdjRecordLog buildAdjRecordLog(AdjustOperationContext _ctx, AdjustOperTypeEnum adjustOperType, int size) {
        // size becomes the expected entry count of the record, and the log is returned already
        // started.
        AdjRecordLog log = new AdjRecordLog();
        log.loadRecord(AdjustOperationThreadHelper.createAdjustOperRecord(adjustOperType, _ctx.getModelId(),
                _ctx.getScenarioId(), _ctx.getFyId(), _ctx.getPeriodId(), size));
        return log.startLog();
    }


    public static void dispatchSaveTaskUnSync(AdjustOperationContext _ctx, Set<Long> adjustIds, Map<String, Object> userDefineParam) {
        ThreadPoolService.runInAdjustOperThread(() -> dispatchSaveTaskSync(_ctx, adjustIds, userDefineParam));
    }

    public static AdjRecordLog dispatchSaveTaskSync(AdjustOperationContext _ctx, Set<Long> adjustIds, Map<String, Object> userDefineParam) {
        // Save runs through the general dispatcher with a newly built log.
        return dispatchOperTaskSync(_ctx, AdjustOperTypeEnum.SAVEOPERATION, new ArrayList<>(adjustIds), userDefineParam, null);
    }

    /**
     * 改变调整日志类型
     *
     * @param tarJournalType 指定目标的调整类型
     */
    public static AdjRecordLog dispatchChangeJournalTypeTaskSync(AdjustOperationContext _ctx, List<Long> adjustIds, JournalTypeEnum tarJournalType) {
        // The target journal type reaches the task under the key TarJournalType.
        return dispatchOperTaskSync(_ctx, AdjustOperTypeEnum.CHANGE_JOURNALTYPE_OPERATION, adjustIds, MapInitHelper.ofMap("TarJournalType", tarJournalType), null);
    }

}
