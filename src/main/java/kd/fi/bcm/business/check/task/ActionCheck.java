/*
 * Runs check jobs for merge entities in three modes: a full check over a list of entities, a batch
 * difference process over check record ids grouped by entity, and a batch update of existing check
 * reports. Each mode first builds CheckParam copies of the shared checkParam for each entity and
 * template. It then works entity by entity under a distributed lock keyed by
 * CheckUtil.getMergeEntityForCheckRecordKey. Returned data maps are collected into one result map,
 * and percentage progress is reported through outerTaskCallback. After the entity loop, the smart
 * merge check status is updated for the distinct organisation ids of the input.
 */
package kd.fi.bcm.business.check.task;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.fi.bcm.business.allinone.service.thread.IRunner;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.check.CheckContext;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.check.helper.CheckMsServiceHelper;
import kd.fi.bcm.business.check.helper.CheckServiceHelper;
import kd.fi.bcm.business.check.model.CheckUpdateParam;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Each constructor fills only one of entities, mulMap and updateParams, so an instance supports
 * only the execute method that reads that field: executeCheck, executeBatchDiffProcess or
 * executeUpdateCheck respectively.
 */
public class ActionCheck {

    private CheckParam checkParam;
    /**
     * Receives a percentage computed as finished steps times 100 divided by the total step count,
     * using integer division.
     */
    private Consumer<Integer> outerTaskCallback;
    private List<Tuple<Long, String, String>> entities;
    /**
     * Maps an entity pair to pairs whose p1 is a check template id and p2 a check record id, as
     * read by executeBatchDiffProcess.
     */
    private HashMultimap<Pair<Long,String> , Pair<Long, Long>> mulMap;
    /**
     * Update requests, each carrying its own entity and check template; executeUpdateCheck groups
     * them by entity before running.
     */
    private Set<CheckUpdateParam> updateParams;

    public ActionCheck(CheckParam checkParam, List<Tuple<Long,String,String>> entities, Consumer<Integer> outerTaskCallback) {
        this.checkParam = checkParam;
        this.entities = entities;
        this.outerTaskCallback = outerTaskCallback;
    }

    public ActionCheck(CheckParam checkParam, HashMultimap<Pair<Long, String>, Pair<Long, Long>> mulMap, Consumer<Integer> outerTaskCallback) {
        this.checkParam = checkParam;
        this.mulMap = mulMap;
        this.outerTaskCallback = outerTaskCallback;
    }

    public ActionCheck(CheckParam checkParam, Set<CheckUpdateParam> updateParams, Consumer<Integer> outerTaskCallback) {
        this.checkParam = checkParam;
        this.updateParams = updateParams;
        this.outerTaskCallback = outerTaskCallback;
    }

    /**
     * 执行对账
     */
    public Map<String, Object> executeCheck() {
        // Pool tasks write into the result concurrently, hence the ConcurrentHashMap, which does
        // not accept null keys or values.
        Map<String, Object> result = new ConcurrentHashMap<>(16);
        // When the model's isSupportMultipleCheck flag is on and the template pair carries ids,
        // each entity gets one param per template id; otherwise it gets one param holding the
        // whole template pair.
        boolean isMulCheck = ConfigServiceHelper.getBoolParam(checkParam.getModel().p1, "isSupportMultipleCheck");
        List<IRunner> taskList = new ArrayList<>(16);
        // 单实体所有对账方案
        Multimap<Pair<Long, String>, CheckParam> multimap = LinkedHashMultimap.create();
        for (Tuple<Long, String, String> entity : entities) {
            if (!isMulCheck || checkParam.getCheckTmpl() == null || checkParam.getCheckTmpl().p1 == null) {
                multimap.put(Pair.onePair(entity.p1, entity.p2),
                        new CheckParam(checkParam.getModel(), checkParam.getScene(), checkParam.getYear(), checkParam.getPeriod(),
                                Pair.onePair(entity.p1, entity.p2), checkParam.getCurrency(), checkParam.isIncludeAdj(), checkParam.isGenerateElim(), checkParam.getIcNumbers(), checkParam.getElimType(),
                                checkParam.getCheckTmpl(), checkParam.getCreateTypeEnum()));
                continue;
            }
            //多对账方案
            Arrays.stream((Object[]) checkParam.getCheckTmpl().p1).forEach(
                    tmplId -> multimap.put(Pair.onePair(entity.p1, entity.p2),
                            new CheckParam(checkParam.getModel(), checkParam.getScene(), checkParam.getYear(), checkParam.getPeriod(),
                                    Pair.onePair(entity.p1, entity.p2), checkParam.getCurrency(), checkParam.isIncludeAdj(), checkParam.isGenerateElim(), checkParam.getIcNumbers(), checkParam.getElimType(),
                                    Pair.onePair(new Long[]{(Long) tmplId}, null), checkParam.getCreateTypeEnum())));
        }

        // step counts finished tasks across all entities; with 4 params, finishing the third task
        // reports 3*100/4 = 75.
        AtomicInteger step = new AtomicInteger();
        // totalStep counts params, not entities; it is zero only when entities is empty, and then
        // the loop below never divides by it.
        int totalStep = multimap.values().size();// 进度总数
        multimap.asMap().forEach((entityPair, params) -> {
             String lockKey = CheckUtil.getMergeEntityForCheckRecordKey(checkParam, entityPair);
             // try-with-resources closes the lock once this entity's tasks have been submitted.
             try (DLock lock = DLock.create(lockKey)) {
                 //检查节点-差异定位-单实体对账对账互斥
                 if(checkParam.getCreateTypeEnum() == CheckCreateTypeEnum.CHECKADJUST_CREATE && !lock.tryLock(10000)) {
                     throw new KDBizException(String.format(ResManager.loadKDString("“%s”正在进行对账，请稍后重试。", "CheckService_2", "fi-bcm-business", new Object[0]), entityPair.p2));
                 }

                 // One cache key per entity, shared by all of that entity's params, but set on
                 // them only for the check-adjust create type.
                 String adjustThreadKey = GlobalIdUtil.genStringId();// 检查-差异定位：单实体对账缓存key-贯穿本次任务该组织单元所有对账
                 params.forEach(param->{
                     // 检查节点-差异定位-单实体对账：设置本次缓存key
                     if (checkParam.getCreateTypeEnum() == CheckCreateTypeEnum.CHECKADJUST_CREATE) {
                         param.put("adjust_node_thread", adjustThreadKey);
                     }

                     // Each task calls the check service. A "fail" error code stores its message
                     // under errorInfo, replacing any earlier one. A Map payload is merged in,
                     // with later keys overwriting earlier ones.
                     taskList.add(() -> {
                         CheckResult checkResult = CheckMsServiceHelper.invokeCheckService(param);
                         if (checkResult != null) {
                             if("fail".equals(checkResult.getErrorCode())) {
                                 result.put("errorInfo", checkResult.getMessage());
                             } else if (checkResult.getData() instanceof Map) {
                                 result.putAll((Map) checkResult.getData());
                             }
                         }
                         // 单实体当前进度
                         outerTaskCallback.accept(step.incrementAndGet() * 100 / totalStep);
                     });

                 } );

                 // taskList is shared across entities, so it is submitted and cleared inside each
                 // entity's lock; without the clear, the next entity would resubmit these tasks.
                 if (!taskList.isEmpty()) {
                     // 提交任务
                     ThreadPoolService.runInWaitingCheckThread(taskList.toArray(new IRunner[0]));
                     taskList.clear();
                     // 该实体任务进行完成，更新已完成数量
                     outerTaskCallback.accept( step.get() * 100 / totalStep);
                 }
             }
        });
        // 执行更新智能合并 对账状态
        if (!entities.isEmpty()) {
            // Reached only when no exception left the loop; the org ids are the distinct p1 values
            // of the input entities.
            Set<Long> orgIds = entities.stream().map(e -> e.p1).collect(Collectors.toSet());
            CheckUtil.updateSmartMergeCheckStatus(checkParam.getModel().p1, checkParam.getScene().p1, checkParam.getYear().p1, checkParam.getPeriod().p1, orgIds);
        }
        return result;
    }

    /**
     * 批量差异处理
     */
    public Map<String, Object> executeBatchDiffProcess() {
        // Checks run one after another in the calling thread, so a plain HashMap holds the result,
        // and any exception stops the remaining entities.
        boolean isMulCheck = ConfigServiceHelper.getBoolParam(checkParam.getModel().p1, "isSupportMultipleCheck");
        Map<String, Object> result = new HashMap<>(16);
        // 单实体所有对账方案
        Multimap<Pair<Long, String>, CheckParam> multimap = LinkedHashMultimap.create();
        mulMap.asMap().forEach((entityPair, recordPairs) -> {
            if(isMulCheck) {
                // With multiple checks on, record pairs are grouped by template id into one param
                // per template; for example (t1,r1), (t1,r2) and (t2,r3) give a t1 param with
                // {r1,r2} and a t2 param with {r3}.
                recordPairs.stream().collect(Collectors.groupingBy(d -> d.p1)).forEach((tmplId, datas) -> {
                    CheckParam param = new CheckParam(checkParam.getModel(), checkParam.getScene(), checkParam.getYear(), checkParam.getPeriod(),
                            Pair.onePair(entityPair.p1, entityPair.p2), checkParam.getCurrency(), checkParam.isIncludeAdj(), checkParam.isGenerateElim(), checkParam.getIcNumbers(), checkParam.getElimType(),
                            Pair.onePair(new Long[]{tmplId}, null), checkParam.getCreateTypeEnum());
                    param.put("checkRecordIds", datas.stream().map(d -> d.p2).collect(Collectors.toSet()));
                    //批量调和禁止自动抵消
                    param.setIsAutoElim("0");
                    multimap.put(entityPair, param);
                });
            } else {
                // Otherwise one param per entity carries every record id of the entity, together
                // with the shared template pair.
                CheckParam param = new CheckParam(checkParam.getModel(), checkParam.getScene(), checkParam.getYear(), checkParam.getPeriod(),
                        Pair.onePair(entityPair.p1, entityPair.p2), checkParam.getCurrency(), checkParam.isIncludeAdj(), checkParam.isGenerateElim(), checkParam.getIcNumbers(), checkParam.getElimType(),
                        checkParam.getCheckTmpl(), checkParam.getCreateTypeEnum());
                param.put("checkRecordIds", recordPairs.stream().map(d -> d.p2).collect(Collectors.toSet()));
                //批量调和禁止自动抵消
                param.setIsAutoElim("0");
                multimap.put(entityPair, param);
            }
        });

        // totalStep counts params after grouping, so in multiple-check mode it is the number of
        // distinct entity and template combinations.
        int totalStep = multimap.values().size();// 进度总数
        AtomicInteger step = new AtomicInteger();
        multimap.asMap().forEach((entityPair, params) -> {
            String lockKey = CheckUtil.getMergeEntityForCheckRecordKey(checkParam, entityPair);
            try (DLock lock = DLock.create(lockKey)) {
                //对账互斥
                if (!lock.tryLock()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("“%s”正在进行对账，请稍后重试。", "CheckService_2", "fi-bcm-business", new Object[0]), entityPair.p2));
                }

                String adjustThreadKey = GlobalIdUtil.genStringId();// 批量差异调和缓存key-贯穿本次操作该组织单元所有对账
                params.forEach(param->{
                    // 该组织单元所有对账共用本次缓存key
                    param.put("adjust_node_thread", adjustThreadKey);
                    // Runs the check in this thread, passing the diff pair from checkParam.
                    CheckResult checkResult = CheckServiceHelper.check(new CheckContext(param), checkParam.getDiffPair());
                    if (checkResult != null && "fail".equals(checkResult.getErrorCode())) {
                        result.put("errorInfo", checkResult.getMessage());
                        // Stores the failure message and moves on to the next param; the progress
                        // callback is not called for this param.
                        return;
                    } else if (checkResult != null && checkResult.getData() instanceof Map) {
                        ((Map) checkResult.getData()).forEach((k, v)->{
                            if("newCheckRecordIds".equals(k)) {
                                // newCheckRecordIds values from all params are unioned into one
                                // set, and a non-Set value is ignored; any other key keeps the
                                // last param's value.
                                Set<Object> newCheckRecordIds = (Set<Object>) result.computeIfAbsent("newCheckRecordIds", x -> new HashSet<>(16));
                                if (v instanceof Set) {
                                    newCheckRecordIds.addAll((Set<Object>) v);
                                }
                            } else {
                                result.put(k.toString(), v);
                            }
                        });
                    }
                    // 单实体当前进度
                    outerTaskCallback.accept(step.incrementAndGet() * 100 / totalStep);
                });
            }
        });
        // 更新智能合并对账状态
        if (!mulMap.isEmpty()) {
            // The org ids are the distinct p1 values of the mulMap keys.
            Set<Long> orgIds = mulMap.keySet().stream().map(e -> e.p1).collect(Collectors.toSet());
            CheckUtil.updateSmartMergeCheckStatus(checkParam.getModel().p1, checkParam.getScene().p1, checkParam.getYear().p1, checkParam.getPeriod().p1, orgIds);
        }
        return result;
    }

    /**
     * 批量更新对账
     */
    public Map<String, Object> executeUpdateCheck() {
        // Tasks run in the pool and write here concurrently, so a ConcurrentHashMap is used.
        Map<String, Object> result = new ConcurrentHashMap<>(16);

        AtomicInteger i = new AtomicInteger();
        // totalStep counts update params, so an entity skipped for its lock leaves its steps
        // unreported.
        int totalStep = updateParams.size();
        List<IRunner> taskList = new ArrayList<>(16);
        // Collectors.groupingBy builds a HashMap, so entities are not processed in input order.
        Map<Pair<Long, String>, List<CheckUpdateParam>> entityGroupParams = updateParams.stream().collect(Collectors.groupingBy(CheckUpdateParam::getEntity));
        entityGroupParams.forEach((entityPair, params) -> {
            String lockKey = CheckUtil.getMergeEntityForCheckRecordKey(checkParam, entityPair);
            try (DLock lock = DLock.create(lockKey)) {
                //检查节点-差异定位-单实体更新报告对账互斥
                if (!lock.tryLock(10000)) {
                    result.put("errorInfo", String.format(ResManager.loadKDString("“%s”正在进行对账，请稍后重试。", "CheckService_2", "fi-bcm-business", new Object[0]), entityPair.p2));
                    return;
                }

                // One cache key per entity, shared by all of its update params.
                String adjustCacheNodeKey = GlobalIdUtil.genStringId();
                params.forEach(updateParam -> {
                    // Each update param gets its own CheckParam, using the update param's entity
                    // and a one-element template array built from its own template id.
                    CheckParam param = new CheckParam(checkParam.getModel(), checkParam.getScene(), checkParam.getYear(), checkParam.getPeriod(), updateParam.getEntity(), checkParam.getCurrency(),
                            checkParam.isIncludeAdj(), checkParam.isGenerateElim(), checkParam.getIcNumbers(), checkParam.getElimType(), Pair.onePair(new Long[]{updateParam.getCheckTempl().p1}, null), checkParam.getCreateTypeEnum());
                    param.put("updateParam", updateParam);
                    param.put("adjust_node_thread", adjustCacheNodeKey);
                    taskList.add(() -> {
                        // Catching Throwable means a failing update only writes errorInfo, and the
                        // progress report below still runs for it.
                        try {
                            CheckResult checkResult = CheckMsServiceHelper.invokeCheckService(param);
                            if (checkResult != null) {
                                if("fail".equals(checkResult.getErrorCode())) {
                                    result.put("errorInfo", checkResult.getMessage());
                                } else if (checkResult.getData() instanceof Map) {
                                    result.putAll((Map) checkResult.getData());
                                }
                            }
                        } catch (Throwable throwable) {
                            //捕获异常，防止影响本操作下其他任务执行结果反馈，该单据提示更新异常，并跳过
                            result.put("errorInfo", String.format(ResManager.loadKDString("%1$s执行失败，失败原因为%2$s。", "ActionCheck_1", "fi-bcm-business", new Object[0]), ResManager.loadKDString("更新报告", "ActionCheck_2", "fi-bcm-business", new Object[0]), ThrowableHelper.toString(throwable)));
                        }
                        // 当前进度
                        outerTaskCallback.accept(i.incrementAndGet() * 100 / totalStep);
                    });
                });
                // Submitted and cleared per entity while its lock is held, since taskList is
                // shared across entities.
                if (!taskList.isEmpty()) {
                    // 提交任务
                    ThreadPoolService.runInWaitingCheckThread(taskList.toArray(new IRunner[0]));
                    taskList.clear();
                }
            }
        });
        // 执行更新智能合并状态
        if (!updateParams.isEmpty()) {
            // Org ids come from all update params, including entities skipped for a held lock.
            Set<Long> orgIds = updateParams.stream().map(e -> e.getEntity().p1).collect(Collectors.toSet());
            CheckUtil.updateSmartMergeCheckStatus(checkParam.getModel().p1, checkParam.getScene().p1, checkParam.getYear().p1, checkParam.getPeriod().p1, orgIds);
        }
        return result;
    }
}
