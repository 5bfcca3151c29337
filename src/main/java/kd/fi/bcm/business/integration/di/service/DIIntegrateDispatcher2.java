/*
 * Runs data-integration services for a set of org/scheme pairs of one model, scenario, year,
 * period and currency. Entry points first narrow the pairs by org write permission, period status,
 * merge flow status and quote lock; every dropped pair gets a FAIL execute record and a collect
 * log. Under a distributed lock, existing execute records are reset and missing ones are created.
 * Flow-status, notice and schedule-status rows are then written and linked by id to the contexts
 * handed to each service. submitTask2 runs the services on the integrate pool and can wait on a
 * latch, submitTaskDistribute publishes one message per org, and submitTaskConsume dispatches
 * without filters, lock or waiting.
 */
package kd.fi.bcm.business.integration.di.service;

import com.alibaba.fastjson.JSON;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.IRunner;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.integration.di.ctx.DIContextParam;
import kd.fi.bcm.business.integration.di.ctx.DIIIntegrateContext;
import kd.fi.bcm.business.integration.di.ctx.DIIntegrateContext;
import kd.fi.bcm.business.integration.di.model.DimMappingFilter;
import kd.fi.bcm.business.integration.di.util.DIImportDataUtil;
import kd.fi.bcm.business.integration.mapping.MappingContext;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.CustOperationContexts;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.integration.CheckStatusEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.enums.integration.ExecuteOperationEnum;
import kd.fi.bcm.common.enums.integration.FlowStatusEnum;
import kd.fi.bcm.common.enums.integration.NoticeStatusEnum;
import kd.fi.bcm.common.enums.integration.di.DIOperationEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.mq.MQCommonPublisher;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;

public class DIIntegrateDispatcher2 {
    /**
     * Custom-parameter key for the schedule log id; it is read by submitTaskDistribute and
     * submitTaskConsume to link schedule status rows to execute records.
     */
    private static final String SCHEDULELOGID = "scheduleLogId";

    /**
     * Lock-section failures are logged here with their real cause before being replaced by a
     * generic retry message.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(DIIntegrateDispatcher2.class);


    /**
     * Wraps one service context in a runner and hands it to the integrate thread pool, so the call
     * returns before the service runs. The latch is counted down in finally, so a waiting
     * submitTask2 is released even when the service throws; async callers pass null and nothing is
     * counted.
     */
    private static void execute(DIIIntegrateContext ctx, CountDownLatch downLatch) {
        IRunner runner = () -> {
            try {
                CustOperationContexts.setCustFormIdForIntegrate();
                DIIntegrationNewServiceHelper.execute(ctx);
            } finally {
                if (downLatch != null) {
                    downLatch.countDown();
                }
            }
        };

        ThreadPoolService.runInIntegrateThread(runner);

    }

    /**
     * @param intEntity 参数
     * @param isSync    是否同步
     * @return boolean
     */
    public static boolean submitTask2(IntegrateEntity intEntity, boolean isSync) {
        // Delegates with isForceAwait false, so a synchronous call waits at most 60 seconds for
        // the dispatched services.
        return submitTask2(intEntity, isSync, false);
    }

    /**
     * Returns true when no pairs survive the filters, when called asynchronously, or when a
     * synchronous wait completes. It returns false only when the 60-second timed wait runs out,
     * and the services keep running after that. It throws KDBizException when the lock cannot be
     * taken, when any step under the lock fails, or when building a service context fails.
     */
    public static boolean submitTask2(IntegrateEntity intEntity, boolean isSync , boolean isForceAwait) {
        // 依次过滤：写权限、期间管控、智能合并默认币流程状态、组织版本化
        handleOrgWritePermission(intEntity);
        handlePeriodManager(intEntity);
        handleMergeECFlowstatusOfOrgs(intEntity);
        handleEntVersion(intEntity);

        // An empty pair list after filtering still counts as success; the filters have already
        // written a FAIL record and a collect log for every pair they removed.
        if (intEntity.getOrgSchemePairs().size() == 0) {
            return true;
        }

        Pair<Long, String> model = intEntity.getModel();
        Pair<Long, String> scene = intEntity.getScene();
        Pair<Long, String> year = intEntity.getYear();
        Pair<Long, String> period = intEntity.getPeriod();
        Pair<Long, String> currency = intEntity.getCurrency();
        Set<Long> orgSet = intEntity.getOrgs();
        Set<Long> schemeSet = intEntity.getSchemes();
        String serviceParam = (String) intEntity.getCustomParam(DIContextParam.SERVICE_PARAM);
        // All schemes are loaded in one batch and indexed by id, so the per-pair loops below use
        // map lookups instead of one query per pair.
        DynamicObject[] schemeArray = BusinessDataServiceHelper.load(schemeSet.toArray(),
                MetadataServiceHelper.getDataEntityType("bcm_isscheme"));
        Map<Long, DynamicObject> schemes = Stream.of(schemeArray).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        Map<Long, List<Class<? extends AbstractDIIntegrateService>>> schemeServicesMapping = new HashMap<>();
        // Each scheme's service classes are resolved once through MappingContext; the size of each
        // list sets both the latch count and the per-key service counters below.
        schemes.values().forEach(scheme -> {
            List<Class<? extends AbstractDIIntegrateService>> integrateService = getDIIntegrateService(scheme);
            schemeServicesMapping.put(scheme.getLong("id"), integrateService);
        });
        CountDownLatch downLatch = null;
        if (isSync) {
            // The latch size is the service count of each remaining org/scheme pair's scheme,
            // summed over all pairs, so it matches the number of dispatched services.
            int sizeCount = intEntity.getOrgSchemePairs().stream()
                    .mapToInt(p -> schemeServicesMapping.get(p.p2.p1).size()).sum();
            // Example: two remaining pairs whose schemes have 3 and 2 services give a latch of 5,
            // and each dispatched runner counts it down exactly once.
            downLatch = new CountDownLatch(sizeCount);
        }
        Map<String, DynamicObject> logSchemeMapping = new HashMap<>();
        // The lock name joins the model, scene, year, period and currency numbers, so any two
        // calls on the same combination contend, whatever orgs or schemes they cover.
        DLock lock = DLock.create("DIIntegrateDispatcher2." + model.p2 + scene.p2 + year.p2 + period.p2 + currency.p2);
        try {
            // A bounded tryLock: when another caller holds the same key, this call fails with the
            // retry message instead of blocking.
            if (lock.tryLock(1000)) {
                // With updateStatus true, getExecuteLogs saves the matching existing records reset
                // to READY/LINEUP. They are keyed by org number plus scheme number, the same
                // concatenation used for the lookups below.
                DynamicObject[] existLogs = getExecuteLogs(intEntity, true);
                Stream.of(existLogs).forEach(v -> {
                    logSchemeMapping.put(v.getString("org.number") + v.getString("scheme.number"), v);
                });
                List<DynamicObject> saveObj = new ArrayList<>();
                for (Pair<Pair<Long, String>, Pair<Long, String>> pair : intEntity.getOrgSchemePairs()) {
                    Pair<Long, String> schemePair = pair.p2;
                    Pair<Long, String> org = pair.p1;
                    // Key example: org number O01 and scheme number S02 give O01S02.
                    String schemeKey = org.p2 + schemePair.p2;
                    DynamicObject logDyn = logSchemeMapping.get(schemeKey);
                    // A pair with no existing record gets a new LINEUP record, added both to
                    // saveObj and to the map, so the dispatch loop finds a record for every pair.
                    if (logDyn == null) {
                        setLogSchemeMapping(model.p1, schemePair.p1, org.p1, scene.p1, year.p1, period.p1, currency.p1, saveObj,
                                logSchemeMapping, schemeKey,(DIOperationEnum) intEntity.getCustomParam("operation"));
                    }
                }
                // New records are saved while the lock is still held, so a concurrent caller on
                // the same key finds them as existing records.
                if (saveObj.size() > 0) {
                    SaveServiceHelper.save(saveObj.toArray(new DynamicObject[0]));
                }
            } else {
                throw new KDBizException(ResManager.loadKDString("当前数据有其它用户正在集成，请稍后重试。", "IntegrationNewServiceHelper_16", "fi-bcm-business"));
            }

        }catch(Throwable e){
            // The catch takes Throwable, so the contention exception thrown in the else branch and
            // any load or save failure all surface as the same retry message; the real cause is
            // only logged.
            log.error("update executeLog fail:",e);
            throw new KDBizException(ResManager.loadKDString("当前数据有其它用户正在集成，请稍后重试。", "IntegrationNewServiceHelper_16", "fi-bcm-business"));
        }
        finally {
            if (lock != null) {
                // Unlocked in finally, so a failing save cannot leave the key held.
                lock.unlock();
            }
        }
        // 此处相当于每个方案组的数量都放入缓存中
        // KEY -> 组织编码 + 方案编码 + 币种编码
        // VALUE -> size
        Map<String, Integer> schemeServices = new ConcurrentHashMap<>(3);
        // These maps are passed by reference into every context created below. All services of one
        // org/scheme/currency key therefore share the same counters and messages; concurrent maps
        // are used because the services run on pool threads.
        Map<String, Integer> schemeServicesFail = new ConcurrentHashMap<>(3);
        Map<String, String> schemeServicesFailMsg = new ConcurrentHashMap<>(3);
        Map<String, Integer> insertCount = new ConcurrentHashMap<>(3);
        Map<String, Map<String, String>> schemeServicesLockDim = new ConcurrentHashMap<>(16);
        // Org id to that org's currency pair; the dispatch loop passes each org's entry as
        // orgCurrency.
        Map<Long, Pair<Long, String>> currencys = DimensionServiceHelper.getCurrencyDynaByOrgIds(model.p1, orgSet.toArray(new Long[]{}));
        // callId stamps the flow-status rows, the notice rows and every context of this call;
        // queryNoticeStatusLog finds this call's notice rows by it.
        long callId = System.currentTimeMillis();
        //添加流程节点处理信息
        addFlowStatus(intEntity, logSchemeMapping, callId);
        //添加通知日志
        createNoticeStatusLog(logSchemeMapping, intEntity,callId);
        // Maps execute record id to notice row id; only pairs whose scheme has calculate set have
        // an entry.
        Map<Long, Long> noticeStatusLogMap = queryNoticeStatusLog(callId);
        for (Pair<Pair<Long, String>, Pair<Long, String>> pair : intEntity.getOrgSchemePairs()) {
            DynamicObject scheme = schemes.get(pair.p2.p1);
            Pair<Long, String> schemePair = pair.p2;
            Pair<Long, String> org = pair.p1;
            List<Class<? extends AbstractDIIntegrateService>> services = schemeServicesMapping.get(scheme.getLong("id"));
            String schemeKey = org.p2 + schemePair.p2;
            DynamicObject logDyn = logSchemeMapping.get(schemeKey);
            // Adding the currency number extends the key, e.g. O01S02 plus EC gives O01S02EC. The
            // fail counter, message and lock-dimension keys add fail, failMsg and failMsg-free
            // lockDim suffixes: O01S02ECfail, O01S02ECfailMsg and O01S02EClockDim.
            String serviceSchemeKey = schemeKey + currency.p2;
            Integer serviceNumb = schemeServices.get(serviceSchemeKey);
            // Only the first pair with a given key sets its count, so a repeated pair does not
            // change the stored value from the scheme's service count.
            if (serviceNumb == null) {
                schemeServices.put(serviceSchemeKey, services.size());
            }

            String serviceSchemeKeyFail = serviceSchemeKey + "fail" ;
            Integer serviceNumbFail = schemeServicesFail.get(serviceSchemeKeyFail);
            if (serviceNumbFail == null) {
                schemeServicesFail.put(serviceSchemeKeyFail, 0);
            }

            String serviceSchemeKeyFailMsg = serviceSchemeKeyFail + "Msg" ;
            String serviceNumbFailMsg = schemeServicesFailMsg.get(serviceSchemeKeyFailMsg);
            if (serviceNumbFailMsg == null) {
                schemeServicesFailMsg.put(serviceSchemeKeyFailMsg, "");
            }
            // 用于锁定维度
            String serviceSchemeKeyLockDim = serviceSchemeKey + "lockDim" ;
            Map<String, String> lockMap = schemeServicesLockDim.get(serviceSchemeKeyLockDim);
            if (lockMap == null) {
                schemeServicesLockDim.put(serviceSchemeKeyLockDim,new ConcurrentHashMap<>(16));
            }

            // One context per service class. All of a pair's contexts share its execute record id,
            // the shared maps and servicetotalnum, which is the size of that scheme's service
            // list.
            for (Class<? extends AbstractDIIntegrateService> as : services) {
                try {
                    DIIntegrateContext context = new DIIntegrateContext(model, schemePair, currency, scene, year, period, org, as);
                    context.putCustomParam("issrc", scheme.getString("issrc.number"));
                    context.putCustomParam("orgCurrency", currencys.get(org.p1));
                    // logDyn is present for every pair because the locked section put an existing
                    // or new record into the map for each one.
                    context.putCustomParam("log", logDyn.getLong("id"));
                    context.putCustomParam("servicenum", schemeServices);
                    context.putCustomParam("servicefailnum", schemeServicesFail);
                    context.putCustomParam("servicefailMsg", schemeServicesFailMsg);
                    context.putCustomParam("servicetotalnum", services.size());
                    context.putCustomParam("insertCount", insertCount);
                    context.putCustomParam("schemeServicesLockDim", schemeServicesLockDim);
                    context.putCustomParam(DIContextParam.SERVICE_PARAM, serviceParam);
                    context.putCustomParam("singlemetric", scheme.getString("singlemetric"));
                    context.putCustomParam("textfield", scheme.getString("textfield"));
                    context.putCustomParam("operation", intEntity.getCustomParam("operation"));
                    context.putCustomParam(DIContextParam.FIRST_TYPE, intEntity.getCustomParam(DIContextParam.FIRST_TYPE));
                    context.putCustomParam("executeId", logDyn.getLong("id"));
                    // Only schemes with the calculate flag have a notice row, so only their
                    // contexts carry noticeLogId.
                    if(noticeStatusLogMap.get(logDyn.getLong("id"))!= null){
                        context.putCustomParam("noticeLogId",noticeStatusLogMap.get(logDyn.getLong("id")));
                    }
                    context.putCustomParam("callid",callId);
                    // execute only queues the runner, so failures inside a service never reach
                    // this catch. Only context-building failures do, and they stop the loop while
                    // services already queued keep running.
                    execute(context, downLatch);
                } catch (Exception e) {
                    throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 50));
                }
            }
        }
        if (isSync) {
            try {
                // Forced await has no timeout and always returns true once every dispatched
                // service has counted down.
                if (isForceAwait) {  // 强制等待全部执行完成
                    downLatch.await();
                    return true;
                }
                // The timed wait returns false after 60 seconds if any service is still running;
                // the services are not cancelled.
                return downLatch.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new KDBizException(ThrowableHelper.toString(e));
            }
        } else {
            return true;
        }
    }

    /**
     * A null or zero callId returns an empty map without querying. Otherwise it maps each notice
     * row's execute record id to the notice row id; if one execute record had two rows, the last
     * one loaded wins.
     */
    private static Map<Long, Long> queryNoticeStatusLog(Long callId) {
        Map<Long,Long> noticeLogMap = new HashMap<>(16);
        if(callId != null && 0 != callId){
            QFBuilder builder = new QFBuilder("callid", QCP.equals, callId);
            DynamicObject[] logs = BusinessDataServiceHelper.load("bcm_integration_notice","id,integrateexeclog",builder.toArray());
            for (DynamicObject log : logs) {
                noticeLogMap.put(log.getLong("integrateexeclog.id"),log.getLong("id"));
            }
        }
        return noticeLogMap;
    }

    /**
     * Builds one notice row per pair that has an execute record and whose scheme has the calculate
     * flag. Each row starts as NOT_NEED_NOTIFY, NOT_CALCULATED and RUNNING, is stamped with callId
     * and the current user, and is saved in one batch only when at least one row was built.
     */
    private static void createNoticeStatusLog(Map<String, DynamicObject> logSchemeMapping, IntegrateEntity intEntity, long callId) {
        // Queried once for every scheme of the entity; per-pair membership is tested against this
        // set in the loop.
        Set<Long> needCalculateSchemes = getNeedCalculateSchemes(intEntity.getSchemes());
        List<DynamicObject> logs = new ArrayList<>(logSchemeMapping.size());
        for (Pair<Pair<Long, String>, Pair<Long, String>> pair : intEntity.getOrgSchemePairs()) {
            String schemeKey = pair.p1.p2 + pair.p2.p2;
            DynamicObject schemeLog = logSchemeMapping.get(schemeKey);
            boolean isNeedCalculate = needCalculateSchemes.contains(pair.p2.p1);
            if (schemeLog != null && isNeedCalculate) {
                DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_integration_notice");
                long schemeLogId = schemeLog.getLong("id");
                log.set("id", GlobalIdUtil.genGlobalLongId());
                log.set("callid", callId);
                log.set("integrateexeclog", schemeLogId);
                log.set("userid", RequestContext.get().getCurrUserId());
                log.set("noticestatus", NoticeStatusEnum.NOT_NEED_NOTIFY.getValue());
                log.set("calculatestatus", NoticeStatusEnum.NOT_CALCULATED.getValue());
                log.set("exestatus", CollectStatusEnum.RUNNING.getValue());
                log.set("createdate", new Date());
                logs.add(log);
            }
        }
        if (!logs.isEmpty()) {
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Returns the subset of the given scheme ids whose calculate field is true, or an empty set
     * when none match.
     */
    private static Set<Long> getNeedCalculateSchemes(Set<Long> schemes) {
        QFilter idQf = new QFilter("id", QCP.in, schemes);
        QFilter calculateQf = new QFilter("calculate", QCP.equals, true);
        DynamicObjectCollection ids = QueryServiceHelper.query("bcm_isscheme", "id", new QFilter[]{idQf, calculateQf});
        Set<Long> resIds = new HashSet<>();
        ids.forEach(e -> resIds.add(e.getLong("id")));
        return resIds;
    }

    /**
     * Builds an unsaved LINEUP/READY execute record with a fresh global id and registers it in
     * both saveObj and logSchemeMapping under schemeKey. The caller must save saveObj, and the
     * step comes from the operation through getExecuteOperation.
     */
    private static void setLogSchemeMapping(Long modelId, Long schemeId, Long orgId, Long sceneId, Long yearId, Long periodId, Long currencyId, List<DynamicObject> saveObj, Map<String, DynamicObject> logSchemeMapping, String schemeKey, DIOperationEnum operation) {
        DynamicObject dynaObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemeexecuterec");
        dynaObj.set("id", GlobalIdUtil.genGlobalLongId());
        dynaObj.set("model", modelId);
        dynaObj.set("scheme", schemeId);
        dynaObj.set("org", orgId);
        dynaObj.set("scenario", sceneId);
        dynaObj.set("checkstatus", CheckStatusEnum.READY.getValue());
        dynaObj.set("step",getExecuteOperation(operation));
        dynaObj.set("collectstatus", CollectStatusEnum.LINEUP.getValue());
        dynaObj.set("modifier", RequestContext.get().getCurrUserId());
        dynaObj.set("optime", new Date());
        dynaObj.set("endtime", null);
        dynaObj.set("fy", yearId);
        dynaObj.set("period", periodId);
        dynaObj.set("currency", currencyId);
        dynaObj.set("paramjson", " ");
        saveObj.add(dynaObj);
        logSchemeMapping.put(schemeKey, dynaObj);
    }

    /**
     * Maps the operation to the record's step: null gives ACTION_COLLECT, OpConvert gives
     * TRANSFORMATION, OpExport gives EXPORT and OpImport gives IMPORT. Any other value, such as
     * OpExecuteAll, falls through to ACTION_COLLECT.
     */
    private static String getExecuteOperation(DIOperationEnum operation) {
        String executeOperation = ExecuteOperationEnum.ACTION_COLLECT.getValue();
        if (operation == null) {
            return executeOperation;
        }else if (operation == DIOperationEnum.OpConvert){
            executeOperation = ExecuteOperationEnum.TRANSFORMATION.getValue();
        } else if (operation == DIOperationEnum.OpExport) {
            executeOperation = ExecuteOperationEnum.EXPORT.getValue();
        } else if (operation == DIOperationEnum.OpImport) {
            executeOperation = ExecuteOperationEnum.IMPORT.getValue();
        }
        return executeOperation;
    }

    /**
     * The synchronous case is delegated entirely to submitTask2. The async case applies the same
     * four filters and the same locked record reset, writes schedule status rows, then publishes
     * one message per org instead of running services here. It always returns true unless the lock
     * section throws.
     */
    public static boolean submitTaskDistribute(IntegrateEntity intEntity, boolean isSync) {
        if (isSync) {
            return submitTask2(intEntity, isSync);
        }
        handleOrgWritePermission(intEntity);
        handlePeriodManager(intEntity);
        handleMergeECFlowstatusOfOrgs(intEntity);
        handleEntVersion(intEntity);

        if (intEntity.getOrgSchemePairs().size() == 0) {
            return true;
        }

        Pair<Long, String> model = intEntity.getModel();
        Pair<Long, String> scene = intEntity.getScene();
        Pair<Long, String> year = intEntity.getYear();
        Pair<Long, String> period = intEntity.getPeriod();
        Pair<Long, String> currency = intEntity.getCurrency();
        Map<String, DynamicObject> logSchemeMapping = new HashMap<>();
        DLock lock = DLock.create("DIIntegrateDispatcher2." + model.p2 + scene.p2 + year.p2 + period.p2 + currency.p2);
        try {
            //防重复处理
            if (lock.tryLock(1000)) {
                DynamicObject[] existLogs = getExecuteLogs(intEntity, true);
                Stream.of(existLogs).forEach(v -> logSchemeMapping.put(v.getString("org.number") + v.getString("scheme.number"), v));
                List<DynamicObject> saveObj = new ArrayList<>();
                for (Pair<Pair<Long, String>, Pair<Long, String>> pair : intEntity.getOrgSchemePairs()) {
                    Pair<Long, String> schemePair = pair.p2;
                    Pair<Long, String> org = pair.p1;
                    String schemeKey = org.p2 + schemePair.p2;
                    DynamicObject logDyn = logSchemeMapping.get(schemeKey);
                    if (logDyn == null) {
                        setLogSchemeMapping(model.p1, schemePair.p1, org.p1, scene.p1, year.p1, period.p1, currency.p1, saveObj,
                                logSchemeMapping, schemeKey,(DIOperationEnum) intEntity.getCustomParam("operation"));
                    }
                }
                if (saveObj.size() > 0) {
                    SaveServiceHelper.save(saveObj.toArray(new DynamicObject[0]));
                }
            } else {
                throw new KDBizException(ResManager.loadKDString("当前数据有其它用户正在集成，请稍后重试。", "IntegrationNewServiceHelper_16", "fi-bcm-business"));
            }

        }catch(Throwable e){
            log.error("update executeLog fail:",e);
            throw new KDBizException(ResManager.loadKDString("当前数据有其它用户正在集成，请稍后重试。", "IntegrationNewServiceHelper_16", "fi-bcm-business"));
        }finally {
            if (lock != null) {
                lock.unlock();
            }
        }
        //写入中间状态表
        Long scheduleLogId = (Long) intEntity.getCustomParam(SCHEDULELOGID);
        // Schedule status rows are written only when the caller put a schedule log id into the
        // entity.
        if (scheduleLogId != null) {
            createScheduleStatusLog(scheduleLogId, logSchemeMapping);
        }
        // Groups pairs by org id; for example (O1,S1), (O1,S2), (O2,S1) become two messages, one
        // with two pairs and one with one.
        Map<Long, List<Pair<Pair<Long, String>, Pair<Long, String>>>> pairMap = intEntity.getOrgSchemePairs().stream().collect(Collectors.groupingBy(l -> l.p1.p1));
        pairMap.values().forEach(pairlist -> {
            // The entity is changed before each serialization so each message carries only its own
            // org's pairs. After the loop the entity holds only the last group, in the HashMap's
            // unspecified iteration order.
            intEntity.setOrgSchemePairs(pairlist);
            MQCommonPublisher.publishDIDataIntegration(ObjectSerialUtil.toByteSerialized(intEntity), ConfigServiceHelper.getGlobalBoolParam("isUseSpecialService"));
        });

        return true;
    }

    /**
     * Writes one LINEUP schedule status row for every execute record in the map, both reset and
     * newly created ones, linking it to the schedule log. It saves in one batch only when rows
     * exist.
     */
    private static void createScheduleStatusLog(Long scheduleLogId, Map<String, DynamicObject> logSchemeMapping) {
        List<DynamicObject> logs = new ArrayList<>(logSchemeMapping.size());
        logSchemeMapping.values().forEach(schemeLog -> {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_schedule_statuslog");
            long schemeLogId = schemeLog.getLong("id");
            log.set("id", GlobalIdUtil.genGlobalLongId());
            log.set("integrateexeclog", schemeLogId);
            log.set("schedulelog", scheduleLogId);
            log.set("status", CollectStatusEnum.LINEUP.getValue());
            logs.add(log);
        });
        if (!logs.isEmpty()) {
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Keeps only pairs whose org is not quote-locked for the model, scenario, year and period. The
     * lock check runs once per pair, so an org paired with several schemes is checked several
     * times. Dropped pairs are failed with the not-versioned message.
     */
    private static void handleEntVersion(IntegrateEntity intEntity) {
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = intEntity.getOrgSchemePairs();
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNeed = new ArrayList<>();
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed = new ArrayList<>();
        orgSchemePairs.forEach(p -> {
            boolean isEnver = MergeControlHelper.isQuoteLocked(intEntity.getModel().p1, intEntity.getScene().p1, intEntity.getYear().p1, intEntity.getPeriod().p1, p.p1.p1);
            if (isEnver) {
                // Each filter rebuilds kept and dropped pairs as new Pair objects instead of
                // reusing the originals.
                orgSchemePairsNotNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
            } else {
                orgSchemePairsNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
            }
        });
        intEntity.setOrgSchemePairs(orgSchemePairsNeed);
        writeNotNeedExecuteData(intEntity, orgSchemePairsNotNeed, ResManager.loadKDString("当前组织未版本化，不能执行采集。", "IntegrateDispatcher2_6", "fi-bcm-business"));

    }


    /**
     * Dispatches every pair's services with no filters, no lock and no latch. It returns true once
     * all runners are queued and throws only if building a context fails.
     */
    public static boolean submitTaskConsume(IntegrateEntity intEntity) {
        Pair<Long, String> model = intEntity.getModel();
        Pair<Long, String> scene = intEntity.getScene();
        Pair<Long, String> year = intEntity.getYear();
        Pair<Long, String> period = intEntity.getPeriod();
        Pair<Long, String> currency = intEntity.getCurrency();
        Set<Long> orgSet = intEntity.getOrgs();
        Set<Long> schemeSet = intEntity.getSchemes();
        String serviceParam = (String) intEntity.getCustomParam(DIContextParam.SERVICE_PARAM);

        DynamicObject[] schemeArray = BusinessDataServiceHelper.load(schemeSet.toArray(),
                MetadataServiceHelper.getDataEntityType("bcm_isscheme"));
        Map<Long, DynamicObject> schemes = Stream.of(schemeArray).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        Map<Long, List<Class<? extends AbstractDIIntegrateService>>> schemeServicesMapping = new HashMap<>();
        schemes.values().forEach(scheme -> {
            List<Class<? extends AbstractDIIntegrateService>> integrateService = getDIIntegrateService(scheme);
            schemeServicesMapping.put(scheme.getLong("id"), integrateService);
        });

        // With updateStatus false, matching records are reset in memory but not saved. The map
        // holds only records matching the current pairs, so every pair must already have a record;
        // addFlowStatus and the loop below read its id directly.
        DynamicObject[] existLogs = getExecuteLogs(intEntity, false);
        Map<String, DynamicObject> logSchemeMapping = new HashMap<>();
        Stream.of(existLogs).forEach(v -> logSchemeMapping.put(v.getString("org.number") + v.getString("scheme.number"), v));

        //关联中间表
        Long scheduleLogId = (Long) intEntity.getCustomParam(SCHEDULELOGID);
        // Maps execute record id to schedule status row id; the map is empty when there is no
        // schedule log id.
        Map<Long, Long> scheduleStatusLogMap = queryScheduleStatusLog(scheduleLogId);
        // 此处相当于每个方案组的数量都放入缓存中
        // KEY -> 组织编码 + 方案编码 + 币种编码
        // VALUE -> size
        Map<String, Integer> schemeServices = new ConcurrentHashMap<>(3);
        Map<String, Integer> schemeServicesFail = new ConcurrentHashMap<>(3);
        Map<String, String> schemeServicesFailMsg = new ConcurrentHashMap<>(3);
        Map<String, Integer> insertCount = new ConcurrentHashMap<>(3);
        Map<String, Map<String, String>> schemeServicesLockDim = new ConcurrentHashMap<>(16);
        Map<Long, Pair<Long, String>> currencys = DimensionServiceHelper.getCurrencyDynaByOrgIds(model.p1, orgSet.toArray(new Long[]{}));
        long callId = System.currentTimeMillis();
        //添加流程节点处理信息
        addFlowStatus(intEntity, logSchemeMapping, callId);
        // 为需要计算的方案创建通知日志
        createNoticeStatusLog(logSchemeMapping, intEntity, callId);
        Map<Long, Long> noticeStatusLogMap = queryNoticeStatusLog(callId);
        for (Pair<Pair<Long, String>, Pair<Long, String>> pair : intEntity.getOrgSchemePairs()) {
            DynamicObject scheme = schemes.get(pair.p2.p1);
            Pair<Long, String> schemePair = pair.p2;
            Pair<Long, String> org = pair.p1;
            List<Class<? extends AbstractDIIntegrateService>> services = schemeServicesMapping.get(scheme.getLong("id"));
            String schemeKey = org.p2 + schemePair.p2;
            DynamicObject logDyn = logSchemeMapping.get(schemeKey);
            String serviceSchemeKey = schemeKey + currency.p2;
            Integer serviceNumb = schemeServices.get(serviceSchemeKey);
            if (serviceNumb == null) {
                schemeServices.put(serviceSchemeKey, services.size());
            }

            String serviceSchemeKeyFail = serviceSchemeKey + "fail" ;
            Integer serviceNumbFail = schemeServicesFail.get(serviceSchemeKeyFail);
            if (serviceNumbFail == null) {
                schemeServicesFail.put(serviceSchemeKeyFail, 0);
            }

            String serviceSchemeKeyFailMsg = serviceSchemeKeyFail + "Msg" ;
            String serviceNumbFailMsg = schemeServicesFailMsg.get(serviceSchemeKeyFailMsg);
            if (serviceNumbFailMsg == null) {
                schemeServicesFailMsg.put(serviceSchemeKeyFailMsg, "");
            }
            // 用于锁定维度
            String serviceSchemeKeyLockDim = serviceSchemeKey + "lockDim" ;
            Map<String, String> lockMap = schemeServicesLockDim.get(serviceSchemeKeyLockDim);
            if (lockMap == null) {
                schemeServicesLockDim.put(serviceSchemeKeyLockDim,new ConcurrentHashMap<>(16));
            }
            for (Class<? extends AbstractDIIntegrateService> as : services) {
                try {
                    DIIntegrateContext context = new DIIntegrateContext(model, schemePair, currency, scene, year, period, org, as);
                    context.putCustomParam("issrc", scheme.getString("issrc.number"));
                    context.putCustomParam("orgCurrency", currencys.get(org.p1));
                    context.putCustomParam("log", logDyn.getLong("id"));
                    context.putCustomParam("servicenum", schemeServices);
                    context.putCustomParam("servicefailnum", schemeServicesFail);
                    context.putCustomParam("servicefailMsg", schemeServicesFailMsg);
                    context.putCustomParam("servicetotalnum", services.size());
                    context.putCustomParam("insertCount", insertCount);
                    context.putCustomParam("schemeServicesLockDim", schemeServicesLockDim);
                    context.putCustomParam(DIContextParam.SERVICE_PARAM, serviceParam);
                    context.putCustomParam("singlemetric", scheme.getString("singlemetric"));
                    context.putCustomParam("textfield", scheme.getString("textfield"));
                    context.putCustomParam("operation", intEntity.getCustomParam("operation"));
                    context.putCustomParam(DIContextParam.FIRST_TYPE, intEntity.getCustomParam(DIContextParam.FIRST_TYPE));
                    context.putCustomParam("executeId", logDyn.getLong("id"));
                    if(noticeStatusLogMap.get(logDyn.getLong("id"))!= null){
                        context.putCustomParam("noticeLogId",noticeStatusLogMap.get(logDyn.getLong("id")));
                    }
                    context.putCustomParam("callid",callId);
                    context.putCustomParam("consumer",null);
                    // Forwards the schedule log id under the same key as SCHEDULELOGID, so the
                    // service can update the schedule log as well as its own status row.
                    if(intEntity.getCustomParam("scheduleLogId") != null){
                        context.putCustomParam("scheduleLogId",intEntity.getCustomParam("scheduleLogId"));
                    }
                    if(scheduleStatusLogMap.get(logDyn.getLong("id")) != null){
                        context.putCustomParam("scheduleLog",scheduleStatusLogMap.get(logDyn.getLong("id")));
                    }
                    // A null latch makes this fire-and-forget; nothing waits for these services.
                    execute(context, null);
                } catch (Exception e) {
                    throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 50));
                }
            }
        }
        return true;
    }
    /**
     * For each pair whose scheme has a service flow, writes one START flow-status row linked by
     * callId and the execute record id. The row's param is the JSON of the flow service's inputs,
     * built from the scheme's dimension filter map and the callid/selfExeId parameters. Each
     * scheme is loaded singly per pair, and pairs without a flow are skipped.
     */
    private static void addFlowStatus(IntegrateEntity intEntity,Map<String, DynamicObject> logSchemeMapping,long callId){
        List<DynamicObject> logs = new ArrayList<>(16);
        for (Pair<Pair<Long, String>, Pair<Long, String>> pair : intEntity.getOrgSchemePairs()) {
            Pair<Long, String> schemePair = pair.p2;
            Pair<Long, String> org = pair.p1;
            String schemeKey = org.p2 + schemePair.p2;
            DynamicObject logDyn = logSchemeMapping.get(schemeKey);
            // The pair must already have an execute record in the map; its id becomes both exeid
            // and the selfExeId input parameter.
            long exeid = logDyn.getLong("id");
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemePair.p1, "bcm_isscheme");
            DynamicObject serviceFlow = scheme.getDynamicObject("serviceflow");
            if (serviceFlow == null) {
                continue;
            }
            Map<String, List<DimMappingFilter>> filterMap = DIImportDataUtil.getParamMap(scheme, intEntity.getModel().p1, intEntity.getScene().p1,
                    intEntity.getYear().p1, intEntity.getPeriod().p1, intEntity.getCurrency().p1, org.p1);
            Map<String,Object> otherParam = new HashMap<>(16);
            otherParam.put("serviceParam","");
            otherParam.put("callid",callId);
            otherParam.put("selfExeId",exeid);
            DIServiceFlowService flowService = new DIServiceFlowService(scheme,filterMap,otherParam);
            List<Object> inputs = flowService.getInputs();
            String inputsStr = JSON.toJSONString(inputs);
            // JSON longer than 150 characters is replaced by its MD5 digest; a 200-character input
            // string is stored as the digest, a 120-character one as-is.
            if(inputsStr.length() > 150){
                inputsStr = StringUtils.stringToMD5(inputsStr);
            }
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("di_flowexestatus");
            log.set("id", GlobalIdUtil.genGlobalLongId());
            log.set("callid", callId);
            log.set("exeid", exeid);
            log.set("flownumber", serviceFlow.getString("number"));
            log.set("param", inputsStr);
            log.set("status", FlowStatusEnum.START.getValue());
            log.set("exestatus", FlowStatusEnum.START.getValue());
            logs.add(log);
        }
        if (!logs.isEmpty()) {
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Same shape as queryNoticeStatusLog: null or zero returns an empty map, otherwise execute
     * record id maps to schedule status row id, with the last row loaded winning on duplicates.
     */
    private static Map<Long, Long> queryScheduleStatusLog(Long scheduleLogId) {
        Map<Long,Long> scheduleLogMap = new HashMap<>(16);
        if(scheduleLogId != null && 0 != scheduleLogId){
            QFBuilder builder = new QFBuilder("schedulelog", QCP.equals, scheduleLogId);
            DynamicObject[] logs = BusinessDataServiceHelper.load("bcm_schedule_statuslog","id,integrateexeclog,status",builder.toArray());
            for (DynamicObject log : logs) {
                scheduleLogMap.put(log.getLong("integrateexeclog.id"),log.getLong("id"));
            }
        }
        return scheduleLogMap;

    }

    /**
     * Keeps only pairs whose org the current user may write. Permission is matched once in a batch
     * over all distinct org ids against the model's entity dimension, and pairs without permission
     * are failed with the no-write-permission message.
     */
    private static void handleOrgWritePermission(IntegrateEntity intEntity) {
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        // 模型在此列表中时不做组织写权限校验
        if (modelIds.contains(intEntity.getModel().p1)) {
            return;
        }
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = intEntity.getOrgSchemePairs();
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNeed = new ArrayList<>(10);
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed = new ArrayList<>(10);
        // Id of the entity dimension of the model; the permission match is scoped to it.
        Long orgDimId = DimensionServiceHelper.getIdByNum("bcm_dimension", intEntity.getModel().p1, DimEntityNumEnum.ENTITY.getNumber());
        Set<Long> orgIds = orgSchemePairs.stream().map(p -> p.p1.p1).collect(Collectors.toSet());
        // 筛选出当前用户有写权限的组织
        Set<Long> writePermissionIds = PermissionServiceImpl.getInstance(intEntity.getModel().p1).matchWritePermMembers(orgDimId, "bcm_entitymembertree", orgIds);
        orgSchemePairs.forEach(p -> {
            if (writePermissionIds.contains(p.p1.p1)) {
                orgSchemePairsNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));

            } else {
                orgSchemePairsNotNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
            }
        });
        intEntity.setOrgSchemePairs(orgSchemePairsNeed);
        writeNotNeedExecuteData(intEntity, orgSchemePairsNotNeed, ResManager.loadKDString("当前用户无此组织数据写入权限，无法进行操作。", "IntegrateDispatcher2_0", "fi-bcm-business"));
    }

    /**
     * Runs only when the model's boolean parameter CM012 is true; otherwise the pairs are left
     * unchanged and nothing is written. Orgs are matched by number against the batch of orgs whose
     * datastatus period is open, and every other pair is failed.
     */
    private static void handlePeriodManager(IntegrateEntity intEntity) {
        boolean periodManage = ConfigServiceHelper.getBoolParam(intEntity.getModel().p1, "CM012");
        if (periodManage) {
            List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = intEntity.getOrgSchemePairs();
            List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNeed = new ArrayList<>(10);
            List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed = new ArrayList<>(10);
            Set<String> orgnumberset = orgSchemePairs.stream().map(x -> x.p1.p2).collect(Collectors.toSet());
            Set<String> periodOpenOrgSet = PeriodSettingHelper.batchSelectPeriodStatusOpen(intEntity.getModel().p1, orgnumberset, intEntity.getScene().p1, intEntity.getYear().p1,
                    intEntity.getPeriod().p1, "datastatus");

            orgSchemePairs.forEach(p -> {
                if (periodOpenOrgSet.contains(p.p1.p2)) {
                    orgSchemePairsNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
                } else {
                    orgSchemePairsNotNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
                }
            });
            intEntity.setOrgSchemePairs(orgSchemePairsNeed);
            writeNotNeedExecuteData(intEntity, orgSchemePairsNotNeed, ResManager.loadKDString("当前组织数据期间未开启或已关闭，无法进行操作。", "IntegrateDispatcher2_1", "fi-bcm-business"));
        }
    }

    /**
     * The currency decides which pairs are dropped. With EC or DC, every org in orgSet is dropped.
     * With any other non-empty currency, an org is dropped only when it is in orgSet and its own
     * currency number equals the selected one. An empty currency keeps all pairs. Example:
     * selected USD, org in orgSet with currency CNY is kept.
     */
    private static void handleMergeECFlowstatusOfOrgs(IntegrateEntity intEntity) {
        // 获取智能合并默认币流程已提交或已归档的组织
        Set<Long> orgSet = IntegrationUtil.getMergeECFlowstatusOfOrgs(intEntity.getModel().p1, intEntity.getScene().p1, intEntity.getYear().p1, intEntity.getPeriod().p1, intEntity.getOrgs().toArray(new Long[]{}));
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = intEntity.getOrgSchemePairs();
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNeed = new ArrayList<>();
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed = new ArrayList<>();
        String selectCurrency = intEntity.getCurrency().p2;
        if ("EC".equals(selectCurrency) || "DC".equals(selectCurrency)) {
            orgSchemePairs.forEach(p -> {
                if (orgSet.contains(p.p1.p1)) {
                    orgSchemePairsNotNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
                } else {
                    orgSchemePairsNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
                }
            });
        } else if (StringUtils.isNotEmpty(selectCurrency)) {
            Map<Long, Pair<Long, String>> org2EC = DimensionServiceHelper.getCurrencyDynaByOrgIds(intEntity.getModel().p1, intEntity.getOrgs().toArray(new Long[]{}));
            orgSchemePairs.forEach(p -> {
                if (orgSet.contains(p.p1.p1) && selectCurrency.equals(org2EC.get(p.p1.p1).p2)) {
                    orgSchemePairsNotNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
                } else {
                    orgSchemePairsNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
                }
            });
        } else {
            // Unlike the other branches, this keeps the original pair objects instead of copies.
            orgSchemePairsNeed.addAll(orgSchemePairs);
        }
        intEntity.setOrgSchemePairs(orgSchemePairsNeed);
        writeNotNeedExecuteData(intEntity, orgSchemePairsNotNeed, ResManager.loadKDString("当前组织报表的智能合并默认币流程已提交或已归档，不能执行采集。", "IntegrateDispatcher2_2", "fi-bcm-business"));
    }

    /**
     * Does nothing for an empty list. Otherwise it loads existing records for every dropped org
     * crossed with every dropped scheme, so records for combinations not in the list are loaded
     * too and saved back unchanged. Each dropped pair's record is set to FAIL with the current
     * time, and one collect log carrying errorMsg is written per pair.
     */
    private static void writeNotNeedExecuteData(IntegrateEntity intEntity, List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed, String errorMsg) {
        if (orgSchemePairsNotNeed.size() > 0) {
            Set<Long> orgs = orgSchemePairsNotNeed.stream().map(x -> x.p1.p1).collect(Collectors.toSet());
            Set<Long> schemes = orgSchemePairsNotNeed.stream().map(x -> x.p2.p1).collect(Collectors.toSet());
            QFBuilder filters = new QFBuilder();
            filters.add("model", QCP.equals, intEntity.getModel().p1);
            filters.add("scenario", QCP.equals, intEntity.getScene().p1);
            filters.add("fy", QCP.equals, intEntity.getYear().p1);
            filters.add("period", QCP.equals, intEntity.getPeriod().p1);
            filters.add("currency", QCP.equals, intEntity.getCurrency().p1);
            filters.add("scheme", QCP.in, schemes);
            filters.add("org", QCP.in, orgs);
            DynamicObject[] existRecs = BusinessDataServiceHelper.load("bcm_isschemeexecuterec", "id, org, scheme, optime, collectstatus, modifydate, modifier, copyexe, paramjson, endtime", filters.toArray());
            Map<String, DynamicObject> recSchemeMapping = new HashMap<>();
            Stream.of(existRecs).forEach(v -> recSchemeMapping.put(v.getString("org.number") + v.getString("scheme.number"), v));
            List<DynamicObject> newReclist = new ArrayList<>();
            for (Pair<Pair<Long, String>, Pair<Long, String>> pair : orgSchemePairsNotNeed) {
                Pair<Long, String> schemePair = pair.p2;
                Pair<Long, String> org = pair.p1;
                String schemeKey = org.p2 + schemePair.p2;
                DynamicObject recDyn = recSchemeMapping.get(schemeKey);
                // A new FAIL record has optime, modifydate and endtime all set to now; checkstatus
                // and step are left unset.
                if (recDyn == null) {
                    DynamicObject dynaObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemeexecuterec");
                    dynaObj.set("id", GlobalIdUtil.genGlobalLongId());
                    dynaObj.set("model", intEntity.getModel().p1);
                    dynaObj.set("scheme", schemePair.p1);
                    dynaObj.set("org", org.p1);
                    dynaObj.set("scenario", intEntity.getScene().p1);
                    dynaObj.set("collectstatus", CollectStatusEnum.FAIL.getValue());
                    dynaObj.set("optime", getCurrentDate());
                    dynaObj.set("modifier", RequestContext.get().getCurrUserId());
                    dynaObj.set("modifydate", getCurrentDate());
                    dynaObj.set("endtime", getCurrentDate());
                    dynaObj.set("fy", intEntity.getYear().p1);
                    dynaObj.set("period", intEntity.getPeriod().p1);
                    dynaObj.set("currency", intEntity.getCurrency().p1);
                    dynaObj.set("paramjson", " ");
                    recDyn = dynaObj;
                    newReclist.add(dynaObj);
                } else {
                    recDyn.set("optime", getCurrentDate());
                    recDyn.set("collectstatus", CollectStatusEnum.FAIL.getValue());
                    recDyn.set("modifydate", getCurrentDate());
                    recDyn.set("endtime", getCurrentDate());
                    recDyn.set("modifier", RequestContext.get().getCurrUserId());
                }
                // The collect log is saved here, one save per pair, before the records; it can
                // reference new records because their ids were assigned when built.
                writeExecuteLogs(intEntity, recDyn, errorMsg);
            }

            // New records are not in recSchemeMapping, so they need their own save next to the
            // loaded ones.
            SaveServiceHelper.save(newReclist.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(recSchemeMapping.values().toArray(new DynamicObject[0]));
        }
    }

    /**
     * Builds and saves one FAIL collect log for the record. The org and scheme are read from
     * org_id and scheme_id, falling back to org and scheme when those read 0. For convert, export
     * or execute-all operations, setDIParam adds operation-specific fields.
     */
    private static void writeExecuteLogs(IntegrateEntity intEntity, DynamicObject recDyn, String errorMsg) {
        DynamicObject dyObj = BusinessDataServiceHelper.newDynamicObject("di_isschemecollectlog");
        dyObj.set("id", GlobalIdUtil.genGlobalLongId());
        dyObj.set("model", intEntity.getModel().p1);
        dyObj.set("fy", intEntity.getYear().p1);
        dyObj.set("scenario", intEntity.getScene().p1);
        dyObj.set("period", intEntity.getPeriod().p1);
        dyObj.set("currency", intEntity.getCurrency().p1);
        dyObj.set("org", recDyn.getLong("org_id") == 0 ? recDyn.getLong("org") : recDyn.getLong("org_id"));
        dyObj.set("scheme", recDyn.getLong("scheme_id") == 0 ? recDyn.getLong("scheme") : recDyn.getLong("scheme_id"));
        dyObj.set("error", errorMsg);
        dyObj.set("result", " ");
        dyObj.set("collector", RequestContext.get().getCurrUserId());
        dyObj.set("collectorstate", CollectStatusEnum.FAIL.getValue());
        dyObj.set("collecttime", TimeServiceHelper.now());
        dyObj.set("executerec", recDyn.getLong("id"));
        // The operation is compared through its toString against the numbers of OpConvert,
        // OpExport and OpExecuteAll; any other or missing operation skips setDIParam.
        if ((intEntity.getCustomParam("operation") != null) && intEntity.getCustomParam("operation").toString() != null && (intEntity.getCustomParam("operation").toString().equals(DIOperationEnum.OpConvert.getNumber()) || intEntity.getCustomParam("operation").toString().equals(DIOperationEnum.OpExport.getNumber())||intEntity.getCustomParam("operation").toString().equals(DIOperationEnum.OpExecuteAll.getNumber()))) {
            DIIntegrationNewServiceHelper.setDIParam(dyObj,intEntity.getCustomParam("operation").toString());
        }
        SaveServiceHelper.save(new DynamicObject[]{dyObj});
    }

    /**
     * The current instant, built through the system default zone; the result is the same moment as
     * new Date().
     */
    private static Date getCurrentDate() {
        return Date.from(LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Loads records for the model, scenario, year, period and currency over all entity schemes and
     * orgs. It returns only those matching a current pair by org and scheme id, reset to
     * READY/LINEUP with a fresh optime and the operation's step and cleared modifydate and
     * endtime. They are saved only when updateStatus is true; unmatched loaded records are left
     * out of the result.
     */
    private static DynamicObject[] getExecuteLogs(IntegrateEntity intEntity, boolean updateStatus) {
        QFBuilder filters = new QFBuilder();
        filters.add("model", QCP.equals, intEntity.getModel().p1);
        filters.add("scenario", QCP.equals, intEntity.getScene().p1);
        filters.add("fy", QCP.equals, intEntity.getYear().p1);
        filters.add("period", QCP.equals, intEntity.getPeriod().p1);
        filters.add("currency", QCP.equals, intEntity.getCurrency().p1);
        filters.add("scheme", QCP.in, intEntity.getSchemes());
        filters.add("org", QCP.in, intEntity.getOrgs());
        DynamicObject[] existLogs = BusinessDataServiceHelper.load("bcm_isschemeexecuterec",
                "id, org, scheme, checkstatus, collectstatus,step, modifydate, modifier, copyexe, paramjson, endtime, optime,exeip", filters.toArray());

        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = intEntity.getOrgSchemePairs();
        List<DynamicObject> needSave = new ArrayList<>(10);
        for (DynamicObject log : existLogs) {
            // 重置匹配组织和方案的执行记录状态
            for (Pair<Pair<Long, String>, Pair<Long, String>> pair : orgSchemePairs) {
                // getLong returns a primitive, so == compares values after unboxing the pair's
                // Long ids.
                if (log.getLong("org.id") == pair.p1.p1 && log.getLong("scheme.id") == pair.p2.p1) {
                    log.set("checkstatus", CheckStatusEnum.READY.getValue());
                    log.set("collectstatus", CollectStatusEnum.LINEUP.getValue());
                    log.set("step", getExecuteOperation((DIOperationEnum) intEntity.getCustomParam("operation")));
                    log.set("optime", new Date());
                    log.set("modifydate", null);
                    log.set("endtime", null);
                    log.set("modifier", RequestContext.get().getCurrUserId());
                    needSave.add(log);
                }
            }
        }
        DynamicObject[] needSaveLog = needSave.toArray(new DynamicObject[0]);
        if (updateStatus) {
            SaveServiceHelper.save(needSaveLog);
        }
        return needSaveLog;
    }

    /**
     * Resolves the service classes for one scheme through a MappingContext built on the scheme
     * object.
     */
    private static List<Class<? extends AbstractDIIntegrateService>> getDIIntegrateService(DynamicObject schemeObj) {
        MappingContext context = new MappingContext(schemeObj);
        return context.getDIIntegrateService();
    }

    /**
     * Loads the given member ids from the dimension's member form, adding a dimension filter for
     * the user-defined member tree. If nothing is found it retries against defined property values
     * of the dimension. The pair's first value is 1 for a member-form hit and 2 for the fallback,
     * whose map may still be empty.
     */
    public static Pair<Integer,Map<Object, DynamicObject>> getMember(DynamicObject dimObj, List<Long> membIds) {
        QFilter qf = new QFilter("id", "in", membIds);
        String memberform = dimObj.getString("memberform");
        Long dimId = dimObj.getLong("id");
        boolean isUserDefine = "bcm_userdefinedmembertree".equalsIgnoreCase(memberform);
        Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache(memberform, "number,name",
                isUserDefine ? new QFilter[]{qf, new QFilter("dimension", QCP.equals, dimId)} : qf.toArray());
        if (result.isEmpty()) {
            result = BusinessDataServiceHelper.loadFromCache("bcm_definedpropertyvalue", "number,name,parentid", new QFilter[]{qf, new QFilter("dimension", QCP.equals, dimId)});
            return Pair.onePair(2,result);
        }
        return Pair.onePair(1,result);
    }

}
