/*
 * Builds a fixed set of named thread pools when the class loads, registers each underlying
 * executor by name, and offers static entry points that run callers' work on those or delegated
 * pools. Single-runner methods wrap an IRunner with a timing log and hand it, tagged with a
 * BCMThreadPoolDefEnum constant, to BCMThreadPoolService. Blocking methods submit Callables or
 * IRunners straight to a pool field here and wait on a CountDownLatch until every task has
 * finished. Several methods copy the caller's process id and all-in-one marker from ThreadCache
 * into the worker, and each direct submission carries a request context built from the caller's. A
 * static block, which must run after all pool fields exist, subscribes each registered executor to
 * a configuration key so its size can change at runtime.
 */
package kd.fi.bcm.business.allinone.service.thread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.impl.ThreadPoolImpl;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.trace.TraceLog;
import kd.fi.bcm.business.adjust.trace.TraceLogUtil;
import kd.fi.bcm.business.allinone.service.thread.define.BCMThreadPoolDefEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * description：统一的线程池服务
 */
public class ThreadPoolService {

    private static final Log log = LogFactory.getLog(ThreadPoolService.class);

    /**
     * Each name declared here becomes the key of its executor in ThreadPoolExecutorHolder and the
     * prefix of its thread names. With "_pool_maxthread" appended, it is also the configuration
     * key that the static block watches for that pool.
     */
    private static final String pool_name_allInOne = "bcm_allInOne";

    private static final String pool_name_merge = "bcm_allInOne_merge";
    private static final String pool_name_mergechk = "bcm_allInOne_mergechk";

    private static final String pool_name_detail = "bcm_allInOne_detail";
    private static final String pool_name_unit = "bcm_allInOne_unit";
    private static final String pool_name_unitwaiting = "bcm_allInOne_wait";

    /**
     * 集团整合多线程
     */
    private static final String pool_name_Integrate = "bcm_Integrate-detail";
    private static final String pool_name_Integrate_bat = "bcm_Integrate-detail_bat";

    /**
     * 去校里取数
     */
    private static final String pool_name_dataCollect = "bcm_dataCollect";
    private static final String pool_name_dataCollect4org = "bcm_dataCollect4org";

    /**
     * 模型-立方表更新和预览时的线程池
     */
    private static final String pool_name_modelOlap = "bcm_modelolap";

    private static final String pool_name_adjustOper = "bcm_adjustOper";

    /**
     * 专门为校管理的子任务移出而设置的线程池
     */
    private static final String pool_name_adjustChildTaskOper = "bcm_adjustChildTaskOper";

    /**
     * 专门为校管理的调整表和校核的子任务移出而设置的线程池
     */
    private static final String pool_name_checkTaskOper = "bcm_checkTaskOper";

    private static final String pool_name_syncthread = "bcm_syncThreadOpr";

    /**
     * 折算更新/删除 设置为抽取的名称
     */
    private static final String pool_name_convertExtThread = "bcm_syncConvertExtThread";
    /**
     * 折算更新
     */
    private static final String pool_name_convertOlapThread = "bcm_syncConvertOlapThread";

    private static final String pool_name_syncthreadOther = "bcm_syncThreadOprOther";

    private static final String pool_name_fumularCollect = "bcm_cslreportprocess";

    private static final String pool_name_mergechkCollect = "bcm_merge_chk";

    private static final String pool_name_reportlistchk = "bcm_reportlist_chk";

    private static final String pool_name_schedulechk = "bcm_schedule_chk";

    /**
     * 报表清单导出线程池
     */
    private static final String pool_name_reportexport = "bcm_reportexport";
    private static final String pool_name_reportexport2 = "bcm_reportexport2";

    /**
     * 同步模板公式
     */
    private static final String pool_name_syncfumulars = "bcm_sync_formulas";

    /**
     * 独立线程池，负责升级 用户绑定 权限分配
     */
    private static final String pool_name_permUpgrade = "bcm_perm_upgrade";
    /**
     * 独立线程池，负责模型升级
     */
    private static final String pool_name_modelUpgrade = "bcm_model_upgrade";

    /**
     * 更新报表模板的关联信息
     */
    private static final String pool_name_tplLinkInfo = "bcm_tplLinkInfo";

    /**
     * 总账集成线程池
     */
    private static final String pool_name_glIntegrate = "bcm_glIntegrate";

    /**
     * 集团集成后，方案收集状态更新和折算使用
     */
    private static final String pool_name_calAfterIntegrate = "bcm_calAfterIntegrate";

    /**
     * 外部合并线程池
     */
    private static final String pool_name_extMerge = "bcm_extMerge";

    /**
     * 业务规则执行线程池
     */
    private static final String pool_name_bizruleExec = "bcm_BizRuleExecuteThreadPool";

    /**
     * 调整线程池
     */
    public static final String pool_name_adjustunitwaiting = "pool_name_adjustunitwaiting";
    /**
     * Besides naming their pools, these public names seed getCurrentMaxThreadPool, so the sizing
     * property is the name plus the suffix. For example, the detail-task pool is sized by
     * "pool_name_adjustdetailtask_pool_maxthread".
     */
    public static final String pool_name_adjustdetailtask = "pool_name_adjustdetailtask";



    /**
     * 审批记录的线程池
     */
    private static final String pool_name_auditlogs  = "bcm_auditlogs";


    /**
     * Jdk8新特性，异步回调，CompletableFuture传递线程池
     */
    private static final String pool_completableFuture  = "bcm_completableFuture_future";


    /**
     * 外部合并监控线程池
     */
    private static final String pool_mergecontrolmonitor = "bcm_mergecontrolmonitor";





    /**
     * CompletableFuture的线程池，线程数等于CPU数
     */
    private static final int pool_completableFuture_MaxThread = Runtime.getRuntime().availableProcessors();



    /**
     * 调整线程池的最大线程数
     */
    public static final int pool_AdjustUnitWaiting_MaxThread = getCurrentMaxThreadPool(pool_name_adjustunitwaiting, 150);
    /**
     * Read once at class load. With no system property pool_name_adjustdetailtask_pool_maxthread
     * the value is 50. With that property set to 80 it is 80. The value is used as both the core
     * and the maximum of its pool.
     */
    public static final int pool_AdjustDetailTask_MaxThread = getCurrentMaxThreadPool(pool_name_adjustdetailtask, 50);



    /**
     * Integer.getInteger reads a JVM system property and falls back to the default when it is
     * absent or not a valid integer, so an unset "bcm_allInOne_detail_pool_maxthread" gives 50. A
     * zero or negative value here makes the ThreadPoolExecutor constructor throw during class
     * loading. The runtime listener, by contrast, ignores such values.
     */
    private static final int pool_detail_MaxThread = Integer.getInteger("bcm_allInOne_detail_pool_maxthread", 50);
    private static final int pool_unit_MaxThread = Integer.getInteger("bcm_allInOne_unit_pool_maxthread", 50);
    private static final int pool_wait_MaxThread = Integer.getInteger("bcm_allInOne_wait_pool_maxthread", 100);




    /**
     * bcm线程池持有器
     */
    private static final Map<String, ThreadPoolExecutor> ThreadPoolExecutorHolder = new ConcurrentHashMap<>(16);


    /**
     * 线程池对象
     */
    private static final ThreadPool threadPool = BcmThreadPool.createCachedExecutorService(pool_name_allInOne, 20, 20);






    /**
     * Every pool field passes the same number as core and maximum. Since genThreadPoolExecutor
     * uses an unbounded queue, that number is the effective thread cap for the pool.
     */
    private static final ThreadPool threadPoolForMerge = BcmThreadPool.createCachedExecutorService(pool_name_merge, 50, 50);

    /**
     * merge单位之间的指标检查
     */
    private static final ThreadPool threadPoolForMergeCHK = BcmThreadPool.createCachedExecutorService(pool_name_mergechk, 20, 20);

    /**
     * These three pools take their size from the system properties read above rather than from a
     * literal. The same properties drive later runtime resizing.
     */
    private static final ThreadPool threadPool4Detail = BcmThreadPool.createCachedExecutorService(pool_name_detail, pool_detail_MaxThread, pool_detail_MaxThread);
    private static final ThreadPool threadPool4Unit = BcmThreadPool.createCachedExecutorService(pool_name_unit, pool_unit_MaxThread, pool_unit_MaxThread);
    private static final ThreadPool threadPool4UnitWaiting = BcmThreadPool.createCachedExecutorService(pool_name_unitwaiting, pool_wait_MaxThread, pool_wait_MaxThread);

    /**
     * 用户/角色绑定模型升级线程池
     */
    private static final ThreadPool threadUserPermDetail = BcmThreadPool.createCachedExecutorService(pool_name_permUpgrade, 8, 8);
    /**
     * 模型升级线程池
     */
    private static final ThreadPool threadModelPermUpgrade = BcmThreadPool.createCachedExecutorService(pool_name_modelUpgrade, 8, 8);

    /**
     * 集团整合多线程
     */
    private static final ThreadPool threadPoolIntegrateDetail = BcmThreadPool.createCachedExecutorService((pool_name_Integrate), 10, 10);

    private static final ThreadPool threadPoolIntegrateDetailBat = BcmThreadPool.createCachedExecutorService(pool_name_Integrate_bat, 5, 5);

    /**
     * 总账集成线程池
     * 5并发
     */
    private static final ThreadPool threadPool4glIntegrate = BcmThreadPool.createCachedExecutorService(pool_name_glIntegrate, 5, 5);

    /**
     * 集团集成后，方案收集状态更新和折算使用
     * 10并发
     */
    private static final ThreadPool threadPool4CalAfterIntegrate = BcmThreadPool.createCachedExecutorService(pool_name_calAfterIntegrate, 10, 10);

    /**
     * 去校里取数
     */
    private static final ThreadPool threadPool4DataCollect = BcmThreadPool.createCachedExecutorService(pool_name_dataCollect, 5, 5);
    /**
     * Created and registered like the other fields, so its runtime sizing key is
     * "bcm_dataCollect4org_pool_maxthread".
     */
    private static ThreadPool threadPool4DataCollect4org = BcmThreadPool.createCachedExecutorService(pool_name_dataCollect4org, 5, 5);


    /**
     * 模型-立方表更新和预览
     */
    private static final ThreadPool threadPool4ModelOlap = BcmThreadPool.createCachedExecutorService(pool_name_modelOlap, 10, 10);
    /**
     * 校管理—执行校里的调整
     */
    private static final ThreadPool threadPool4AdjustOper = BcmThreadPool.createCachedExecutorService(pool_name_adjustOper, 10, 10);
    /**
     * 校管理—执行校里的调整子任务导出
     */
    private static final ThreadPool threadPool4AdjustChildTaskOper = BcmThreadPool.createCachedExecutorService(pool_name_adjustChildTaskOper, 15, 15);
    /**
     * 校管理里的调整表和校核
     */
    private static final ThreadPool threadPool4CheckTaskOper = BcmThreadPool.createCachedExecutorService(pool_name_checkTaskOper, 10, 10);


    /**
     * 调整线程池
     */

    private static final ThreadPool threadPool_AdjustUnitWaiting =  BcmThreadPool.createCachedExecutorService(pool_name_adjustunitwaiting,pool_AdjustUnitWaiting_MaxThread,pool_AdjustUnitWaiting_MaxThread);

    /**
     * This is the only pool field visible outside the class. It can be passed to
     * runInWaitingTaskThread or to the two-argument runInWaitingMergeControlMonitorThread, both of
     * which accept any ThreadPool.
     */
    public static final ThreadPool threadPool_AdjustDetailTask =  BcmThreadPool.createCachedExecutorService(pool_name_adjustdetailtask,pool_AdjustDetailTask_MaxThread,pool_AdjustDetailTask_MaxThread);



    /**
     * 线程池，为了同步当前上下文
     */
    private static final ThreadPool threadPool4Sync = BcmThreadPool.createCachedExecutorService(pool_name_syncthread, 50, 50);

    /**
     * runInWaiting4Thread submits its tasks directly to this pool.
     */
    private static final ThreadPool threadPool4SyncOther = BcmThreadPool.createCachedExecutorService(pool_name_syncthreadOther, 50, 50);

    /**
     * 汇报单位公式表的层级计算,暂时设置50
     */
    private static final ThreadPool threadPool4FumularCollect = BcmThreadPool.createCachedExecutorService(pool_name_fumularCollect, 50, 50);

    /**
     * 同步模板公式
     */
    private static final ThreadPool threadPool4SyncFumulars = BcmThreadPool.createCachedExecutorService(pool_name_syncfumulars, 1, 1);

    /**
     * merge方案之间检查
     */
    private static final ThreadPool threadPool4MergeChkCollect = BcmThreadPool.createCachedExecutorService(pool_name_mergechkCollect, 15, 15);

    /**
     * 汇报单位、抄表型组织模板指标校验
     */
    private static final ThreadPool threadPool4ReportListChk = BcmThreadPool.createCachedExecutorService(pool_name_reportlistchk, 5, 5);

    /**
     * 上报状态管理 检查线程池
     */
    private static final ThreadPool threadPool4ScheduleChk = BcmThreadPool.createCachedExecutorService(pool_name_schedulechk, 5, 5);

    /**
     * 报表清单导出线程池
     */
    private static final ThreadPool threadPool4ReportExport = BcmThreadPool.createCachedExecutorService(pool_name_reportexport, 5, 5);
    private static final ThreadPool threadPool4ReportExport2 = BcmThreadPool.createCachedExecutorService(pool_name_reportexport2, 10, 10);

    /**
     * 更新报表模板的关联信息
     */
    private static final ThreadPool threadPool4UpdateTplLinkInfo = BcmThreadPool.createCachedExecutorService(pool_name_tplLinkInfo, 10, 10);

    /**
     * 外部合并线程池
     */
    private static final ThreadPool threadPool4ExtMerge = BcmThreadPool.createCachedExecutorService(pool_name_extMerge, 10, 10);

    /**
     * 折算更新/删除抽取使用
     */
    private static final ThreadPool threadPool4SyncConvertExt = BcmThreadPool.createCachedExecutorService(pool_name_convertExtThread, 10, 10);

    /**
     * 折算更新，生成立方表使用
     */
    private static final ThreadPool threadPool4SyncConvertOlap = BcmThreadPool.createCachedExecutorService(pool_name_convertOlapThread, 10, 10);

    /**
     * 业务规则执行线程池
     */
    private static final ThreadPool threadPoolRuleExec = BcmThreadPool.createCachedExecutorService(pool_name_bizruleExec, 10, 10);

    /**
     * 审批记录
     */
    private static final ThreadPool threadAuditLogs = BcmThreadPool.createCachedExecutorService(pool_name_auditlogs, 20, 20);


    /**
     * Sized from the processor count taken at class load, so 8 available processors give 8
     * threads. The size stays fixed unless a change arrives for
     * "bcm_completableFuture_future_pool_maxthread".
     */
    private static final ThreadPool threadPool4CompletableFuture = BcmThreadPool.createCachedExecutorService(pool_completableFuture, pool_completableFuture_MaxThread, pool_completableFuture_MaxThread);



    /**
     * Used by the one-argument runInWaitingMergeControlMonitorThread. With five threads, a sixth
     * concurrent task waits in the queue.
     */
    private static final ThreadPool threadMergeControlMonitor = BcmThreadPool.createCachedExecutorService(pool_mergecontrolmonitor, 5, 5);

    static {
        // 配置项 <池名>_pool_maxthread 变化时，动态调整各线程池的线程数
        ThreadPoolExecutorHolder.forEach((key, value) -> ConfigurationUtil.observeChange(key + "_pool_maxthread", (key1, newValue) -> {
            // The new size comes from Integer.getInteger on the system property, not from the
            // listener's newValue argument. Listeners are attached only to executors already in
            // the holder when this block runs. A pool made later through createExportThreadPool
            // therefore gets none. Each listener keeps the executor it captured, even if the
            // holder entry is later replaced.
            Integer newMaxThread = Integer.getInteger(key + "_pool_maxthread");
            // An absent, non-numeric, zero or negative setting leaves the pool untouched.
            if (newMaxThread != null && newMaxThread > 0) {
                int corePoolSize = value.getCorePoolSize();
                // ThreadPoolExecutor rejects a maximum below the current core size, so a shrinking
                // core is lowered first. Example: core and maximum are 50 and the new value is 20;
                // core drops to 20, the maximum becomes 20, and core is set to 20 again. For a new
                // value of 80, this branch is skipped, the maximum becomes 80, and then core
                // becomes 80.
                if (corePoolSize > newMaxThread) {
                    value.setCorePoolSize(newMaxThread);
                }
                // The core size follows the maximum, because with the unbounded work queue the pool
                // does not start threads beyond the core size.
                value.setMaximumPoolSize(newMaxThread);
                value.setCorePoolSize(newMaxThread);
                // Written only when a change was applied.
                log.info(String.format("--bcm-- threadPool [%s] set core pool size [%d] successfull.", key, newMaxThread));
            }
        }));
    }



    /**
     * Builds the property name by appending "_pool_maxthread" to the pool name. It returns the
     * default when that property is unset or not an integer, and does not check the sign of the
     * value.
     */
    public static int getCurrentMaxThreadPool(String poolName, int defaultSize) {
        return Integer.getInteger(poolName + "_pool_maxthread", defaultSize);
    }



    /**
     * The process id and the all-in-one marker are read here, on the calling thread, and written
     * again inside the task, so the worker's ThreadCache receives the caller's values. The task is
     * handed to BCMThreadPoolService under bcm_syncThreadOpr.
     */
    public static void runInSyncThread(IRunner runner) {
        Object processId = ThreadCache.get("cache_node_prefix");
        boolean isAllInOne = ThreadCache.exists("all_in_one_thread");
        doExecute(BCMThreadPoolDefEnum.bcm_syncThreadOpr, () -> {
            long start = System.currentTimeMillis();
            if (isAllInOne) {
                // Only the marker's presence is copied; the worker always stores true, whatever
                // value the caller had.
                ThreadCache.put("all_in_one_thread", true);
            }
            // When the caller had no process id, hintAllInOneFlag writes nothing. Unlike
            // runInWaiting4Thread, no id is generated here.
            hintAllInOneFlag(processId);

            runner.doRun();
            // Timing starts when the worker begins the task, so queue wait is excluded. If doRun
            // throws, this line is not reached and no timing is logged.
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
        });
    }


    /**
     * Same timing wrapper as runInSyncThread, but no ThreadCache values are carried into the
     * worker.
     */
    public static void runFormularCollectThread(IRunner runner) {
        doExecute(BCMThreadPoolDefEnum.bcm_cslreportprocess, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
        });
    }


    /**
     * Copies no ThreadCache values. The log line, written only when doRun returns normally, gives
     * the run time without queue wait.
     */
    public static void runTemplateFormularsSyncThread(IRunner runner) {
        doExecute(BCMThreadPoolDefEnum.bcm_sync_formulas, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
        });
    }

    /**
     * 外部合并线程池
     *
     * @param runner
     */
    public static void runExtMergeThread(IRunner runner) {
        // Plain timing wrapper under the bcm_extMerge constant. It carries no process id or
        // all-in-one marker.
        doExecute(BCMThreadPoolDefEnum.bcm_extMerge, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
        });
    }



    /**
     * Differs from the plain wrappers only in its log label, "--bcm--merge--chk--spendtime", which
     * lets these runs be told apart in the log.
     */
    public static void runMergeChkThread(IRunner runner) {
        doExecute(BCMThreadPoolDefEnum.bcm_merge_chk, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--merge--chk--spendtime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
        });
    }


    /**
     * Plain timing wrapper under bcm_reportlist_chk, with its own log label.
     */
    public static void runReportListChkThread(IRunner runner) {
        doExecute(BCMThreadPoolDefEnum.bcm_reportlist_chk, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--reportlist--chk--spendtime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
        });
    }


    /**
     * Plain timing wrapper under bcm_schedule_chk, with its own log label.
     */
    public static void runScheduleChkThread(IRunner runner) {
        doExecute(BCMThreadPoolDefEnum.bcm_schedule_chk, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--schedule--chk--spendtime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
        });
    }

    /**
     * 提供一个简单的快速阻塞方法，等待执行完成.若要异步化，请自行处理
     *
     * @param tasks
     * @return
     */
    public static <R> List<R> runInWaiting4Thread(Callable<R>... tasks) {

        // The latch is sized to the number of tasks. With no tasks the count is zero, await
        // returns at once, and an empty list comes back.
        CountDownLatch latch = new CountDownLatch(tasks.length);
        // Workers add results concurrently, hence the synchronized wrapper. Entries appear in
        // completion order, not argument order, so the i-th result need not belong to the i-th
        // task.
        List<R> result = Collections.synchronizedList(new ArrayList<>(tasks.length));

        // Read on the calling thread so that every worker of this call can be given the same
        // process id and marker.
        Object processId = ThreadCache.get("cache_node_prefix");
        boolean isAllInOne = ThreadCache.exists("all_in_one_thread");
        // 没有进程标识时生成一个
        processId = processId == null ? "" + GlobalIdUtil.genGlobalLongId() : processId;
        // The reassigned local is not effectively final, so the lambdas capture this copy. When an
        // id is generated, all tasks of one call share it.
        final Object processId2 = processId;
        for (Callable<R> task : tasks) {
            // Submitted straight to the pool field rather than through doExecute.
            // createRequestContext runs here, once per task, on the calling thread.
            threadPool4SyncOther.submit(() -> {
                try {
                    long start = System.currentTimeMillis();
                    if (isAllInOne) {
                        ThreadCache.put("all_in_one_thread", true);
                    }
                    hintAllInOneFlag(processId2);
                    // The task runs only after the worker's ThreadCache has been given the marker
                    // and the process id.
                    R r = task.call();
                    // Not reached when call throws, so each failed task leaves the list one entry
                    // shorter than the argument array.
                    result.add(r);
                    log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
                    return r;
                } catch (Exception e) {
                    // The wrapped exception stays inside the pooled task. This method ignores the
                    // value returned by submit and does not rethrow, so callers see a failure only
                    // as a shorter list and an error log entry.
                    log.error(e);
                    throw new RuntimeException(e);
                } finally {
                    // Counting down in finally keeps the latch correct for failed tasks too.
                    // Without it, one exception would leave the caller waiting forever.
                    latch.countDown();
                }

            }, createRequestContext());
        }

        try {
            // Blocks with no timeout until every task has counted down. An interrupt is turned
            // into a RuntimeException and the collected results are dropped.
            latch.await();
            return result;
        } catch (InterruptedException e) {
            log.error(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 提供一个简单的快速阻塞方法，等待执行完成.若要异步化，请自行处理
     * 用于调整子任务的数据导出
     *
     * @param tasks
     */
    public static void runInWaiting4AdjustChildTaskThread(IRunner... tasks) {

        CountDownLatch latch = new CountDownLatch(tasks.length);
        // GlobalIdUtil::genStringId is handed to ThreadCache.get as the fallback for an absent
        // cache_node_prefix.
        Object processId = ThreadCache.get("cache_node_prefix", GlobalIdUtil::genStringId);
        boolean isAllInOne = ThreadCache.exists("all_in_one_thread");
        // One TraceLog instance is fetched on the calling thread and set on every worker, so all
        // child tasks of this call share it.
        TraceLog tl_Log = TraceLogUtil.getLogInstance("redis");
        for (IRunner task : tasks) {
            threadPool4AdjustChildTaskOper.submit(() -> {
                try {
                    long start = System.currentTimeMillis();
                    if (isAllInOne) {
                        ThreadCache.put("all_in_one_thread", true);
                    }
                    TraceLogUtil.set(tl_Log);
                    hintAllInOneFlag(processId);
                    task.doRun();
                    log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
                    // No result is kept; the empty string only satisfies the Callable form that
                    // submit takes here.
                    return "";
                } catch (Exception e) {
                    log.error(e);
                    throw new RuntimeException(e);
                } finally {
                    // Same latch rule as runInWaiting4Thread: a failing task still counts down and
                    // its exception does not reach the caller.
                    latch.countDown();
                }

            }, createRequestContext());
        }

        try {
            // Returns only after every child task has finished, successfully or not.
            latch.await();
        } catch (InterruptedException e) {
            log.error(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 在调整子任务线程池中执行导出任务并等待完成
     * @param tasks
     */
    public static void runInWaitingAdjExportTaskThread(IRunner... tasks) {

        // Uses the same pool as runInWaiting4AdjustChildTaskThread but goes through
        // runInWaitingTaskThread. No process id, all-in-one marker or trace log is passed to the
        // workers.
        runInWaitingTaskThread(threadPool4AdjustChildTaskOper,tasks);
    }

    public static void runInWaitingCheckThread(IRunner... tasks) {

        // Blocks until every task has run on the ten-thread check pool.
        runInWaitingTaskThread(threadPool4CheckTaskOper,tasks);
    }

    /**
     * 提供一个简单的快速阻塞方法，等待执行完成.若要异步化，请自行处理
     * 定制任务线程
     * @param tasks
     */
    public static void runInWaitingTaskThread(ThreadPool threadPool,IRunner... tasks) {

        // Generic blocking runner for any ThreadPool. Only the request context travels with each
        // task; ThreadCache values do not. Zero tasks return at once.
        CountDownLatch latch = new CountDownLatch(tasks.length);
        for (IRunner task : tasks) {
            threadPool.submit(() -> {
                try {
                    task.doRun();
                    return "";
                } catch (Exception e) {
                    log.error(e);
                    throw new RuntimeException(e);
                } finally {
                    // Counted down even when doRun throws, so the wait below always ends once
                    // every task has been attempted.
                    latch.countDown();
                }

            }, createRequestContext());
        }

        try {
            // No timeout; an interrupt becomes a RuntimeException.
            latch.await();
        } catch (InterruptedException e) {
            log.error(e);
            throw new RuntimeException(e);
        }
    }


    /**
     * 提供一个简单的快速阻塞方法，等待执行完成.若要异步化，请自行处理
     * <p>
     * 禁用ID设置，这是内部使用
     *
     * @param tasks
     * @return
     */
    public static <R> List<R> runInWaiting4MergeStatusTaskThread(Callable<R>... tasks) {

        // Runs on the shared bcm_allInOne pool field. Only the request context is passed, with no
        // process id or all-in-one marker.
        CountDownLatch latch = new CountDownLatch(tasks.length);
        // A synchronized LinkedList collects results in completion order. Failed tasks contribute
        // no entry.
        List<R> result = Collections.synchronizedList(new LinkedList<>());
        for (Callable<R> task : tasks) {
            threadPool.submit(() -> {
                try {
                    R r = task.call();
                    result.add(r);
                    return r;
                } catch (Exception e) {
                    log.error(e);
                    throw new RuntimeException(e);
                } finally {
                    latch.countDown();
                }

            }, createRequestContext());
        }

        try {
            // Returns after all tasks have counted down, whether or not they succeeded.
            latch.await();
            return result;
        } catch (InterruptedException e) {
            log.error(e);
            throw new RuntimeException(e);
        }
    }


    /**
     * 立方表更新和预览时，使用的线程池
     *
     * @param runner
     */
    public static void runInModelOlapThread(IRunner runner) {
        // Plain timing wrapper under bcm_modelolap; nothing from ThreadCache is carried over.
        doExecute(BCMThreadPoolDefEnum.bcm_modelolap, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
        });
    }


    /**
     * 异步导出报表清单
     *
     * @param runner
     */
    public static void runInReportExportThread(IRunner runner) {
        // Plain timing wrapper under bcm_reportexport.
        doExecute(BCMThreadPoolDefEnum.bcm_reportexport, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
        });
    }


    /**
     * 异步导出报表清单
     *
     * @param runner
     */
    public static void runInReportExportThread2(IRunner runner) {
        // Identical to runInReportExportThread except for the bcm_reportexport2 constant.
        doExecute(BCMThreadPoolDefEnum.bcm_reportexport2, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
        });
    }

    /**
     * 提供一个简单的快速阻塞方法，等待执行完成.若要异步化，请自行处理
     *
     * @param tasks
     * @return
     */
    public static <R> List<R> runInConvertExtWaiting4Thread(List<Callable<R>> tasks) {

        // Takes a List rather than varargs. Otherwise it follows runInWaiting4Thread, except for
        // where the timing is measured.
        CountDownLatch latch = new CountDownLatch(tasks.size());
        List<R> result = Collections.synchronizedList(new ArrayList<>(tasks.size()));

        Object processId = ThreadCache.get("cache_node_prefix");
        boolean isAllInOne = ThreadCache.exists("all_in_one_thread");
        // 没有进程标识时生成一个
        processId = processId == null ? "" + GlobalIdUtil.genGlobalLongId() : processId;
        final Object processId2 = processId;
        // Timing starts before any submission, so the single log line after await covers queueing
        // and the whole batch, unlike the per-task timings elsewhere.
        long start = System.currentTimeMillis();
        for (Callable<R> task : tasks) {
            // No per-task timing log is written here; each worker only restores the marker and id
            // before calling its task.
            threadPool4SyncConvertExt.submit(() -> {
                try {
                    if (isAllInOne) {
                        ThreadCache.put("all_in_one_thread", true);
                    }
                    hintAllInOneFlag(processId2);
                    R r = task.call();
                    result.add(r);
                    return r;
                } catch (Exception e) {
                    log.error(e);
                    throw new RuntimeException(e);
                } finally {
                    latch.countDown();
                }

            }, createRequestContext());
        }

        try {
            latch.await();
            // Logged only after all tasks have counted down, including any that failed.
            log.info(String.format("%s--bcm--runInConvertExt-->cost time: %dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
            return result;
        } catch (InterruptedException e) {
            log.error(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 提供一个简单的快速阻塞方法，等待执行完成.若要异步化，请自行处理
     *
     * @param tasks
     * @return
     */
    public static <R> List<R> runInConvertOlapWaiting4Thread(List<Callable<R>> tasks) {

        // Mirror of runInConvertExtWaiting4Thread on the convert-OLAP pool. The two differ only in
        // pool field and log label.
        CountDownLatch latch = new CountDownLatch(tasks.size());
        List<R> result = Collections.synchronizedList(new ArrayList<>(tasks.size()));

        Object processId = ThreadCache.get("cache_node_prefix");
        boolean isAllInOne = ThreadCache.exists("all_in_one_thread");
        // 没有进程标识时生成一个
        processId = processId == null ? "" + GlobalIdUtil.genGlobalLongId() : processId;
        final Object processId2 = processId;
        // The batch timer covers submission, queue wait and every task until the latch opens.
        long start = System.currentTimeMillis();
        for (Callable<R> task : tasks) {
            threadPool4SyncConvertOlap.submit(() -> {
                try {
                    if (isAllInOne) {
                        ThreadCache.put("all_in_one_thread", true);
                    }
                    hintAllInOneFlag(processId2);
                    R r = task.call();
                    result.add(r);
                    return r;
                } catch (Exception e) {
                    log.error(e);
                    throw new RuntimeException(e);
                } finally {
                    latch.countDown();
                }

            }, createRequestContext());
        }

        try {
            latch.await();
            // Written once per call, after the last task finishes.
            log.info(String.format("%s--bcm--runInConvertOlap-->cost time: %dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
            return result;
        } catch (InterruptedException e) {
            log.error(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 线程池，为了执行校里的调整
     *
     * @param runner
     */
    public static void runInAdjustOperThread(IRunner runner) {

        // Plain timing wrapper under bcm_adjustOper. Compare runInAdjustOperThreadWithProcess,
        // which also carries the process id.
        doExecute(BCMThreadPoolDefEnum.bcm_adjustOper, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
        });
    }

    /**
     * 线程池，为了执行校里的调整,传递当前线程的进程标识
     *
     * @param runner
     */
    public static void runInAdjustOperThreadWithProcess(IRunner runner) {
        // Resolved on the calling thread, with genStringId supplied as the fallback for an absent
        // id.
        Object processId = ThreadCache.get("cache_node_prefix", GlobalIdUtil::genStringId);
        doExecute(BCMThreadPoolDefEnum.bcm_adjustOper, () -> {
            // Only the process id is carried over; the all-in-one marker is not, unlike
            // runInSyncThread.
            hintAllInOneFlag(processId);
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
        });
    }

    public static void runInAdjustDetailTaskThread(IRunner runner) {

        // Plain timing wrapper under the pool_name_adjustdetailtask constant.
        doExecute(BCMThreadPoolDefEnum.pool_name_adjustdetailtask, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
        });
    }

    public static void runInAdjustUnitWaitingThread(IRunner runner) {

        // Plain timing wrapper under the pool_name_adjustunitwaiting constant, the same constant
        // waitInThread4Unit uses.
        doExecute(BCMThreadPoolDefEnum.pool_name_adjustunitwaiting, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
        });
    }



    public static void runInIntegrateThread(IRunner runner) {
        // Plain timing wrapper under bcm_Integrate_detail.
        doExecute(BCMThreadPoolDefEnum.bcm_Integrate_detail, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
        });
    }

    public static void runInIntegrateBatThread(IRunner runner) {
        // Same as runInIntegrateThread but under the separate bcm_Integrate_detail_bat constant.
        doExecute(BCMThreadPoolDefEnum.bcm_Integrate_detail_bat, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
        });
    }

    /**
     * 总账集成
     *
     * @param runner
     */
    public static void runInGlIntegrateThread(IRunner runner) {
        // Plain timing wrapper under bcm_glIntegrate.
        doExecute(BCMThreadPoolDefEnum.bcm_glIntegrate, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
        });
    }

    /**
     * 集团集成后，方案收集状态更新和折算使用
     *
     * @param runner
     */
    public static void runInCalAfterIntegrateThread(IRunner runner) {
        // Plain timing wrapper whose log label names the method instead of "--bcm--".
        doExecute(BCMThreadPoolDefEnum.bcm_calAfterIntegrate, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--runInCalAfterIntegrateThread--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
        });
    }

    /**
     * 更新关联模板信息
     *
     * @param runner
     */
    public static void runInUpdateTemplateLinkInfoThread(IRunner runner) {
        // Fire-and-forget variant; runInUpdateTemplateLinkInfoThreadForCallable is the blocking
        // form that returns results.
        doExecute(BCMThreadPoolDefEnum.bcm_tplLinkInfo, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
        });
    }



    public static void runInThreadForMerge(IRunner runner) {
        // Plain timing wrapper with the "--bcm--merge--spendtime" log label.
        doExecute(BCMThreadPoolDefEnum.bcm_allInOne_merge, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--merge--spendtime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
        });
    }

    public static void runInThreadForMergeChk(IRunner runner) {
        // Plain timing wrapper with the "--bcm--mergechk--spendtime" log label.
        doExecute(BCMThreadPoolDefEnum.bcm_allInOne_mergechk, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--mergechk--spendtime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
        });
    }


    /**
     * @param runner
     * @Deprecated
     */
    @SdkDeprecated
    public static void runInThread(IRunner runner) {

        // Marked deprecated but still runs the runner under bcm_allInOne.
        doExecute(BCMThreadPoolDefEnum.bcm_allInOne, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
        });

    }

    public static void runInThread4Detail(IRunner runner) {

        // Plain timing wrapper under bcm_allInOne_detail.
        doExecute(BCMThreadPoolDefEnum.bcm_allInOne_detail, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
        });

    }

    public static void runInThread4Unit(IRunner runner) {

        // Plain timing wrapper under bcm_allInOne_unit.
        doExecute(BCMThreadPoolDefEnum.bcm_allInOne_unit, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
        });
    }

    public static void waitInThread4Unit(IRunner runner) {

        // Uses the same enum constant as runInAdjustUnitWaitingThread, so the two methods go
        // through one pool definition.
        doExecute(BCMThreadPoolDefEnum.pool_name_adjustunitwaiting, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
        });
    }

    public static void runDataCollectThread(IRunner runner) {

        // Plain timing wrapper under bcm_dataCollect.
        doExecute(BCMThreadPoolDefEnum.bcm_dataCollect, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
        });
    }


    public static void runDataCollect4OrgThread(IRunner runner) {

        // Plain timing wrapper under bcm_dataCollect4org.
        doExecute(BCMThreadPoolDefEnum.bcm_dataCollect4org, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
        });
    }


    public static void upgradeServiceThread(IRunner runner) {
        // Plain timing wrapper under bcm_perm_upgrade.
        doExecute(BCMThreadPoolDefEnum.bcm_perm_upgrade, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
        });
    }

    public static void upgradeModelThread(IRunner runner) {
        // Plain timing wrapper under bcm_model_upgrade.
        doExecute(BCMThreadPoolDefEnum.bcm_model_upgrade, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
        });
    }


    /**
     * 更新关联模板信息，等待全部任务完成并返回结果
     *
     * @param tasks
     * @return
     */
    public static <R> List<R> runInUpdateTemplateLinkInfoThreadForCallable(Callable<R>... tasks) {
        CountDownLatch latch = new CountDownLatch(tasks.length);
        // CopyOnWriteArrayList accepts concurrent adds without an outer lock. Order follows
        // completion, and a failed task adds nothing.
        CopyOnWriteArrayList<R> result = new CopyOnWriteArrayList<>();
        // Only the process id is carried to the workers; the all-in-one marker is not copied here.
        Object processId = ThreadCache.get("cache_node_prefix", GlobalIdUtil::genStringId);
        for (Callable<R> task : tasks) {
            threadPool4UpdateTplLinkInfo.submit(() -> {
                try {
                    long start = System.currentTimeMillis();
                    hintAllInOneFlag(processId);
                    R r = task.call();
                    result.add(r);
                    log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
                    return r;
                } catch (Exception e) {
                    log.error(e);
                    throw new RuntimeException(e);
                } finally {
                    latch.countDown();
                }
            }, createRequestContext());
        }
        try {
            latch.await();
            // Returned after every task has counted down, including failed ones.
            return result;
        } catch (InterruptedException e) {
            log.error(e);
            throw new RuntimeException(e);
        }
    }



    /**
     * 异步执行规则业务规则线程池
     *
     * @param runner
     */
    public static void runRulesAsyncThread(IRunner runner) {

        // Plain timing wrapper under bcm_BizRuleExecuteThreadPool, logged as "batchRules".
        doExecute(BCMThreadPoolDefEnum.bcm_BizRuleExecuteThreadPool, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--batchRules--spendtime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
        });
    }

    /**
     * 异步执行审批日志记录
     *
     * @param runner
     */
    public static void runAuditLogsAsyncThread(IRunner runner) {

        // Timing wrapper under bcm_auditlogs. It shares the "batchRules" log label with
        // runRulesAsyncThread.
        doExecute(BCMThreadPoolDefEnum.bcm_auditlogs, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--batchRules--spendtime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
        });
    }


    /**
     * Jdk8新特性，异步回调，CompletableFuture线程池
     * @param runner
     */
    public static void runCompletableFutureThread(IRunner runner){
        // Timing wrapper under bcm_completableFuture_future, also logged with the "batchRules"
        // label.
        doExecute(BCMThreadPoolDefEnum.bcm_completableFuture_future, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--batchRules--spendtime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
        });
    }

    /**
     * java线程池methods
     *
     * @param threadPoolDef
     * @param runner
     */
    private static void doExecute(BCMThreadPoolDefEnum threadPoolDef, Runnable runner) {
        // Passes the enum constant and the wrapped runnable to BCMThreadPoolService.doExecute.
        // None of this class's ThreadPool fields is referenced on this path.
        BCMThreadPoolService.doExecute(threadPoolDef, runner);
    }

    /**
     * 新建子线程 上下文
     *
     * @return
     */
    public static RequestContext createRequestContext() {
        // Called on the submitting thread, so RequestContext.get() returns the caller's context.
        // Only the client and login IP are copied onto the new thread-pool context.
        RequestContext copy = RequestContextCreator.createForThreadPool();
        copy.setClient(RequestContext.get().getClient());
        copy.setLoginIP(RequestContext.get().getLoginIP());
        return copy;
    }

    private static void hintAllInOneFlag(Object processId) {
        // Writes nothing for a null id or one whose text is empty, leaving the current thread's
        // cache_node_prefix alone. Any other id is stored in its string form.
        if (processId != null && StringUtils.isNotEmpty(processId.toString())) {
            ThreadCache.put("cache_node_prefix", "" + processId);
        }
    }

    ////////////////////////////////////////////////以下为线程池对象持有和创建逻辑////////////////////////////////////////////

    public static ThreadPool createExportThreadPool(String poolName, int coreThread, int maxThread) {
        // Builds a pool with the given sizes and registers it in the holder under poolName,
        // replacing an existing entry with that name. The static block's size listeners were
        // attached at class load, so this pool gets none.
        return BcmThreadPool.createCachedExecutorService(poolName, coreThread, maxThread);
    }

    /**
     * Builds each executor, records it in the holder, and wraps it in the platform's ThreadPool
     * type.
     */
    static class BcmThreadPool {

        /**
         * 核心线程也能销毁
         *
         * @param poolName   线程池名称
         * @param coreThread 核心线程数
         * @param maxThread  最大线程数
         */
        private static ThreadPool createCachedExecutorService(final String poolName, int coreThread, int maxThread) {
            // The raw executor stays reachable through the holder, while callers receive it
            // wrapped by ThreadLifeCycleManager and ThreadPoolImpl.
            return new ThreadPoolImpl(ThreadLifeCycleManager.wrapExecutorService(genThreadPoolExecutor(poolName, coreThread, maxThread)));
        }

        private static ThreadPoolExecutor genThreadPoolExecutor(final String poolName, int coreThread, int maxThread) {
            // With an unbounded LinkedBlockingQueue, the executor never grows past coreThread,
            // because extra threads start only when the queue refuses a task. Example: core 5 with
            // seven tasks at once gives five running and two queued.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(coreThread, maxThread,
                    30L, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    new ThreadFactory() {
                        // One counter per pool, so thread names run poolName-1, poolName-2 and so
                        // on. Numbers are not reused when idle threads exit and new ones start.
                        private final AtomicInteger atomicInteger = new AtomicInteger(0);

                        @Override
                        public Thread newThread(Runnable r) {
                            return new Thread(r, poolName + "-" + atomicInteger.incrementAndGet());
                        }
                    });
            // Core threads also exit after 30 idle seconds, so an unused pool holds no threads and
            // the next task starts a fresh one.
            executor.allowCoreThreadTimeOut(true);
            // put replaces any executor already registered under the same name.
            ThreadPoolExecutorHolder.put(poolName, executor);
            return executor;
        }
    }

    public static ThreadPoolExecutor getTreadPoolByName(String name) {
        // Returns the raw executor registered under that pool name, or null for an unknown name.
        return ThreadPoolExecutorHolder.get(name);
    }


    /**
     * 提供一个简单的快速阻塞方法，等待执行完成.若要异步化，请自行处理
     *
     * @param tasks
     */
    public static void runInWaitingMergeControlMonitorThread(IRunner... tasks) {
        // Delegates to the two-argument overload with the five-thread monitor pool.
        runInWaitingMergeControlMonitorThread(threadMergeControlMonitor, tasks);
    }
    /**
     * 提供一个简单的快速阻塞方法，等待执行完成.若要异步化，请自行处理
     *
     * @param tasks
     */
    public static void runInWaitingMergeControlMonitorThread(ThreadPool threadPool, IRunner... tasks) {

        CountDownLatch latch = new CountDownLatch(tasks.length);

        // Resolved once on the calling thread and shared by every task of this call.
        Object processId = ThreadCache.get("cache_node_prefix", GlobalIdUtil::genStringId);

        for (IRunner task : tasks) {
            threadPool.submit(() -> {
                try {

                    // Only the process id is carried over; no all-in-one marker or timing log.
                    hintAllInOneFlag(processId);
                    task.doRun();
                    return "";
                } catch (Exception e) {
                    log.error(e);
                    throw new RuntimeException(e);
                } finally {
                    // Counted down even when the task throws, so the caller's wait always ends
                    // once each task has been attempted.
                    latch.countDown();
                }

            }, createRequestContext());
        }

        try {
            // No timeout; an interrupt is turned into a RuntimeException.
            latch.await();
        } catch (InterruptedException e) {
            log.error(e);
            throw new RuntimeException(e);
        }
    }


}
