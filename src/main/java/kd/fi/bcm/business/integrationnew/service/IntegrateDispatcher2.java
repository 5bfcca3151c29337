/*
 * Runs data-collection integration for sets of organization and scheme pairs, either in this
 * process or by publishing per-organization messages that a consumer later turns back into runs.
 * Each entry point first narrows the pairs through a chain of filters: write permission, open data
 * period, merge flow status, version lock, consolidated-org rule and currency. Rejected pairs are
 * written as failed execution records with an error log. Surviving pairs get execution records
 * saved under a distributed lock, target data is cleared by the scheme's import mode, and
 * pre-collect business rules run. Then one context per integration service class is submitted to a
 * thread pool, with shared counter maps passed through the context. A static shutdown hook marks
 * any still-running record as failed.
 */
package kd.fi.bcm.business.integrationnew.service;

import com.google.common.collect.Sets;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.thread.ManagedThreadFeature;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.service.thread.IRunner;
import kd.fi.bcm.business.allinone.service.thread.JVMShutdownHook;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.integration.IntegrationServiceHelper;
import kd.fi.bcm.business.integration.mapping.MappingContext;
import kd.fi.bcm.business.integration.mapping.MappingService;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.ctx.IntegrateContext;
import kd.fi.bcm.business.integrationnew.util.ISImportModeUtil;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.CustOperationContexts;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.IsConInputTypeEnum;
import kd.fi.bcm.common.enums.integration.CheckStatusEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.enums.integration.ExecuteOperationEnum;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.enums.integration.NoticeStatusEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecMethodEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.mq.MQCommonPublisher;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

/**
 * Every member is static and there are no mutable fields; per-run state lives in local maps that
 * are handed to each context, and the only class-level side effect is the shutdown hook registered
 * when the class loads.
 */
public class IntegrateDispatcher2 {
	
    /**
     * Custom-parameter key. When the entity carries a value under it, that value is copied into
     * the batch field of newly created execution records and into every service context.
     */
    private static final String BATCHNAME = "batchname";
    
    /**
     * Custom-parameter key. When the entity carries a value under it, the pre-collect clearing of
     * target data is skipped for every pair, and the value is passed on to each service context.
     */
    private static final String SELECT_TEMPLATE = "selecttemplate";

    /**
     * Keys under which the schedule log id, the notice call id and the per-record notice log id
     * travel between the entity, the published message and the service contexts.
     */
    private static final String SCHEDULELOGID = "scheduleLogId";
    private static final String CALLID = "callId";
    private static final String NOTICELOGID = "noticeLogId";

    /**
     * Shared logger; execBizRuleNewByScheme also uses it to wrap each business-rule run between
     * startWatch and infoEnd.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(IntegrateDispatcher2.class);

    /**
     * Registers the shutdown hook once, at class initialization, so it is in place before any task
     * from this class can be submitted.
     */
    static
    {
        addHook();
    }

    /**
     * Wraps one service run in a runner and hands it to a thread pool, so the call returns before
     * the service finishes. The latch is counted down in a finally block, so a synchronous caller
     * waiting on it is released even when the service throws. Callers set the issrc custom
     * parameter from the scheme's source number.
     */
    private static void execute(IIntegrateContext ctx, final CountDownLatch downLatch)
    {
        String src = (String)ctx.getCustomParam("issrc");
        IRunner runner = () -> {
            try {
                // Sets the custom form id on the pool thread itself, because the runner does not
                // run on the caller's thread.
                CustOperationContexts.setCustFormIdForIntegrate();
                IntegrationNewServiceHelper.execute(ctx);
            }finally {
                // Asynchronous paths pass a null latch, and nothing waits on them.
                if (downLatch != null) {
                    downLatch.countDown();
                }
            }

        };

        // Schemes whose source number is NGACC or KGACC run on the general-ledger integrate pool.
        // Every other source runs on the general integrate pool, so the two kinds do not compete
        // for the same threads.
        if (("NGACC".equals(src)) || ("KGACC".equals(src))) {
            ThreadPoolService.runInGlIntegrateThread(runner);
        } else {
            ThreadPoolService.runInIntegrateThread(runner);
        }
    }
    
    /**
     * On JVM shutdown, fails every execution record still in RUNNING status, writes a failure
     * collect log for each one, and then fails the linked schedule status logs. Without this step
     * those records would stay RUNNING after a restart.
     */
    protected static void addHook()
    {
        JVMShutdownHook.addHook(() -> {
            ManagedThreadFeature managedThreadFeature = new ManagedThreadFeature();
            managedThreadFeature.start();
            QFilter statusFilter = new QFilter("collectstatus", "=", Integer.toString(CollectStatusEnum.RUNNING.getValue()));
            
            DynamicObject[] exeObjs = BusinessDataServiceHelper.load("bcm_isschemeexecuterec", 
                    "id, org, scheme, model, fy, period, collectstatus, modifydate, modifier, endtime,currency,scenario", new QFilter[] { statusFilter });
            
            Set<Long> failedExecLogIds = new HashSet<>(16);
            for (DynamicObject dynObj : exeObjs) {
                // Keeps the record's last modification time, or uses the current time when it is
                // empty. The end time is then copied from it, so the failure appears to end when
                // the record was last touched, not when the JVM stopped.
                dynObj.set("collectstatus", Integer.valueOf(CollectStatusEnum.FAIL.getValue()));
                dynObj.set("modifydate", dynObj.getDate("modifydate") == null ? new Date() : dynObj.getDate("modifydate"));
                dynObj.set("endtime", dynObj.getDate("modifydate"));
                failedExecLogIds.add(dynObj.getLong("id"));
            }
            OperateOption op = OperateOption.create();
            // The updateModifyDate=false option goes with this save so the save is asked not to
            // overwrite the modifydate values chosen above.
            op.setVariableValue("updateModifyDate", "false");
            SaveServiceHelper.save(exeObjs, op);
            // Writes one collect-log row per failed record, all carrying the same shutdown
            // message. The records must have model, fy, period, currency and scenario loaded, and
            // the load above selects exactly those fields.
            writeExecuteLogs(exeObjs, ResManager.loadKDString("集成服务已关闭或停止，任务执行失败。", "IntegrateDispatcher2_5", "fi-bcm-business", new Object[0]));
            
            // Schedule status logs point at execution records through integrateexeclog. Only the
            // ones not already in FAIL are loaded and changed, and the save is skipped when none
            // match.
            if (!failedExecLogIds.isEmpty()) {
                QFilter logFilter = new QFilter("integrateexeclog", "in", failedExecLogIds);
                QFilter statusLogFilter = new QFilter("status", "!=", String.valueOf(CollectStatusEnum.FAIL.getValue()));
                DynamicObject[] scheduleLogs = BusinessDataServiceHelper.load(
                        "bcm_schedule_statuslog", "id,status", new QFilter[] { logFilter,statusLogFilter });
                for (DynamicObject scheduleLog : scheduleLogs) {
                    scheduleLog.set("status", CollectStatusEnum.FAIL.getValue());
                }
                if (scheduleLogs.length > 0) {
                    SaveServiceHelper.save(scheduleLogs);                    
                }
            }
        });
    }

    /**
     * Builds one collect-log row with step A for each execution record and saves them all in one
     * call. An empty array leads to a save with no rows. The model, fy, period, currency and
     * scenario references must be non-null, because their ids are read directly.
     */
    private static void writeExecuteLogs(DynamicObject[] recDyns, String errorMsg)
    {
        List<DynamicObject> logs = new ArrayList(10);
        
        for (DynamicObject recDyn : recDyns) {
            DynamicObject dyObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemecollectlog");
            dyObj.set("id", Long.valueOf(GlobalIdUtil.genGlobalLongId()));
            dyObj.set("model", Long.valueOf(recDyn.getDynamicObject("model").getLong("id")));
            dyObj.set("fy", Long.valueOf(recDyn.getDynamicObject("fy").getLong("id")));
            dyObj.set("period", Long.valueOf(recDyn.getDynamicObject("period").getLong("id")));
            dyObj.set("currency", Long.valueOf(recDyn.getDynamicObject("currency").getLong("id")));
            dyObj.set("scenario", Long.valueOf(recDyn.getDynamicObject("scenario").getLong("id")));
            // The org and scheme ids are read from org_id or scheme_id when non-zero, and
            // otherwise from org or scheme. This lets the method take records in either loaded
            // shape.
            dyObj.set("org", Long.valueOf(recDyn.getLong("org_id") == 0L ? recDyn.getLong("org") : recDyn.getLong("org_id")));
            dyObj.set("scheme", Long.valueOf(recDyn.getLong("scheme_id") == 0L ? recDyn.getLong("scheme") : recDyn.getLong("scheme_id")));
            dyObj.set("dimmembers", " ");
            dyObj.set("datafrom", " ");
            dyObj.set("error", errorMsg);
            dyObj.set("result", " ");
            dyObj.set("collector", RequestContext.get().getUserId());
            dyObj.set("collectorstate", Integer.valueOf(CollectStatusEnum.FAIL.getValue()));
            dyObj.set("collecttime", TimeServiceHelper.now());
            dyObj.set("executerec", Long.valueOf(recDyn.getLong("id")));
            dyObj.set("step", "A");
            
            logs.add(dyObj);
        }
        
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    /**
     * Shorthand for the amount-based run; the entry-integration flag is always false here.
     */
    public static boolean submitTask2(IntegrateEntity intEntity, final boolean isSync, Consumer<IIntegrateContext> consumer)
    {
        return submitTask2(intEntity, isSync, false, consumer);
    }
    
    /**
     * submitTask2 提交集成任务
     * @param intEntity 集成实体
     * @param isSync 是否同步
     * @param isEntryIntergate 模型：true 分录；false 金额    
     * @param consumer 成功后触发
     * @return boolean
     */
    public static boolean submitTask2(IntegrateEntity intEntity, final boolean isSync, boolean isEntryIntergate, final Consumer<IIntegrateContext> consumer)
    {
        // The filters run in this order. Each one replaces the entity's pair list with fresh Pair
        // copies and writes failed records for the pairs it rejects, so each filter sees only what
        // the previous one kept. The currency filter gets null maps, so it only filters and logs.
        handleOrgWritePermission(intEntity);
        handlePeriodManager(intEntity);
        handleMergeECFlowstatusOfOrgs(intEntity);
        handleEntVersion(intEntity);
        handleIsConInput(intEntity);
        handleConversion(intEntity, null, null, null);

        // Every pair was rejected by the filters. Their failures are already logged, so this
        // counts as success.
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

        Boolean isFromSchedule = intEntity.getIsFromSchedule();
        Map<Long, String> orgNumMap = new HashMap<>(16);
        // The organization id to number map is filled only for scheduled runs, and it is added to
        // a context only when non-empty. isFromSchedule is unboxed here, so the entity must carry
        // a non-null value.
        if(isFromSchedule) {
            intEntity.getOrgSchemePairs().forEach(p -> orgNumMap.put(p.p1.p1, p.p1.p2));
        }

        // Maps each organization id to its default currency as an id and number pair. This is used
        // when the selected currency is EC or DC and the organization takes no rate-currency
        // entry.
        Map<Long, Pair<Long, String>> currencys = DimensionServiceHelper.getCurrencyDynaByOrgIds(model.p1, orgSet.toArray(new Long[0]));
        DynamicObject[] schemeArray = BusinessDataServiceHelper.load(schemeSet.toArray(), MetadataServiceHelper.getDataEntityType("bcm_isscheme"));

        Map<Long, DynamicObject> schemes = Stream.of(schemeArray).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        // Service classes per scheme id, resolved through MappingContext. The size of each list is
        // how many contexts and execute calls that scheme produces per pair, and the latch count
        // and per-key service totals are built from it.
        Map<Long, List<Class<? extends AbstractIntegrateService>>> schemeServicesMapping = new HashMap();
        schemes.values().forEach(schemeObj -> {
            List<Class<? extends AbstractIntegrateService>> integrateService = IntegrateDispatcher2.getIntegrateService(schemeObj);
            schemeServicesMapping.put(Long.valueOf(schemeObj.getLong("id")), integrateService);
        });
        
        CountDownLatch downLatch = null;
        if (isSync) {
            // The latch count should equal the number of execute calls. For one org it is the sum
            // over all schemes. For several orgs it is the sum of the service counts of every
            // pair. Example: one org with schemes of 2 and 3 services gives 5. Pairs dropped after
            // a failed clear are counted down below.
            int sizeCount = 0;
            if (orgSet.size() == 1) {
                sizeCount = schemeServicesMapping.values().stream().map(List::size).reduce(Integer::sum).orElse(0);
            } else {
                sizeCount = intEntity.getOrgSchemePairs().stream().mapToInt(p -> schemeServicesMapping.get(p.p2.p1).size()).sum();
            }
            downLatch = new CountDownLatch(sizeCount);
        }
        
        Map<String, DynamicObject> logSchemeMapping = new HashMap();
        // The lock key joins the model, scenario, year and period numbers, so two submissions for
        // the same combination are serialized even when their organizations differ. The lock
        // covers only the writing of execution records and is released before any clearing or
        // service run.
        DLock lock = DLock.create("IntegrateDispatcher2." + model.p2 + scene.p2 + year.p2 + period.p2);
        try {
            if (!lock.tryLock(1000L)) {
                throw new KDBizException(ResManager.loadKDString("当前数据有其它用户正在集成，请稍后重试。", "IntegrationNewServiceHelper_16", "fi-bcm-business", new Object[0]));
            } else {
                // With updateStatus true, matching existing records are reset to READY and LINEUP
                // and saved, so a rerun reuses its record instead of creating a second one.
                DynamicObject[] existLogs = getExecuteLogs(intEntity, currency.p1, model, year, period, orgSet, schemeSet, true, scene);

                // Records are keyed by organization number joined directly to scheme number. For
                // example, org A1 with scheme S2 gives A1S2, and later lookups rebuild the same
                // string from the pair.
                Stream.of(existLogs).forEach(v -> logSchemeMapping.put(v.getString("org.number") + v.getString("scheme.number"), v));

                List<DynamicObject> saveObj = new ArrayList();
                for (Pair<Pair<Long, String>, Pair<Long, String>> pair : intEntity.getOrgSchemePairs()) {
                    Pair<Long, String> schemePair = (Pair)pair.p2;
                    Pair<Long, String> org = (Pair)pair.p1;
                    String schemeKey = org.p2 + schemePair.p2;
                    DynamicObject logDyn = logSchemeMapping.get(schemeKey);
                    // A pair with no record gets a new one in LINEUP status. The new record is
                    // also put into the map, so later steps find a record for every surviving
                    // pair.
                    if (logDyn == null) {
                        DynamicObject dynaObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemeexecuterec");
                        dynaObj.set("id", Long.valueOf(GlobalIdUtil.genGlobalLongId()));
                        dynaObj.set("model", model.p1);
                        dynaObj.set("scheme", schemePair.p1);
                        dynaObj.set("org", org.p1);
                        dynaObj.set("scenario", scene.p1);
                        dynaObj.set("checkstatus", CheckStatusEnum.READY.getValue());
                        dynaObj.set("step", isEntryIntergate ? ExecuteOperationEnum.ENTRY_INTEGRATION.getValue() : ExecuteOperationEnum.ACTION_COLLECT.getValue());
                        if (intEntity.getCustomParam(BATCHNAME) != null) {
                            dynaObj.set("batch", intEntity.getCustomParam(BATCHNAME));                            
                        }
                        
                        dynaObj.set("collectstatus", Integer.valueOf(CollectStatusEnum.LINEUP.getValue()));
                        dynaObj.set("modifier", RequestContext.get().getUserId());
                        dynaObj.set("optime", new Date());
                        dynaObj.set("endtime", null);
                        dynaObj.set("fy", year.p1);
                        dynaObj.set("period", period.p1);
                        dynaObj.set("currency", currency.p1);
                        dynaObj.set("paramjson", " ");
                        
                        saveObj.add(dynaObj);
                        
                        logSchemeMapping.put(schemeKey, dynaObj);
                    }
                }
                if (saveObj.size() > 0) {
                    SaveServiceHelper.save(saveObj.toArray(new DynamicObject[0]));
                }
            }
        } catch (Throwable e) {
            log.error("update executeLog fail:", e);
            throw new KDBizException(ResManager.loadKDString("当前数据有其它用户正在集成，请稍后重试。", "IntegrationNewServiceHelper_16", "fi-bcm-business", new Object[0]));
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
        // These maps are shared by every context in this run, keyed by organization number, scheme
        // number and currency number. They hold the service total, the fail count, the fail
        // message and the locked dimensions. They are concurrent maps because the contexts are
        // handed to pool threads.
        Map<String, Integer> schemeServices = new ConcurrentHashMap(3);
        Map<String, Integer> schemeServicesFail = new ConcurrentHashMap(3);
        Map<String, String> schemeServicesFailMsg = new ConcurrentHashMap(3);

        Map<String, Integer> insertCount = new ConcurrentHashMap(3);//每个子集成服务返回的插入数据量信息

        Map<String, Map<String, String>> schemeServicesLockDim = new ConcurrentHashMap(16);
        // Organizations in this list take their currency from currency4Rate, in order, instead of
        // from their default currency.
        List<Long> rateOrgIdList = IntegrationUtil.getRateOrgIdList(model.p1);
        List<Pair<Long, String>> currency4Rate = intEntity.getCurrency4Rate();

        // Index into currency4Rate. It advances once for each pair whose organization is a rate
        // organization, including pairs skipped for clearing, so the list must be in the same
        // order as the pairs.
        int cnt = 0;
        // Keyed by Pair identity; the execute loop reuses the currency chosen here for each pair.
        Map<Object, Pair<Long, String>> pairCurrencyMap = new IdentityHashMap(16);
        
        // 执行前，先清空数据
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNeed = new ArrayList<>(10);
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed = new ArrayList<>(10);
        String errorInfo = ResManager.loadKDString("执行采集前清数失败。", "IntegrateDispatcher2_7", "fi-bcm-business", new Object[0]);
        for (Pair<Pair<Long, String>, Pair<Long, String>> pair : intEntity.getOrgSchemePairs()) {
            Pair<Long, String> schemePair = (Pair)pair.p2;
            DynamicObject scheme = schemes.get(((Pair)pair.p2).p1);
            // Pairs whose scheme source is the XExtend product get no currency assignment and no
            // clearing in this loop.
            if (!IntegrateProductEnum.XExtendProduct.getNumber().equals(scheme.getString("issrc.number"))) {
                Pair<Long, String> org = (Pair)pair.p1;
                // Example: when the selected currency is EC and the organization is not a rate
                // organization, the organization's default currency from currencys is used. When
                // the selected currency is a concrete one such as USD, the check below overrides
                // any choice with USD for every pair.
                Pair<Long, String> cur = rateOrgIdList.contains(org.p1) ? (Pair)currency4Rate.get(cnt++) : (Pair)currencys.get(org.p1);
                if (!"EC".equals(currency.p2) && !"DC".equals(currency.p2)) {
                    cur = currency;
                }
                pairCurrencyMap.put(pair, cur);

                try {
                    // Clearing is skipped when a template is selected, but the pair still counts
                    // as ready to run.
                    if (intEntity.getCustomParam(SELECT_TEMPLATE) == null) {
                        clearDataByImportMode(model, schemePair, cur, year, period, org, scene);
                    }
                    orgSchemePairsNeed.add(pair);
                } catch (Exception e) {
                    if (e instanceof KDBizException) {
                        errorInfo=e.getMessage();
                    }
                    orgSchemePairsNotNeed.add(pair);
                    log.error(String.format("org:[%1$s],scheme:[%2$s] clearDataByImportMode fail.", new Object[] { ((Pair)pair.p1).p2, ((Pair)pair.p2).p2 }), e);
                }
            } else if (rateOrgIdList.contains(pair.p1.p1)) {
                // 汇率组织占用一个币种序号
                pairCurrencyMap.put(pair, (Pair)currency4Rate.get(cnt++));
            }
        }
        // Dropped pairs get failed records, and the latch is counted down once for each service of
        // each dropped pair. Without this, a synchronous wait would time out waiting on runs that
        // were never submitted.
        if (orgSchemePairsNotNeed.size() > 0) {
            orgSchemePairsNeed.removeAll(orgSchemePairsNotNeed);
            // 将清数失败的过滤掉，并且写日志
            writeNotNeedExecuteData(intEntity, orgSchemePairsNotNeed, errorInfo);
            intEntity.setOrgSchemePairs(orgSchemePairsNeed);
            if (downLatch != null) {
                for (Pair<Pair<Long, String>, Pair<Long, String>> p : orgSchemePairsNotNeed) {
                    for (int i = 0; i < schemeServicesMapping.get(p.p2.p1).size(); i++) {
                        downLatch.countDown();
                    }
                }
            }
        }

        // Pairs are grouped by organization id, and each group gets its own notice call id before
        // its services are submitted.
        Map<Long, List<Pair<Pair<Long, String>, Pair<Long, String>>>> pairMap = intEntity.getOrgSchemePairs().stream().collect(Collectors.groupingBy(l-> l.p1.p1));
        Set<Long> logSet = new HashSet<>(16);
        for (Map.Entry<Long, List<Pair<Pair<Long, String>, Pair<Long, String>>>> entry :pairMap.entrySet()){
            // The entity's pair list is replaced by each group in turn. After the loop it holds
            // only the last group's pairs, and that list is what the synchronous check after the
            // loop measures.
            intEntity.setOrgSchemePairs(entry.getValue());
            // Called with notification off, so notice rows are written only for schemes flagged
            // for recalculation. The call id is stored on the entity only when at least one row is
            // saved.
            createNoticeStatusLog(logSchemeMapping, false, intEntity);
            Long callId = (Long)intEntity.getCustomParam(CALLID);
            Map<Long, Long> noticeStatusLogMap = queryNoticeStatusLog(callId);
            for (Pair<Pair<Long, String>, Pair<Long, String>> pair : intEntity.getOrgSchemePairs()) {
                DynamicObject scheme = schemes.get(((Pair)pair.p2).p1);
                Pair<Long, String> schemePair = (Pair)pair.p2;
                Pair<Long, String> org = (Pair)pair.p1;

                DynamicObject isSchemeSys = scheme.getDynamicObject("isscheme");
                long epdmtaskId = scheme.getLong("epdmtask");
                log.info("epdmtaskId:" + epdmtaskId);
                // The currency chosen in the clearing loop is reused. XExtend pairs of non-rate
                // organizations have no entry there and fall back to the organization's default
                // currency, and a concrete selected currency still overrides both.
                Pair<Long, String> cur = pairCurrencyMap.get(pair);
                if (cur == null) {
                    cur = (Pair)currencys.get(org.p1);
                }
                if (!"EC".equals(currency.p2) && !"DC".equals(currency.p2)) {
                    cur = currency;
                }
                List<Class<? extends AbstractIntegrateService>> services = schemeServicesMapping.get(scheme.getLong("id"));
                String schemeKey = org.p2 + schemePair.p2;
                DynamicObject logDyn = logSchemeMapping.get(schemeKey);
                // The ids of the execution records touched in this run, passed to the progress job
                // so it can follow their status.
                logSet.add(logDyn.getLong("id"));
                // Example: key A1S2 with currency CNY gives A1S2CNY, and the derived keys are
                // A1S2CNYfail, A1S2CNYfailMsg and A1S2CNYlockDim. Each entry is set only when
                // missing, so a repeated key keeps its first total and its running counts.
                String serviceSchemeKey = schemeKey + cur.p2;
                Integer serviceNumb = schemeServices.get(serviceSchemeKey);
                if (serviceNumb == null) {
                    schemeServices.put(serviceSchemeKey, services.size());
                }
                String serviceSchemeKeyFail = serviceSchemeKey + "fail";
                Integer serviceNumbFail = schemeServicesFail.get(serviceSchemeKeyFail);
                if (serviceNumbFail == null) {
                    schemeServicesFail.put(serviceSchemeKeyFail, Integer.valueOf(0));
                }
                String serviceSchemeKeyFailMsg = serviceSchemeKeyFail + "Msg";
                String serviceNumbFailMsg = schemeServicesFailMsg.get(serviceSchemeKeyFailMsg);
                if (serviceNumbFailMsg == null) {
                    schemeServicesFailMsg.put(serviceSchemeKeyFailMsg, "");
                }
                String serviceSchemeKeyLockDim = serviceSchemeKey + "lockDim";
                Map<String, String> lockMap = schemeServicesLockDim.get(serviceSchemeKeyLockDim);
                if (lockMap == null) {
                    schemeServicesLockDim.put(serviceSchemeKeyLockDim, new ConcurrentHashMap<>(16));
                }

                // Runs the scheme's pre-collect business rules once per pair, before any of its
                // services start. Rule failures are only logged, so they never stop the
                // collection.
                execBizRuleNewByScheme(model, org, year, period, cur, scene, schemePair);
                for (Class<? extends AbstractIntegrateService> as : services) {
                    try {
                        // One context per service class. It carries the resolved currency, while
                        // the custom parameter named currency below holds the selected one, which
                        // may be EC or DC.
                        IntegrateContext context = new IntegrateContext(model, schemePair, cur, scene, year, period, org, as);
                        context.putCustomParam("SYSTEM_VERSION", isSchemeSys == null ? null : isSchemeSys.getString("version"));
                        context.putCustomParam("SYSTEM_SSID",
                                isSchemeSys == null ? null : Long.valueOf(isSchemeSys.getLong("id")));
                        context.putCustomParam("BalType", 5);
                        context.putCustomParam("issrc", scheme.getString("issrc.number"));
                        context.putCustomParam("currency", currency);
                        context.putCustomParam("org2currency", currencys);
                        context.putCustomParam("scene", scene);
                        context.putCustomParam("log", logDyn);
                        context.putCustomParam("ssid",
                                isSchemeSys == null ? null : Long.valueOf(isSchemeSys.getLong("id")));
                        context.putCustomParam("epdmtask", Long.valueOf(epdmtaskId));
                        // The shared maps are passed by reference, not copied, so all services of
                        // a run see the same counters.
                        context.putCustomParam("servicenum", schemeServices);
                        context.putCustomParam("servicefailnum", schemeServicesFail);
                        context.putCustomParam("servicefailMsg", schemeServicesFailMsg);
                        context.putCustomParam("servicetotalnum", services.size());
                        context.putCustomParam("insertCount", insertCount);
                        context.putCustomParam("schemeServicesLockDim", schemeServicesLockDim);
                        context.putCustomParam("middlelib", scheme.get("middlelib") == null ? null
                                : ((DynamicObject)scheme.get("middlelib")).getString("number"));
                        // Notice ids are attached only when a notice row was written for this
                        // record, that is, when the scheme is flagged for recalculation.
                        if (noticeStatusLogMap.get(logDyn.getLong("id")) != null) {
                            context.putCustomParam(NOTICELOGID, noticeStatusLogMap.get(logDyn.getLong("id")));
                            context.putCustomParam(CALLID, callId);
                        }
                        context.putCustomParam("consumer", consumer);
                        // 判断是否为计划调度
                        context.putCustomParam("isFromSchedule",isFromSchedule);
                        if (orgNumMap.size() > 0) {
                            context.putCustomParam("orgNumMap",orgNumMap);
                        }
                        // 是否以分录取数
                        context.putCustomParam("isEntryIntergate", isEntryIntergate);
                        
                        if (intEntity.getCustomParam(BATCHNAME) != null) {
                            context.putCustomParam(BATCHNAME, intEntity.getCustomParam(BATCHNAME));                            
                        }
                        
                        if (intEntity.getCustomParam(SELECT_TEMPLATE) != null) {
                            context.putCustomParam(SELECT_TEMPLATE, intEntity.getCustomParam(SELECT_TEMPLATE));                            
                        }

                        execute(context, downLatch);
                    } catch (Exception e) {
                        throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 50));
                    }
                }
            }
        }

        // Only synchronous calls that still have pairs wait on the latch or show progress.
        if ((isSync) && (intEntity.getOrgSchemePairs().size() > 0)) {
            IFormView currentView = (IFormView)intEntity.getCustomParam("currentView");
            // With no view to report to, the method blocks for up to 60 seconds and returns false
            // if some service has not counted down by then.
            if (currentView == null) {
                try {
                    return downLatch.await(60L, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new KDBizException(ThrowableHelper.toString(e));
                }
            }
            // With a view, the method starts a background progress job over the touched records
            // instead of blocking, and the job reports back through the taskcloseback callback.
            AbstractFormPlugin currentPlugin = (AbstractFormPlugin)intEntity.getCustomParam("currentPlugin");
            dispatch(currentView, currentPlugin, logSet);
        }

        return true;
    }

    /**
     * 非EC/DC币种时，过滤掉不能录入所选币种数据的组织
     *
     * @param intEntity 集成实体
     */
    private static void handleConversion(IntegrateEntity intEntity, Map<String, DynamicObject> logSchemeMapping, Map<Long, Long> noticeStatusLogMap, Map<Long, Long> scheduleStatusLogMap) {
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = intEntity.getOrgSchemePairs();
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNeed = new ArrayList<>();
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed = new ArrayList<>();
        String selectCurrency = intEntity.getCurrency().p2;
        // For EC or DC the method returns early and leaves the pair list untouched.
        if ("EC".equals(selectCurrency) || "DC".equals(selectCurrency)) {
            return;
        }

        orgSchemePairs.forEach(p -> {
            Set<String> currencyNumberSet = ConvertServiceHelper.getCanInputDataCurrencyNumberSet(intEntity.getModel().p1, intEntity.getScene().p1,
                    intEntity.getYear().p1, intEntity.getPeriod().p1, p.p1.p1);
            if (currencyNumberSet.contains(selectCurrency)) {
                orgSchemePairsNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
            } else {
                updateStatus(p, logSchemeMapping, noticeStatusLogMap, scheduleStatusLogMap);
                orgSchemePairsNotNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
            }
        });

        // 处理完成后, 将不满足条件的记录过滤掉，并且写日志
        intEntity.setOrgSchemePairs(orgSchemePairsNeed);
        writeNotNeedExecuteData(intEntity, orgSchemePairsNotNeed, ResManager.loadKDString("该组织非本位币未设置不折算，无法进行操作。", "IntegrateDispatcher2_10", "fi-bcm-business", new Object[0]));
    }

    /**
     * Deletes the notice row and fails the schedule status log tied to the pair's execution
     * record. It does nothing when no record map is given or when the pair has no record. When the
     * record map is given, both id maps must be non-null.
     */
    private static void updateStatus(Pair<Pair<Long, String>, Pair<Long, String>> p, Map<String, DynamicObject> logSchemeMapping, Map<Long, Long> noticeStatusLogMap, Map<Long, Long> scheduleStatusLogMap) {
        if (logSchemeMapping == null) {
            return;
        }
        String key = p.p1.p2 + p.p2.p2;
        DynamicObject dynamicObject = logSchemeMapping.get(key);
        if (dynamicObject == null) {
            return;
        }
        long id = dynamicObject.getLong("id");
        Long noticeLogId = noticeStatusLogMap.get(id);
        if (noticeLogId != null) {
            DeleteServiceHelper.delete("bcm_integration_notice", new QFilter[]{new QFilter("id", "=", noticeLogId)});
        }

        Long scheduleLog = scheduleStatusLogMap.get(id);
        if (scheduleLog != null) {
            DynamicObject log = BusinessDataServiceHelper.loadSingle(scheduleLog, "bcm_schedule_statuslog");
            log.set("status", CollectStatusEnum.FAIL.getValue());
            SaveServiceHelper.save(new DynamicObject[] { log });
        }
    }

    /**
     * 过滤采集调度：计算过滤掉的 Pair，并更新其调度日志状态为 FAIL
     *
     * @param beforePairs           过滤前的 orgSchemePairs
     * @param afterPairs            过滤后的 orgSchemePairs
     * @param logSchemeMapping      执行日志映射
     * @param scheduleStatusLogMap  调度日志映射
     */
    protected static void updateScheduleLogForFilteredPairs(
            List<Pair<Pair<Long, String>, Pair<Long, String>>> beforePairs,
            List<Pair<Pair<Long, String>, Pair<Long, String>>> afterPairs,
            Map<String, DynamicObject> logSchemeMapping,
            Map<Long, Long> scheduleStatusLogMap) {
        // The method does nothing without schedule logs, as with manual runs, where
        // queryScheduleStatusLog returns an empty map.
        if (scheduleStatusLogMap == null || scheduleStatusLogMap.isEmpty()) {
            return;
        }
        // 计算被过滤掉的 Pair
        Set<String> afterKeys = afterPairs.stream()
                .map(p -> p.p1.p2 + p.p2.p2)
                .collect(Collectors.toSet());
        // Pairs are compared by their organization and scheme number key rather than as objects,
        // because every filter rebuilds its pairs with Pair.onePair, so the before and after lists
        // never share instances.
        List<Pair<Pair<Long, String>, Pair<Long, String>>> filteredPairs = beforePairs.stream()
                .filter(p -> !afterKeys.contains(p.p1.p2 + p.p2.p2))
                .collect(Collectors.toList());
        updateScheduleLogForPairs(filteredPairs, logSchemeMapping, scheduleStatusLogMap);
    }

    /**
     * 更新指定 Pair 列表的调度日志状态为 FAIL
     *
     * @param pairs                 需要更新的 orgSchemePairs 列表
     * @param logSchemeMapping      执行日志映射
     * @param scheduleStatusLogMap  调度日志映射
     */
    protected static void updateScheduleLogForPairs(
            List<Pair<Pair<Long, String>, Pair<Long, String>>> pairs,
            Map<String, DynamicObject> logSchemeMapping,
            Map<Long, Long> scheduleStatusLogMap) {
        // Nothing is done for empty or null input, so callers may pass the result of a filter that
        // rejected nothing.
        if (scheduleStatusLogMap == null || scheduleStatusLogMap.isEmpty() || pairs == null || pairs.isEmpty()) {
            return;
        }

        // 收集需要更新的 scheduleLogId 列表
        List<Long> scheduleLogIds = new ArrayList<>(pairs.size());
        // Pairs with no execution record, or whose record has no schedule log, are skipped. Only
        // pairs tied to a schedule run are updated.
        for (Pair<Pair<Long, String>, Pair<Long, String>> pair : pairs) {
            String key = pair.p1.p2 + pair.p2.p2;
            DynamicObject logDyn = logSchemeMapping.get(key);
            if (logDyn == null) {
                continue;
            }

            Long scheduleLog = scheduleStatusLogMap.get(logDyn.getLong("id"));
            if (scheduleLog == null) {
                continue;
            }
            scheduleLogIds.add(scheduleLog);
        }

        if (scheduleLogIds.isEmpty()) {
            return;
        }

        // 批量加载调度日志
        DynamicObject[] logObjs = BusinessDataServiceHelper.load(
                scheduleLogIds.toArray(),
                MetadataServiceHelper.getDataEntityType("bcm_schedule_statuslog"));

        // 更新日志状态为 FAIL
        List<DynamicObject> toSave = new ArrayList<>(logObjs.length);
        for (DynamicObject logObj : logObjs) {
            logObj.set("status", CollectStatusEnum.FAIL.getValue());
            toSave.add(logObj);
        }

        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Builds a realtime job that runs the integrate-progress task class as the current user. The
     * time and logSet parameters are passed to that task, and the job can be stopped.
     */
    private static void dispatch(IFormView currentView, AbstractFormPlugin currentPlugin, Set<Long> logSet) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(currentView.getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("任务执行进度", "ReportMultiExportPlugin_47", "fi-bcm-formplugin", new Object[0]));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.fi.bcm.formplugin.intergration.scheme.SubmitIntegrateTask");
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        Map<String, Object> params = new HashMap<>();
        params.put("time", 100);
        params.put("logSet", logSet);
        jobInfo.setParams(params);
        jobInfo.setCanStop(true);
        CloseCallBack closeCallBack = new CloseCallBack(currentPlugin, "taskcloseback");
        
        dispatch(jobInfo, currentView, closeCallBack);
    }
    
    /**
     * Shows the job as a progress form under the given page. The form may be sent to the
     * background and times out after 60*60 = 3600 seconds, and the callback fires when it closes.
     */
    public static void dispatch(JobInfo jobInfo, IFormView view, CloseCallBack closeCallBack){
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCloseCallBack(closeCallBack);
        clientJobInfo.setCanBackground(true);
        clientJobInfo.setTimeout(60 * 60);
        clientJobInfo.setParentPageId(view.getPageId());
        clientJobInfo.setCanStop(true);
        JobForm.dispatch(clientJobInfo, view);
    }

    /**
     * Splits a submission by mode. Synchronous calls and EAS-source pairs run locally through
     * submitTask2. All other pairs are filtered, recorded under the lock and published as one
     * message per organization, and the call returns before any collection runs.
     */
    public static boolean submitTaskDistribute(IntegrateEntity intEntity, final boolean isSync, boolean isEntryIntergate, final Consumer<IIntegrateContext> consumer) {
        // 1.同步，走submitTask2
        if (isSync) {
            return submitTask2(intEntity, isSync, isEntryIntergate, consumer);
        }

        // 2.异步，EAS来源的方案走submitTask2
        Pair<List<Pair<Pair<Long, String>, Pair<Long, String>>>, List<Pair<Pair<Long, String>, Pair<Long, String>>>> easOtherPair = getEasOtherPair(intEntity);
        if (easOtherPair.p1.size() > 0) {
            intEntity.setOrgSchemePairs(easOtherPair.p1);
            // The EAS part runs through submitTask2 with the same asynchronous flag, so it returns
            // without waiting, and its result is ignored.
            submitTask2(intEntity, isSync, isEntryIntergate, consumer);
        }

        // 3.异步的其他来源通过消息分发
        intEntity.setOrgSchemePairs(easOtherPair.p2);
        if (intEntity.getOrgSchemePairs().size() == 0) {
            return true;
        }

        // 校验和预处理方法
        handleOrgWritePermission(intEntity); // 组织数据写入权限
        handlePeriodManager(intEntity); // 数据采集期间
        handleMergeECFlowstatusOfOrgs(intEntity); // 合并组织EC流程
        handleEntVersion(intEntity); // 组织版本
        handleIsConInput(intEntity); // 合并组织
        if (intEntity.getOrgSchemePairs().size() == 0) {
            return true;
        }

        // 记录执行日志，方便后台获取执行状态(带锁写入)
        Map<String, DynamicObject> logSchemeMapping = new HashMap<>();
        // The same lock key as in submitTask2, so local runs and distributed submissions for one
        // model, scenario, year and period serialize their record writes.
        DLock lock = DLock.create("IntegrateDispatcher2." + intEntity.getModel().p2 + intEntity.getScene().p2 + intEntity.getYear().p2 + intEntity.getPeriod().p2);
        try {
            if (!lock.tryLock(1000)) {
                throw new KDBizException(ResManager.loadKDString("当前数据有其它用户正在集成，请稍后重试。", "IntegrationNewServiceHelper_16", "fi-bcm-business", new Object[0]));
            }

            // Existing records of the remaining pairs are reset to LINEUP and saved here, so the
            // state shows as queued before any consumer picks up the message.
            DynamicObject[] existLogs = getExecuteLogs(
                    intEntity, intEntity.getCurrency().p1, intEntity.getModel(), intEntity.getYear(), intEntity.getPeriod(),
                    intEntity.getOrgs(), intEntity.getSchemes(), true, intEntity.getScene());
            Stream.of(existLogs).forEach(v -> logSchemeMapping.put(v.getString("org.number") + v.getString("scheme.number"), v));
            List<DynamicObject> saveObj = new ArrayList<>();
            for (Pair<Pair<Long, String>, Pair<Long, String>> pair : intEntity.getOrgSchemePairs()) {
                Pair<Long, String> schemePair = pair.p2;
                Pair<Long, String> org = pair.p1;
                String schemeKey = org.p2 + schemePair.p2;
                DynamicObject logDyn = logSchemeMapping.get(schemeKey);
                if (logDyn == null) {
                    DynamicObject dynaObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemeexecuterec");
                    dynaObj.set("id", GlobalIdUtil.genGlobalLongId());
                    dynaObj.set("model", intEntity.getModel().p1);
                    dynaObj.set("scheme", schemePair.p1);
                    dynaObj.set("org", org.p1);
                    dynaObj.set("scenario", intEntity.getScene().p1);
                    dynaObj.set("checkstatus", CheckStatusEnum.READY.getValue());
                    dynaObj.set("step", isEntryIntergate ? ExecuteOperationEnum.ENTRY_INTEGRATION.getValue() : ExecuteOperationEnum.ACTION_COLLECT.getValue());
                    if (intEntity.getCustomParam(BATCHNAME) != null) {
                        dynaObj.set("batch", intEntity.getCustomParam(BATCHNAME));
                    }

                    // 1.待排队
                    dynaObj.set("collectstatus", CollectStatusEnum.LINEUP.getValue());
                    dynaObj.set("modifier", RequestContext.get().getUserId());
                    dynaObj.set("optime", new Date());
                    dynaObj.set("endtime", null);
                    dynaObj.set("fy", intEntity.getYear().p1);
                    dynaObj.set("period", intEntity.getPeriod().p1);
                    dynaObj.set("currency", intEntity.getCurrency().p1);
                    dynaObj.set("paramjson", " ");
                    saveObj.add(dynaObj);
                    logSchemeMapping.put(schemeKey, dynaObj);
                }
            }
            if (saveObj.size() > 0) {
                SaveServiceHelper.save(saveObj.toArray(new DynamicObject[0]));
            }
        } catch (Throwable e) {
            log.error("update executeLog fail:", e);
            throw new KDBizException(ResManager.loadKDString("当前数据有其它用户正在集成，请稍后重试。", "IntegrationNewServiceHelper_16", "fi-bcm-business", new Object[0]));
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }

        // 判断采集是否为自动采集
        Long scheduleLogId = (Long) intEntity.getCustomParam(SCHEDULELOGID);
        // A run counts as scheduled only when a non-zero schedule log id was passed in.
        boolean isFromPlan = checkIsFromPlan(scheduleLogId);
        if (isFromPlan) {
            // 若从采集调度过来的请求，则生成采集调度日志
            createScheduleStatusLog(scheduleLogId, logSchemeMapping);
        }

        // One message per organization, so each consumer handles a single organization's pairs.
        Map<Long, List<Pair<Pair<Long, String>, Pair<Long, String>>>> pairMap = intEntity.getOrgSchemePairs().stream().collect(Collectors.groupingBy(l -> l.p1.p1));

        pairMap.values().forEach(pairlist -> {
            intEntity.setOrgSchemePairs(pairlist);
            // Manual runs ask for notification on every record. Scheduled runs only get notice
            // rows for schemes flagged for recalculation. Any call id set here goes into the
            // serialized entity, and the consumer reads it back.
            createNoticeStatusLog(logSchemeMapping, !isFromPlan, intEntity);
            // 按组织发布集成消息，排队分发数据
            MQCommonPublisher.publishDataIntegration(ObjectSerialUtil.toByteSerialized(intEntity), isEntryIntergate,
                    ConfigServiceHelper.getGlobalBoolParam("isUseSpecialService"));
        });

        // 快速返回触发成功
        return true;
    }

    /**
     * 判断采集是否为自动采集
     * @param scheduleLogId 调度日志id
     * @return true:自动采集
     */
    private static boolean checkIsFromPlan(Long scheduleLogId) {
        // Both null and 0 mean the request did not come from a schedule.
        return scheduleLogId != null && 0L != scheduleLogId;
    }

    /**
     * 创建通知调度模块的日志，在集成任务前写入
     *
     * @param logSchemeMapping 执行日志
     * @param isNeedNotify     是否需要通知
     */
    private static void createNoticeStatusLog(Map<String, DynamicObject> logSchemeMapping, boolean isNeedNotify, IntegrateEntity intEntity) {
        // All rows written in one call share a single generated call id, which later lets
        // queryNoticeStatusLog find them together.
        long callId = GlobalIdUtil.genGlobalLongId();
        Set<Long> needCalculateSchemes = getNeedCalculateSchemes(intEntity.getSchemes());
        List<DynamicObject> logs = new ArrayList<>(logSchemeMapping.size());
        for (Pair<Pair<Long, String>, Pair<Long, String>> pair : intEntity.getOrgSchemePairs()) {
            String schemeKey = pair.p1.p2 + pair.p2.p2;
            DynamicObject schemeLog = logSchemeMapping.get(schemeKey);
            // 满足条件的才落日志，不满足条件的不通知，不创建
            boolean isNeedCalculate = needCalculateSchemes.contains(pair.p2.p1);
            // A row is written only when the pair has an execution record and either notification
            // is requested or the scheme is flagged for recalculation. Example: with notification
            // off and a scheme without the flag, no row is written and nothing is sent for that
            // pair.
            if (schemeLog != null && (isNeedNotify || isNeedCalculate)) {
                DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_integration_notice");
                long schemeLogId = schemeLog.getLong("id");
                log.set("id", GlobalIdUtil.genGlobalLongId());
                log.set("callid", callId);
                log.set("integrateexeclog", schemeLogId);
                log.set("userid", RequestContext.get().getCurrUserId());
                log.set("noticestatus", isNeedNotify ? NoticeStatusEnum.NOT_NOTIFIED.getValue() : NoticeStatusEnum.NOT_NEED_NOTIFY.getValue());
                log.set("calculatestatus", isNeedCalculate ? NoticeStatusEnum.NOT_CALCULATED.getValue() : NoticeStatusEnum.NOT_NEED_CALCULATE.getValue());
                log.set("exestatus", CollectStatusEnum.RUNNING.getValue());
                log.set("createdate", new Date());
                logs.add(log);
            }
        }
        // The call id is set on the entity only when rows were saved, so callers that read it may
        // get the value from an earlier call or null.
        if (!logs.isEmpty()) {
            intEntity.putCustomParam(CALLID, callId);
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 获得配置了重算的方案
     */
    private static Set<Long> getNeedCalculateSchemes(Set<Long> schemes) {
        // Returns the subset of the given scheme ids whose calculate flag is true, using a single
        // query.
        QFilter idQf = new QFilter("id", "in", schemes);
        QFilter calculateQf = new QFilter("calculate", "=", true);
        DynamicObjectCollection ids = QueryServiceHelper.query("bcm_isscheme", "id", new QFilter[] { idQf, calculateQf });

        Set<Long> resIds = new HashSet<>();
        ids.forEach(e -> {
            resIds.add(e.getLong("id"));
        });
        return resIds;
    }

    /**
     * handleEntVersion:校验是否组织版本化
     *
     * @param intEntity 集成实体
     */
    public static void handleEntVersion(IntegrateEntity intEntity) {
        // Rejects every pair whose organization isQuoteLocked reports as locked for this model,
        // scenario, year and period, and logs those pairs as failed.
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = intEntity.getOrgSchemePairs();
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNeed = new ArrayList<>();
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed = new ArrayList<>();
        orgSchemePairs.forEach(p -> {
            boolean isEnver = MergeControlHelper.isQuoteLocked(intEntity.getModel().p1, intEntity.getScene().p1, intEntity.getYear().p1, intEntity.getPeriod().p1, p.p1.p1);
            if (isEnver) {
                orgSchemePairsNotNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
            } else {
                orgSchemePairsNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
            }
        });

        // 版本化处理完成后, 将不满足条件的记录过滤掉，并且写日志
        intEntity.setOrgSchemePairs(orgSchemePairsNeed);
        writeNotNeedExecuteData(intEntity, orgSchemePairsNotNeed, ResManager.loadKDString("当前组织未版本化，不能执行采集。", "IntegrateDispatcher2_6", "fi-bcm-business", new Object[0]));
    }

    /**
     * handleIsConInput : 校验合并组织
     *
     * @param intEntity 集成实体
     */
    public static void handleIsConInput(IntegrateEntity intEntity) {
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = intEntity.getOrgSchemePairs();
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNeed = new ArrayList<>();
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed = new ArrayList<>();
        // The model-level switch that allows consolidated input for integration. When it is on,
        // non-leaf organizations pass. When it is off, only leaf organizations pass, and the rest
        // are logged as failed.
        boolean isConInput = ConfigServiceHelper.getIsConInput(intEntity.getModel().p1, IsConInputTypeEnum.INTEGRATION.getNumber());
        orgSchemePairs.forEach(p -> {
            IDNumberTreeNode orgMember = MemberReader.findEntityMemberById(intEntity.getModel().p1, p.p1.p1);
            boolean isLeaf = orgMember.isLeaf();
            if (!isLeaf && !isConInput) {
                orgSchemePairsNotNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
            } else {
                orgSchemePairsNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
            }
        });

        intEntity.setOrgSchemePairs(orgSchemePairsNeed);
        writeNotNeedExecuteData(intEntity, orgSchemePairsNotNeed, ResManager.loadKDString("合并组织不能执行采集。", "IntegrateDispatcher2_11", "fi-bcm-business", new Object[0]));
    }

    /**
     * 创建采集调度过来的集成实体-采集调度状态日志
     * @param scheduleLogId 调度日志id
     * @param logSchemeMapping 执行日志
     */
    private static void createScheduleStatusLog(Long scheduleLogId, Map<String, DynamicObject> logSchemeMapping) {
        // Writes one LINEUP schedule status row for each execution record in the map, tying it to
        // the schedule log id, all saved together.
        List<DynamicObject> logs = new ArrayList<>(logSchemeMapping.size());
        logSchemeMapping.values().forEach(schemeLog -> {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_schedule_statuslog");
            long schemeLogId = schemeLog.getLong("id");
            log.set("id", GlobalIdUtil.genGlobalLongId());
            log.set("integrateexeclog", schemeLogId);
            log.set("schedulelog", scheduleLogId);
            // 待排队
            log.set("status", CollectStatusEnum.LINEUP.getValue());
            logs.add(log);
        });
        if (!logs.isEmpty()) {
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 查询执行日志 对应 采集调度状态日志
     * @param scheduleLogId 调度日志id
     */
    private static Map<Long, Long> queryScheduleStatusLog(Long scheduleLogId) {
        // Maps each execution record id to its schedule status row id for one schedule log. It
        // returns an empty map for a null or zero id, so manual runs skip all schedule updates.
        Map<Long, Long> scheduleLogMap = new HashMap<>(16);
        if (scheduleLogId == null || 0L == scheduleLogId) {
            return scheduleLogMap;
        }

        QFBuilder builder = new QFBuilder("schedulelog", "=", scheduleLogId);
        DynamicObject[] logs = BusinessDataServiceHelper.load("bcm_schedule_statuslog", "id,integrateexeclog,status",
                builder.toArray());
        for (DynamicObject log : logs) {
            scheduleLogMap.put(log.getLong("integrateexeclog.id"), log.getLong("id"));
        }
        return scheduleLogMap;
    }

    /**
     * getEasOtherPair:区分EAS来源与其他来源的组织方案
     *
     * @param intEntity 集成实体
     * @return EAS来源列表与其他来源列表
     */
    private static Pair<List<Pair<Pair<Long, String>, Pair<Long, String>>>, List<Pair<Pair<Long, String>, Pair<Long, String>>>> getEasOtherPair(IntegrateEntity intEntity) {
        // Splits the pairs by scheme source. Pairs whose scheme is an EAS report product go to the
        // first list, and all others go to the second. The scheme set is cleared and refilled with
        // the EAS ids found by the query.
        Set<Long> schemes = intEntity.getSchemes();
        // 先过滤出EAS的方案
        QFilter idQf = new QFilter("id", "in", schemes);
        QFilter srcQf = new QFilter("issrc.number", "=", IntegrateProductEnum.EASREPProduct.getNumber());
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isscheme", "id", new QFilter[] { idQf, srcQf });
        schemes.clear();
        for (DynamicObject dynamicObject : load) {
            schemes.add(dynamicObject.getLong("id"));
        }

        // 区分集成方案走EAS或者分布式
        List<Pair<Pair<Long, String>, Pair<Long, String>>> easList = new ArrayList<>();
        List<Pair<Pair<Long, String>, Pair<Long, String>>> otherList = new ArrayList<>();
        for (Pair<Pair<Long, String>, Pair<Long, String>> pair : intEntity.getOrgSchemePairs()) {
            if (schemes.contains(pair.p2.p1)) {
                easList.add(pair);
            } else {
                otherList.add(pair);
            }
        }
        return Pair.onePair(easList, otherList);
    }

    /**
     * submitTaskConsume: 数据集成服务消费
     *
     * @param intEntity 集成实体
     * @return boolean
     */
    public static boolean submitTaskConsume(IntegrateEntity intEntity, boolean isEntryIntergate) {
        // Consumer side of a distributed submission. It runs without the lock, recomputes
        // currencies and service lists, loads records and the schedule and notice logs, then runs
        // every filter. Pairs removed by the filters, or whose clearing fails, have their schedule
        // logs failed. The rest are submitted without a latch, so the method returns before any
        // service finishes.
        Pair<Long, String> model = intEntity.getModel();
        Pair<Long, String> scene = intEntity.getScene();
        Pair<Long, String> year = intEntity.getYear();
        Pair<Long, String> period = intEntity.getPeriod();
        Pair<Long, String> currency = intEntity.getCurrency();
        Set<Long> orgSet = intEntity.getOrgs();
        Set<Long> schemeSet = intEntity.getSchemes();

        // isFromSchedule is unboxed, so the deserialized entity must carry a non-null value.
        Boolean isFromSchedule = intEntity.getIsFromSchedule();
        Map<Long, String> orgNumMap = new HashMap<>(16);
        if(isFromSchedule) {
            intEntity.getOrgSchemePairs().forEach(p -> orgNumMap.put(p.p1.p1, p.p1.p2));
        }

        Map<Long, Pair<Long, String>> currencys = DimensionServiceHelper.getCurrencyDynaByOrgIds(model.p1,orgSet.toArray(new Long[0]));
        DynamicObject[] schemeArray = BusinessDataServiceHelper.load(schemeSet.toArray(), MetadataServiceHelper.getDataEntityType("bcm_isscheme"));
        Map<Long, DynamicObject> schemes = Stream.of(schemeArray).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        Map<Long, List<Class<? extends AbstractIntegrateService>>> schemeServicesMapping = new HashMap();
        schemes.values().forEach(schemeObj -> {
            List<Class<? extends AbstractIntegrateService>> integrateService = IntegrateDispatcher2.getIntegrateService(schemeObj);
            schemeServicesMapping.put(Long.valueOf(schemeObj.getLong("id")), integrateService);
        });

        // With updateStatus false, the matching records are reset in memory only. They are not
        // saved here, but are still passed to each context as its log.
        DynamicObject[] existLogs = IntegrateDispatcher2.getExecuteLogs(intEntity, currency.p1, model, year, period, orgSet, schemeSet, false, scene);
        Map<String, DynamicObject> logSchemeMapping = new HashMap();
        Stream.of(existLogs).forEach(v -> logSchemeMapping.put(v.getString("org.number") + v.getString("scheme.number"), v));

        // 执行日志：当前执行日志id 对应 采集调度日志
        Long scheduleLogId = (Long) intEntity.getCustomParam(SCHEDULELOGID);
        // Loaded before the filters run, so that pairs the filters reject can still have their
        // schedule logs failed.
        Map<Long, Long> scheduleStatusLogMap = queryScheduleStatusLog(scheduleLogId);
        Long callId = (Long) intEntity.getCustomParam(CALLID);
        Map<Long, Long> noticeStatusLogMap = queryNoticeStatusLog(callId);

        // 记录校验前的组织&方案
        List<Pair<Pair<Long, String>, Pair<Long, String>>> beforeHandlePairs = new ArrayList<>(intEntity.getOrgSchemePairs());
        handleOrgWritePermission(intEntity); // 组织数据写入权限
        handlePeriodManager(intEntity); // 数据采集期间
        handleMergeECFlowstatusOfOrgs(intEntity); // 合并组织EC流程
        handleEntVersion(intEntity); // 组织版本
        handleIsConInput(intEntity); // 合并组织
        handleConversion(intEntity, null, null, null); // 币种校验
        // 前置校验过滤掉的组织&方案，更新调度日志状态为失败
        updateScheduleLogForFilteredPairs(beforeHandlePairs, intEntity.getOrgSchemePairs(), logSchemeMapping, scheduleStatusLogMap);
        if (intEntity.getOrgSchemePairs().size() == 0) {
            return true;
        }

        Map<String, Integer> schemeServices = new ConcurrentHashMap(3);
        Map<String, Integer> schemeServicesFail = new ConcurrentHashMap(3);
        Map<String, String> schemeServicesFailMsg = new ConcurrentHashMap(3);
        Map<String, Integer> insertCount = new ConcurrentHashMap(3);//每个子集成服务返回的插入数据量信息

        Map<String, Map<String, String>> schemeServicesLockDim = new ConcurrentHashMap(16);
        List<Long> rateOrgIdList = IntegrationUtil.getRateOrgIdList(model.p1);
        List<Pair<Long, String>> currency4Rate = intEntity.getCurrency4Rate();

        int cnt = 0;
        Map<Object, Pair<Long, String>> pairCurrencyMap = new IdentityHashMap(16);
        // 执行前，先清空数据
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNeed = new ArrayList<>(10);
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed = new ArrayList<>(10);
        String errorInfo = ResManager.loadKDString("执行采集前清数失败。", "IntegrateDispatcher2_7", "fi-bcm-business", new Object[0]);
        // This second currency check passes the log maps, so a pair rejected here also has its
        // notice row deleted and its schedule log failed, which the first call with null maps does
        // not do.
        handleConversion(intEntity, logSchemeMapping, noticeStatusLogMap, scheduleStatusLogMap); // 执行采集前先校验币种，不满足的更新相关日志
        for (Pair<Pair<Long, String>, Pair<Long, String>> pair : intEntity.getOrgSchemePairs()) {
            Pair<Long, String> schemePair = pair.p2;
            DynamicObject scheme = schemes.get(((Pair)pair.p2).p1);
            // XExtend pairs are not cleared. A rate organization's pair still advances the
            // currency index, keeping later rate organizations aligned with currency4Rate.
            if (IntegrateProductEnum.XExtendProduct.getNumber().equals(scheme.getString("issrc.number"))) {
                if (rateOrgIdList.contains(pair.p1.p1)) {
                    cnt++;//币种数量,需要加一
                }
                continue;
            }
            Pair<Long, String> org = pair.p1;
            Pair<Long, String> cur = rateOrgIdList.contains(org.p1) ? currency4Rate.get(cnt++) : currencys.get(org.p1);
            if (!"EC".equals(currency.p2) && !"DC".equals(currency.p2)) {
                cur = currency;
            }
            pairCurrencyMap.put(pair, cur);

            try {
                if (intEntity.getCustomParam(SELECT_TEMPLATE) == null) {
                    clearDataByImportMode(model, schemePair, cur, year, period, org, scene);
                }
                orgSchemePairsNeed.add(pair);
            } catch (Exception e) {
                if (e instanceof KDBizException) {
                    errorInfo = e.getMessage();
                }
                orgSchemePairsNotNeed.add(pair);
                log.error(String.format("org:[%1$s],scheme:[%2$s] clearDataByImportMode fail.", new Object[] { ((Pair)pair.p1).p2, ((Pair)pair.p2).p2 }), e);
            }
        }

        // Pairs whose clearing failed get failed records and failed schedule logs, and are removed
        // before any service is submitted.
        if (orgSchemePairsNotNeed.size() > 0) {
            orgSchemePairsNeed.removeAll(orgSchemePairsNotNeed);
            // 将清数失败的过滤掉，并且写日志
            writeNotNeedExecuteData(intEntity, orgSchemePairsNotNeed, errorInfo);
            // 清数失败的组织&方案，更新状态为失败
            updateScheduleLogForPairs(orgSchemePairsNotNeed, logSchemeMapping, scheduleStatusLogMap);
            intEntity.setOrgSchemePairs(orgSchemePairsNeed);
        }

        for (Pair<Pair<Long, String>, Pair<Long, String>> pair : intEntity.getOrgSchemePairs()) {
            DynamicObject scheme = schemes.get(((Pair)pair.p2).p1);
            Pair<Long, String> schemePair = pair.p2;
            Pair<Long, String> org = pair.p1;
            DynamicObject isSchemeSys = scheme.getDynamicObject("isscheme");
            long epdmtaskId = scheme.getLong("epdmtask");
            log.info("epdmtaskId:" + epdmtaskId);
            Pair<Long, String> cur = pairCurrencyMap.get(pair);
            if (cur == null) {
                cur = currencys.get(org.p1);
            }
            if (!"EC".equals(currency.p2) && !"DC".equals(currency.p2)) {
                cur = currency;
            }
            List<Class<? extends AbstractIntegrateService>> services = schemeServicesMapping.get(scheme.getLong("id"));
            String schemeKey = org.p2 + schemePair.p2;
            DynamicObject logDyn = logSchemeMapping.get(schemeKey);
            // The same key scheme as in submitTask2. For example, A1S2 with CNY gives A1S2CNY plus
            // the fail, failMsg and lockDim suffixes.
            String serviceSchemeKey = schemeKey + cur.p2;
            Integer serviceNumb = schemeServices.get(serviceSchemeKey);
            if (serviceNumb == null) {
                schemeServices.put(serviceSchemeKey, services.size());
            }
            String serviceSchemeKeyFail = serviceSchemeKey + "fail";
            Integer serviceNumbFail = schemeServicesFail.get(serviceSchemeKeyFail);
            if (serviceNumbFail == null) {
                schemeServicesFail.put(serviceSchemeKeyFail, Integer.valueOf(0));
            }
            String serviceSchemeKeyFailMsg = serviceSchemeKeyFail + "Msg";
            String serviceNumbFailMsg = schemeServicesFailMsg.get(serviceSchemeKeyFailMsg);
            if (serviceNumbFailMsg == null) {
                schemeServicesFailMsg.put(serviceSchemeKeyFailMsg, "");
            }
            String serviceSchemeKeyLockDim = serviceSchemeKey + "lockDim";
            Map<String, String> lockMap = schemeServicesLockDim.get(serviceSchemeKeyLockDim);
            if (lockMap == null) {
                schemeServicesLockDim.put(serviceSchemeKeyLockDim, new ConcurrentHashMap<>(16));
            }

            execBizRuleNewByScheme(model, org, year, period, cur, scene, schemePair);
            for (Class<? extends AbstractIntegrateService> as : services) {
                try {
                    IntegrateContext context = new IntegrateContext(model, schemePair, cur, scene, year, period, org, as);
                    context.putCustomParam("SYSTEM_VERSION", isSchemeSys == null ? null : isSchemeSys.getString("version"));
                    context.putCustomParam("SYSTEM_SSID",
                            isSchemeSys == null ? null : Long.valueOf(isSchemeSys.getLong("id")));
                    context.putCustomParam("BalType", 5);
                    context.putCustomParam("issrc", scheme.getString("issrc.number"));
                    context.putCustomParam("currency", currency);
                    context.putCustomParam("org2currency", currencys);
                    context.putCustomParam("scene", scene);
                    context.putCustomParam("log", logDyn);
                    // 采集调度、采集通知都需要
                    if (scheduleStatusLogMap.get(logDyn.getLong("id")) != null) {
                        context.putCustomParam("scheduleLog", scheduleStatusLogMap.get(logDyn.getLong("id")));
                    }
                    if (noticeStatusLogMap.get(logDyn.getLong("id")) != null) {
                        context.putCustomParam(NOTICELOGID, noticeStatusLogMap.get(logDyn.getLong("id")));
                        context.putCustomParam(CALLID, callId);
                    }
                    context.putCustomParam("ssid", isSchemeSys == null ? null : Long.valueOf(isSchemeSys.getLong("id")));
                    context.putCustomParam("epdmtask", Long.valueOf(epdmtaskId));
                    context.putCustomParam("servicenum", schemeServices);
                    context.putCustomParam("servicefailnum", schemeServicesFail);
                    context.putCustomParam("servicefailMsg", schemeServicesFailMsg);
                    context.putCustomParam("servicetotalnum", services.size());
                    context.putCustomParam("insertCount", insertCount);
                    context.putCustomParam("schemeServicesLockDim", schemeServicesLockDim);
                    context.putCustomParam("middlelib", scheme.get("middlelib") == null ? null
                            : ((DynamicObject)scheme.get("middlelib")).getString("number"));
                    // No callback can travel through the message, so services in this path run
                    // without a consumer.
                    context.putCustomParam("consumer", null);
                    // 判断是否为计划调度
                    context.putCustomParam("isFromSchedule",isFromSchedule);
                    if (orgNumMap.size() > 0) {
                        context.putCustomParam("orgNumMap",orgNumMap);
                    }
                    // 是否以分录取数
                    context.putCustomParam("isEntryIntergate", isEntryIntergate);
                    if (intEntity.getCustomParam(BATCHNAME) != null) {
                        context.putCustomParam(BATCHNAME, intEntity.getCustomParam(BATCHNAME));                            
                    }
                    
                    if (intEntity.getCustomParam(SELECT_TEMPLATE) != null) {
                        context.putCustomParam(SELECT_TEMPLATE, intEntity.getCustomParam(SELECT_TEMPLATE));                            
                    }

                    // 采集调度，传递调度日志id
                    if (intEntity.getCustomParam(SCHEDULELOGID) != null) {
                        context.putCustomParam(SCHEDULELOGID, intEntity.getCustomParam(SCHEDULELOGID));
                    }
                    // There is no latch on this path; nothing here waits for completion.
                    execute(context, null);
                } catch (Exception e) {
                    throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 50));
                }
            }
        }

        return true;
    }

    /**
     * 查询执行日志 对应 采集通知日志
     * @param callId 采集通知id
     */
    private static Map<Long, Long> queryNoticeStatusLog(Long callId) {
        // Maps each execution record id to its notice row id for one call id. It returns an empty
        // map for a null or zero call id.
        Map<Long, Long> noticeLogMap = new HashMap<>(16);
        if (callId == null || 0L == callId) {
            return noticeLogMap;
        }

        QFBuilder builder = new QFBuilder("callid", "=", callId);
        DynamicObject[] logs = BusinessDataServiceHelper.load("bcm_integration_notice", "id,integrateexeclog", builder.toArray());
        for (DynamicObject log : logs) {
            noticeLogMap.put(log.getLong("integrateexeclog.id"), log.getLong("id"));
        }
        return noticeLogMap;
    }

    /**
     * Clears target data before a run, only for schemes whose import mode is replace. It starts
     * from the pair's dimension members and adds any members from the scheme's clear-data
     * configuration. With no configuration, it clears only when the scheme has target-lack
     * dimensions. Clearing is skipped whenever any dimension ends up with no members.
     */
    private static void clearDataByImportMode(Pair<Long, String> model, Pair<Long, String> schemePair,
                                              Pair<Long, String> cur, Pair<Long, String> year, Pair<Long, String> period,
                                              Pair<Long, String> org, Pair<Long, String> scene) {
        Map<String, Set<String>> dimMembers = getDimMembers(model, schemePair, cur, year, period, org, scene);
        // A null result means the scheme has no replace import mode, so existing data is kept.
        if (Objects.isNull(dimMembers)) {
            return;
        }
        //基于方案清数配置的维度成员再次清数
        Map<String, Set<String>> moreDimMembers = new HashMap<>(16);
        setMoreDimMembers(model, schemePair, moreDimMembers);
        // Example: no clear-data configuration and no target-lack dimensions gives a return with
        // no clearing. No configuration with target-lack dimensions clears with the base members
        // only.
        if(moreDimMembers.isEmpty()){
            List<String> tarLackDims=IntegrationUtil.getTarLackDims(schemePair.p1);
            if(tarLackDims.isEmpty()){
                return;
            }
        }else{
            // Configured members replace the base set for any dimension they name, for example the
            // whole entity set when the configuration lists entity members.
            dimMembers.putAll(moreDimMembers);
        }
        boolean isHaveEmptyDim=checkHaveEmptyDim(dimMembers);
        //若维度成员为空时，终止清数
        if(!isHaveEmptyDim){
            IntegrationUtil.clearOlapData(model.p2, dimMembers);
        }
    }

    /**
     * Returns true on the first dimension whose set is null or empty. The caller then skips
     * clearing entirely rather than clearing with that dimension left open.
     */
    private static boolean checkHaveEmptyDim(Map<String, Set<String>> dimMembers) {
        for(Map.Entry<String, Set<String>>  entry:dimMembers.entrySet()){
            if(Objects.isNull(entry.getValue()) ||entry.getValue().isEmpty()){
               return true;
            }
        }
        return false;
    }

    /**
     * For each clear-data configuration row of the scheme, resolves the dimension by type, once
     * per type, then expands the configured member by its scope into member numbers. The result is
     * merged into the set for that dimension type. A type with no dimension raises an error.
     */
    private static void setMoreDimMembers(Pair<Long, String> model, Pair<Long, String> schemePair,
                                          Map<String, Set<String>> dimMembers) {
        QFilter qf=new QFilter("isscheme","=",schemePair.p1);
        DynamicObject[] configs= BusinessDataServiceHelper.load( "bcm_iscleardataconfig",
                "dimmemberid,dimtype,membernumber,scope",new QFilter[]{qf});
        if(Objects.isNull(configs) ||configs.length==0){
            return ;
        }
        // 缓存维度数据（key: 维度类型, value: 维度对象）
        Map<String, DynamicObject> dimTypeMap = new HashMap<>();
        DynamicObject dimObj=null;
        Set<String> tempSet=null;
        for (DynamicObject dynamicObject : configs) {
            // 维度类型
            String dimtype = dynamicObject.getString("dimtype");
            // 维度成员id
            long membId = dynamicObject.getLong("dimmemberid");
            // 参照范围
            int scope = dynamicObject.getInt("scope");
            String membernumber = dynamicObject.getString("membernumber");
            // 缓存维度数据，避免重复查询
            dimObj = dimTypeMap.get(dimtype);
            if (dimObj == null) {
                dimObj = IntegrationUtil.getDimPair(model.p1, dimtype);
                // The cache also stores a missing dimension, and the check below then throws for
                // it.
                dimTypeMap.put(dimtype, dimObj);
            }
            List<Long> membIds = new ArrayList<>();
            membIds.add(membId);
            if (dimObj == null) {
                throw new KDBizException("dimObj is null,dimtype is " + dimtype);
            }

            // getMember returns 1 when the id is a member of the dimension's member form, and 2
            // when it is found only among the defined property values. The kind decides which
            // range query runs next.
            Pair<Integer, Map<Object, DynamicObject>> member = getMember(dimObj, membIds);
            // 查询获取范围数据
            Set<String> queryMemberIdsByRange = new HashSet<>();
            if (member.p1 == 1) {
                queryMemberIdsByRange = QueryMemberDetailsHelper.queryMemberNumbersByRange(dimObj.getString("memberform"), membId, membernumber, scope, model.p1.toString(),DetailTypeEnum.MEMBERPERM);
            } else if (member.p1 == 2) {
                queryMemberIdsByRange = QueryMemberDetailsHelper.getMemberIdsByDefinedRange4Number(dimObj.getString("memberform"), membId, membernumber, scope, model.p1.toString(), null);
            }
            // The set for the type is created even when the range query returned nothing. An empty
            // set here makes checkHaveEmptyDim stop the clearing.
            tempSet = dimMembers.computeIfAbsent(dimtype, k -> new HashSet<>());
            tempSet.addAll(queryMemberIdsByRange);
        }
    }

    /**
     * Builds the dimension-to-members map that defines which data a replace import may clear. It
     * returns null when the scheme has no replace import mode. Entity, currency, year, period,
     * process and scenario get the pair's members. The import mode's own dimension is overwritten
     * by its target-lack defaults when such an entry exists.
     */
    private static Map<String, Set<String>> getDimMembers(Pair<Long, String> model, Pair<Long, String> schemePair,
                                                          Pair<Long, String> cur, Pair<Long, String> year,
                                                          Pair<Long, String> period, Pair<Long, String> org,
                                                          Pair<Long, String> scene) {
        Long schemaId = schemePair.p1;
        QFilter qf = new QFilter("scheme", "=", schemaId);
        qf.and("importmode", "=", ISImpModeEnum.REPLACEIMPORT.getCode());
        DynamicObject importModeObj = QueryServiceHelper.queryOne("bcm_isimportmode",
                "importmode, dimension.number", qf.toArray());
        if (Objects.isNull(importModeObj)) {
            return null;
        }
        QFilter qFilter = new QFilter("scheme", "=", schemaId);
        qFilter.and("mappedtype", "=", "2");
        DynamicObject[] tarLackDimMaps = BusinessDataServiceHelper.load("bcm_isdimmap",
                "isdimmaptargentry,isdimmaptargentry.tagdimension,isdimmaptargentry.tagdimtype,isdimmaptargdefval,isdimmaptargdefval.targetmemnum",
                qFilter.toArray());
        Map<String, Set<String>> dimMembers = new HashMap<>(16);
        dimMembers.put(DimEntityNumEnum.ENTITY.getNumber(), Sets.newHashSet(org.p2));
        DynamicObject scheme=BusinessDataServiceHelper.loadSingleFromCache(schemaId, "bcm_isscheme");
        MappingService service=new MappingService(scheme);
        // For a multi-currency mapping with model parameter CM031 on, the currency dimension gets
        // the pair's currency and OC. Example: CNY gives the set CNY and OC. Otherwise it gets
        // only the pair's currency.
        if(service.isMultiCurrency() && ConfigServiceHelper.getBoolParam(model.p1, "CM031")) {
            dimMembers.put(DimEntityNumEnum.CURRENCY.getNumber(), Sets.newHashSet(cur.p2,"OC"));
            if(service.isFromMidLib()) {
            	dimMembers.get(DimEntityNumEnum.CURRENCY.getNumber()).add(cur.p2);
            }
        }else{
            dimMembers.put(DimEntityNumEnum.CURRENCY.getNumber(),Sets.newHashSet(cur.p2));
        }
        dimMembers.put(DimEntityNumEnum.YEAR.getNumber(), Sets.newHashSet(year.p2));
        dimMembers.put(DimEntityNumEnum.PERIOD.getNumber(), Sets.newHashSet(period.p2));
        IDNumberTreeNode orgNode = MemberReader.findMemberById(model.p1, "bcm_entitymembertree", org.p1);
        // Leaf organizations clear only EIRpt. Non-leaf organizations clear EIRpt and CSTE.
        dimMembers.put(DimEntityNumEnum.PROCESS.getNumber(), orgNode.isLeaf() ? Sets.newHashSet("EIRpt") : Sets.newHashSet("EIRpt", "CSTE"));
        if (scene != null)
            dimMembers.put(DimEntityNumEnum.SCENARIO.getNumber(), Sets.newHashSet(scene.p2));
        String dimensionNum = importModeObj.getString("dimension.number");
        // When the import mode's dimension has a target-lack default entry, that dimension is
        // cleared only for those default member numbers, replacing any set assigned above.
        Optional<DynamicObject> tarLack = ISImportModeUtil.getTarLackDimDefEntry(tarLackDimMaps, dimensionNum);
        if (tarLack.isPresent()) {
            Set<String> tarLackValues = tarLack.get().getDynamicObjectCollection("isdimmaptargdefval").stream()
                    .map(t -> t.getString("targetmemnum")).collect(Collectors.toSet());
            dimMembers.put(dimensionNum, tarLackValues);
        }
        return dimMembers;
    }

    /**
     * 本模型的机构数据写入权限
     *
     * @param intEntity 集成实体
     */
    public static void handleOrgWritePermission(IntegrateEntity intEntity) {
        // When the model id is in the set returned by getLimitedModelListByUser, the method
        // returns without filtering any pair.
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        if (modelIds.contains(intEntity.getModel().p1)) {
            return;
        }
        
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = intEntity.getOrgSchemePairs();
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNeed = new ArrayList<>(10);
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed = new ArrayList<>(10);
        Long orgDimId = DimensionServiceHelper.getIdByNum("bcm_dimension", intEntity.getModel().p1, DimEntityNumEnum.ENTITY.getNumber());
        // 可执行采集的组织
        Set<Long> orgIds = orgSchemePairs.stream().map(p -> p.p1.p1).collect(Collectors.toSet());
        // 按权限返回的组织
        Set<Long> writePermissionIds = PermissionServiceImpl.getInstance(intEntity.getModel().p1).matchWritePermMembers(orgDimId, "bcm_entitymembertree", orgIds);
        orgSchemePairs.forEach(p -> {
            if (writePermissionIds.contains(p.p1.p1)) {
                orgSchemePairsNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
            } else {
                orgSchemePairsNotNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
            }
        });

        // 权限处理完成后, 将不满足条件的记录过滤掉，并且写日志
        intEntity.setOrgSchemePairs(orgSchemePairsNeed);
        writeNotNeedExecuteData(intEntity, orgSchemePairsNotNeed, ResManager.loadKDString("当前用户无此组织数据写入权限，无法进行操作。", "IntegrateDispatcher2_0", "fi-bcm-business", new Object[0]));
    }

    /**
     * 校验数据采集期间
     *
     * @param intEntity 集成实体
     */
    public static void handlePeriodManager(IntegrateEntity intEntity) {
        // Runs only when model parameter CM012 is on. Requests whose entity carries a true
        // isEntryIntegrate custom parameter skip the check.
        boolean periodManage = ConfigServiceHelper.getBoolParam(intEntity.getModel().p1, "CM012");
        if (periodManage) {
            List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = intEntity.getOrgSchemePairs();
            List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNeed = new ArrayList<>(10);
            List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed = new ArrayList<>(10);
            if (intEntity.getCustomParam("isEntryIntegrate") == null || !(boolean) intEntity.getCustomParam("isEntryIntegrate")) {
                Set<String> orgnumberset = orgSchemePairs.stream().map(x -> x.p1.p2).collect(Collectors.toSet());
                // Organizations are matched by number against those whose data status is open for
                // this model, scenario, year and period. Pairs of any other organization are
                // rejected.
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
                writeNotNeedExecuteData(intEntity, orgSchemePairsNotNeed, ResManager.loadKDString("当前组织数据期间未开启或已关闭，无法进行操作。", "IntegrateDispatcher2_1", "fi-bcm-business", new Object[0]));
            }
        }
    }

    /**
     * 当前组织报表的智能合并默认币流程已提交或已归档,不能集成采集
     *
     * @param intEntity 集成实体
     */
    public static void handleMergeECFlowstatusOfOrgs(IntegrateEntity intEntity) {
        // Rejects pairs whose organization is returned as having a merge flow in a blocking
        // status. For EC or DC the default-currency query is used, otherwise the query for the
        // selected currency. When the currency number is empty, neither list is filled, so the
        // entity is left with no pairs and nothing is logged.
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = intEntity.getOrgSchemePairs();
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNeed = new ArrayList<>();
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed = new ArrayList<>();
        String selectCurrency = intEntity.getCurrency().p2;
        if ("EC".equals(selectCurrency) || "DC".equals(selectCurrency)) {
            Set<Long> orgSet = IntegrationUtil.getMergeECFlowstatusOfOrgs(intEntity.getModel().p1, intEntity.getScene().p1, intEntity.getYear().p1,
                    intEntity.getPeriod().p1, intEntity.getOrgs().toArray(new Long[0]));
            orgSchemePairs.forEach(p -> {
                if (orgSet.contains(p.p1.p1)) {
                    orgSchemePairsNotNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
                } else {
                    orgSchemePairsNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
                }
            });
        } else {
            if (StringUtils.isNotEmpty(selectCurrency)) {
                Set<Long> orgSet = IntegrationUtil.getMergeECFlowstatusOfOrgsCur(intEntity.getModel().p1, intEntity.getScene().p1, intEntity.getYear().p1,
                        intEntity.getPeriod().p1, selectCurrency, intEntity.getOrgs());
                orgSchemePairs.forEach(p -> {
                    if (orgSet.contains(p.p1.p1)) {
                        orgSchemePairsNotNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
                    } else {
                        orgSchemePairsNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
                    }
                });
            }
        }

        // 处理完成后, 将不满足条件的记录过滤掉，并且写日志
        intEntity.setOrgSchemePairs(orgSchemePairsNeed);
        writeNotNeedExecuteData(intEntity, orgSchemePairsNotNeed, ResManager.loadKDString("当前组织报表的智能合并默认币流程已提交或已归档，不能执行采集。", "IntegrateDispatcher2_2", "fi-bcm-business", new Object[0]));
    }

    /**
     * Marks each rejected pair's execution record as failed, creating the record when none exists,
     * and writes one collect-log row per pair with the given message. Records are loaded for the
     * cross product of the rejected organizations and schemes. All loaded records are saved back,
     * including any that no rejected pair names, which are saved unchanged.
     */
    private static void writeNotNeedExecuteData(IntegrateEntity intEntity, List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed, String errorMsg) {
        if (orgSchemePairsNotNeed.size() > 0) {
            Set<Long> orgs = orgSchemePairsNotNeed.stream().map(x -> x.p1.p1).collect(Collectors.toSet());
            Set<Long> schemes = orgSchemePairsNotNeed.stream().map(x -> x.p2.p1).collect(Collectors.toSet());
            QFBuilder filters = new QFBuilder();
            filters.add("model", "=", intEntity.getModel().p1);
            filters.add("fy", "=", intEntity.getYear().p1);
            filters.add("period", "=", intEntity.getPeriod().p1);
            filters.add("currency", "=", intEntity.getCurrency().p1);
            filters.add("scenario", "=", intEntity.getScene().p1);
            filters.add("scheme", "in", schemes);
            filters.add("org", "in", orgs);
            DynamicObject[] existRecs = BusinessDataServiceHelper.load("bcm_isschemeexecuterec",
                    "id, org, scheme, collectstatus, modifydate, modifier, copyexe, paramjson, endtime", filters.toArray());
            Map<String, DynamicObject> recSchemeMapping = new HashMap();
            Stream.of(existRecs).forEach(v -> recSchemeMapping.put(v.getString("org.number") + v.getString("scheme.number"), v));
            List<DynamicObject> newReclist = new ArrayList();
            for (Pair<Pair<Long, String>, Pair<Long, String>> pair : orgSchemePairsNotNeed) {
                Pair<Long, String> schemePair = pair.p2;
                Pair<Long, String> org = pair.p1;
                String schemeKey = org.p2 + schemePair.p2;
                DynamicObject recDyn = recSchemeMapping.get(schemeKey);
                if (recDyn == null) {
                    DynamicObject dynaObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemeexecuterec");
                    dynaObj.set("id", GlobalIdUtil.genGlobalLongId());
                    dynaObj.set("model", intEntity.getModel().p1);
                    dynaObj.set("scheme", schemePair.p1);
                    dynaObj.set("org", org.p1);
                    dynaObj.set("scenario", intEntity.getScene().p1);
                    dynaObj.set("collectstatus", CollectStatusEnum.FAIL.getValue());
                    dynaObj.set("modifier", RequestContext.get().getUserId());
                    dynaObj.set("modifydate", getCurrentDate());
                    dynaObj.set("endtime", getCurrentDate());
                    dynaObj.set("fy", intEntity.getYear().p1);
                    dynaObj.set("period", intEntity.getPeriod().p1);
                    dynaObj.set("currency", intEntity.getCurrency().p1);
                    dynaObj.set("paramjson", " ");
                    recDyn = dynaObj;
                    newReclist.add(dynaObj);
                } else {
                    recDyn.set("collectstatus", CollectStatusEnum.FAIL.getValue());
                    recDyn.set("modifydate", getCurrentDate());
                    recDyn.set("endtime", getCurrentDate());
                    recDyn.set("modifier", RequestContext.get().getUserId());
                }

                // Each collect-log row is saved on its own inside writeExecuteLogs, before the
                // execution records themselves are saved below.
                writeExecuteLogs(intEntity, recDyn, errorMsg);
            }
            SaveServiceHelper.save(newReclist.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(recSchemeMapping.values().toArray(new DynamicObject[0]));
        }
    }

    /**
     * Writes and saves one failed collect-log row for an execution record. Model, year, period,
     * scenario and currency come from the entity, and organization and scheme come from the
     * record.
     */
    private static void writeExecuteLogs(IntegrateEntity intEntity, DynamicObject recDyn, String errorMsg) {
        DynamicObject dyObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemecollectlog");
        dyObj.set("id", GlobalIdUtil.genGlobalLongId());
        dyObj.set("model", intEntity.getModel().p1);
        dyObj.set("fy", intEntity.getYear().p1);
        dyObj.set("period", intEntity.getPeriod().p1);
        dyObj.set("scenario", intEntity.getScene().p1);
        dyObj.set("currency", intEntity.getCurrency().p1);
        dyObj.set("org", Long.valueOf(recDyn.getLong("org_id") == 0L ? recDyn.getLong("org") : recDyn.getLong("org_id")));
        dyObj.set("scheme", Long.valueOf(recDyn.getLong("scheme_id") == 0L ? recDyn.getLong("scheme") : recDyn.getLong("scheme_id")));
        dyObj.set("dimmembers", " ");
        dyObj.set("datafrom", " ");
        dyObj.set("error", errorMsg);
        dyObj.set("result", " ");
        dyObj.set("collector", RequestContext.get().getUserId());
        dyObj.set("collectorstate", Integer.valueOf(CollectStatusEnum.FAIL.getValue()));
        dyObj.set("collecttime", TimeServiceHelper.now());
        dyObj.set("executerec", Long.valueOf(recDyn.getLong("id")));
        // 分录集成记为B，其余记为A
        if(intEntity.getCustomParam("isEntryIntegrate") != null && (boolean) intEntity.getCustomParam("isEntryIntegrate")) {
            dyObj.set("step", "B");
        } else {
            dyObj.set("step", "A");
        }
        SaveServiceHelper.save(new DynamicObject[] { dyObj });
    }

    /**
     * The current instant as a Date, computed through the system default zone.
     */
    private static Date getCurrentDate() {
        return Date.from(LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Loads records for the cross product of the given organizations and schemes, and keeps only
     * those whose organization and scheme ids match an actual pair. Each kept record is reset to
     * READY and LINEUP, with cleared modify and end times and a fresh operation time. It is saved
     * only when updateStatus is true. A record matching more than one pair is added once per
     * match.
     */
    private static DynamicObject[] getExecuteLogs(IntegrateEntity intEntity, Long curId, Pair<Long, String> model,
                                                  Pair<Long, String> fy, Pair<Long, String> period, Set<Long> orgs, Set<Long> schemesIds,
                                                  boolean updateStatus, Pair<Long, String> scene) {
        QFBuilder filters = new QFBuilder();
        filters.add("model", "=", model.p1);
        filters.add("fy", "=", fy.p1);
        filters.add("period", "=", period.p1);
        filters.add("currency", "=", curId);
        filters.add("scenario", "=", scene.p1);
        filters.add("scheme", "in", schemesIds);
        filters.add("org", "in", orgs);
        DynamicObject[] existLogs = BusinessDataServiceHelper.load("bcm_isschemeexecuterec",
                "id, org, scheme, checkstatus, collectstatus, modifydate, modifier, copyexe, paramjson, endtime, optime,exeip",
                filters.toArray());
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = intEntity.getOrgSchemePairs();
        List<DynamicObject> needSave = new ArrayList(10);
        for (DynamicObject log : existLogs) {
            for (Pair<Pair<Long, String>, Pair<Long, String>> pair : orgSchemePairs) {
                if ((log.getLong("org.id") == pair.p1.p1.longValue())
                        && (log.getLong("scheme.id") == pair.p2.p1.longValue())) {
                    log.set("checkstatus", CheckStatusEnum.READY.getValue());

                    // 1.待排队
                    log.set("collectstatus", CollectStatusEnum.LINEUP.getValue());
                    log.set("optime", new Date());
                    log.set("modifydate", null);
                    log.set("endtime", null);
                    log.set("modifier", RequestContext.get().getUserId());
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
     * Single-organization form used by submitTask. It loads all matching records and resets every
     * one not in ISCPROCESS status to READY. Records in ISCPROCESS are left as they are. All
     * loaded records are saved and returned, which differs from the private overload, which
     * filters by pair and uses LINEUP.
     */
    public static DynamicObject[] getExecuteLogs(Pair<Long, String> currencyObj, Pair<Long, String> model,
                                                 Pair<Long, String> fy, Pair<Long, String> period, Long orgs, List<Long> schemes,
                                                 Pair<Long, String> scene) {
        QFBuilder filters = new QFBuilder();
        filters.add("model", "=", model.p1);
        filters.add("fy", "=", fy.p1);
        filters.add("period", "=", period.p1);
        filters.add("currency", "=", currencyObj.p1);
        filters.add("scenario", "=", scene.p1);
        filters.add("scheme", "in", schemes);
        filters.add("org", "=", orgs);
        DynamicObject[] existLogs = BusinessDataServiceHelper.load("bcm_isschemeexecuterec",
                "id, org, scheme, checkstatus, collectstatus, modifydate, modifier, copyexe, paramjson, endtime, optime,exeip",
                filters.toArray());

        for (DynamicObject log : existLogs)
            if (log.getInt("collectstatus") != CollectStatusEnum.ISCPROCESS.getValue()) {
                log.set("checkstatus", CheckStatusEnum.READY.getValue());
                log.set("collectstatus", CollectStatusEnum.READY.getValue());
                log.set("modifydate", null);
                log.set("optime", new Date());
                log.set("endtime", null);
                log.set("modifier", RequestContext.get().getUserId());
            }
        SaveServiceHelper.save(existLogs);
        return existLogs;
    }

    /**
     * Single-organization run over a collection of schemes. It first checks the version lock and
     * currency, and writes failed records and returns false when the organization fails either
     * check. It then resolves the currency, writes records under the lock, creates notice rows and
     * submits one context per service. A synchronous call returns whether every service finished
     * within 60 seconds.
     */
    public static boolean submitTask(final boolean isSync, final Long orgId, DynamicObjectCollection col, Pair<Long, String> currencyObj, Pair<Long, String> model,
                                     Pair<Long, String> scene, Pair<Long, String> currency, Pair<Long, String> fy, Pair<Long, String> period, Set<Long> templateIds, final Consumer<IIntegrateContext> consumer) {        
        boolean isInegrateAble = checkInegrateAble(model, scene, fy, period, orgId, currency, col);
        if (!isInegrateAble) {
            return false;
        }
        
        DynamicObject orgDyn = QueryServiceHelper.queryOne("bcm_entitymembertree", "id, number",
                QFilter.of("id = ? ", new Object[] { orgId }).toArray());
        final Pair<Long, String> org = Pair.onePair(orgDyn.getLong("id"), orgDyn.getString("number"));
        // For EC or DC, the organization's own currency is looked up and used for the run. The key
        // suffix below also uses this resolved currency number.
        if (("EC".equals(currencyObj.p2)) || ("DC".equals(currencyObj.p2))) {
            DynamicObject currencyDynaByOrgId = getCurrencyDynaByOrgId(orgDyn.getLong("id"), "id, number");
            currency = Pair.onePair(currencyDynaByOrgId.getLong("id"), currencyDynaByOrgId.getString("number"));
        }
        final Pair<Long, String> _currency = currency;

        Map<DynamicObject, List<Class<? extends AbstractIntegrateService>>> schemeServicesMapping = new HashMap();

        // A one-element array, because the lambda cannot assign to a local counter. It ends as the
        // total number of services across all schemes, which becomes the latch count.
        final int[] countService = new int[] { 0 };
        List<Long> schemeIds = new ArrayList();
        col.forEach(schemeObj -> {
            schemeIds.add(schemeObj.getLong("id"));
            List<Class<? extends AbstractIntegrateService>> integrateService = IntegrateDispatcher2.getIntegrateService(schemeObj);
            schemeServicesMapping.put(schemeObj, integrateService);
            countService[0] += integrateService.size();
        });

        Map<String, DynamicObject> logSchemeMapping = new HashMap();

        DLock lock = DLock.create("IntegrateDispatcher2." + model.p2 + scene.p2 + fy.p2 + period.p2);
        try {
            if (!lock.tryLock(1000L)) {
                throw new KDBizException(ResManager.loadKDString("当前数据有其它用户正在集成，请稍后重试。", "IntegrationNewServiceHelper_16", "fi-bcm-business", new Object[0]));
            } else {
                DynamicObject[] existLogs = getExecuteLogs(currencyObj, model, fy, period, orgId, schemeIds, scene);
                Stream.of(existLogs).forEach(v -> {
                    logSchemeMapping.put(v.getString("org.number") + v.getString("scheme.number"), v);
                });
                List<DynamicObject> saveObj = new ArrayList();
                for (Map.Entry<DynamicObject, List<Class<? extends AbstractIntegrateService>>> entry : schemeServicesMapping.entrySet()) {
                    DynamicObject scheme = entry.getKey();
                    Pair<Long, String> schemePair = Pair.onePair(scheme.getLong("id"), scheme.getString("number"));
                    String schemeKey = org.p2 + schemePair.p2;
                    DynamicObject logDyn = logSchemeMapping.get(schemeKey);
                    if (logDyn == null) {
                        // New records in this path start in READY status, not LINEUP as in the
                        // other entry points, and their modify date is set at creation.
                        DynamicObject dynaObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemeexecuterec");
                        dynaObj.set("model", model.p1);
                        dynaObj.set("scheme", schemePair.p1);
                        dynaObj.set("org", org.p1);
                        dynaObj.set("scenario", scene.p1);
                        dynaObj.set("checkstatus", CheckStatusEnum.READY.getValue());
                        dynaObj.set("collectstatus", CollectStatusEnum.READY.getValue());
                        dynaObj.set("modifier", RequestContext.get().getUserId());
                        dynaObj.set("modifydate", new Date());
                        dynaObj.set("endtime", null);
                        dynaObj.set("optime", new Date());
                        dynaObj.set("fy", fy.p1);
                        dynaObj.set("period", period.p1);
                        dynaObj.set("currency", currencyObj.p1);
                        dynaObj.set("paramjson", " ");
                        saveObj.add(dynaObj);
                        logSchemeMapping.put(schemeKey, dynaObj);
                    }
                }
                if (saveObj.size() > 0) {
                    SaveServiceHelper.save(saveObj.toArray(new DynamicObject[0]));
                }
            }
        } catch (Throwable e) {
            log.error("update executeLog fail:", e);
            throw new KDBizException(ResManager.loadKDString("当前数据有其它用户正在集成，请稍后重试。", "IntegrationNewServiceHelper_16", "fi-bcm-business", new Object[0]));
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
        final Map<String, Integer> schemeServices = new ConcurrentHashMap(3);
        final Map<String, Integer> schemeServicesFail = new ConcurrentHashMap(3);
        final Map<String, String> schemeServicesFailMsg = new ConcurrentHashMap(3);

        final Map<String, Map<String, String>> schemeServicesLockDim = new ConcurrentHashMap(16);

        CountDownLatch downLatch = null;
        if (isSync) {
            downLatch = new CountDownLatch(countService[0]);
        }
        
        // A temporary entity carrying only this organization's pairs, built just so
        // createNoticeStatusLog can write rows and report the call id.
        IntegrateEntity intEntity = getIntegrateEntityBySingleOrg(col, org);
        createNoticeStatusLog(logSchemeMapping, false, intEntity);
        Long callId = (Long)intEntity.getCustomParam(CALLID);
        Map<Long, Long> noticeStatusLogMap = queryNoticeStatusLog(callId);

        //每个子集成服务返回的插入数据量信息
        final Map<String, Integer> insertCount = new ConcurrentHashMap(3);
        
        for (Map.Entry<DynamicObject, List<Class<? extends AbstractIntegrateService>>> entry : schemeServicesMapping.entrySet()) {
            DynamicObject scheme = entry.getKey();
            Pair<Long, String> schemePair = Pair.onePair(scheme.getLong("id"), scheme.getString("number"));
            String schemeKey = org.p2 + schemePair.p2;
            DynamicObject logDyn = logSchemeMapping.get(schemeKey);
            String serviceSchemeKey = schemeKey + currency.p2;
            Integer serviceNumb = schemeServices.get(serviceSchemeKey);
            if (serviceNumb == null) {
                schemeServices.put(serviceSchemeKey, entry.getValue().size());
            }
            String serviceSchemeKeyFail = serviceSchemeKey + "fail";
            Integer serviceNumbFail = schemeServicesFail.get(serviceSchemeKeyFail);
            if (serviceNumbFail == null) {
                schemeServicesFail.put(serviceSchemeKeyFail, Integer.valueOf(0));
            }
            String serviceSchemeKeyFailMsg = serviceSchemeKeyFail + "Msg";
            String serviceNumbFailMsg = schemeServicesFailMsg.get(serviceSchemeKeyFailMsg);
            if (serviceNumbFailMsg == null) {
                schemeServicesFailMsg.put(serviceSchemeKeyFailMsg, "");
            }
            String serviceSchemeKeyLockDim = serviceSchemeKey + "lockDim";
            Map<String, String> lockMap = schemeServicesLockDim.get(serviceSchemeKeyLockDim);
            if (lockMap == null) {
                schemeServicesLockDim.put(serviceSchemeKeyLockDim, new ConcurrentHashMap<>(16));
            }
            

            DynamicObject isSchemeSys = scheme.getDynamicObject("isscheme");
            
            for (Class<? extends AbstractIntegrateService> as : entry.getValue()) {
                try {
                    // This context is built with the template ids, which the other entry points do
                    // not pass.
                    IntegrateContext context = new IntegrateContext(model, schemePair, _currency, scene, fy, period, org, templateIds, as);
                    context.putCustomParam("SYSTEM_VERSION", isSchemeSys == null ? null : isSchemeSys.getString("version"));
                    context.putCustomParam("SYSTEM_SSID",
                            isSchemeSys == null ? null : Long.valueOf(isSchemeSys.getLong("id")));
                    context.putCustomParam("issrc", scheme.getString("issrc.number"));
                    context.putCustomParam("BalType", 5);
                    context.putCustomParam("currency", currencyObj);
                    context.putCustomParam("scene", scene);
                    context.putCustomParam("log", logDyn);
                    context.putCustomParam("ssid", isSchemeSys == null ? null : Long.valueOf(isSchemeSys.getLong("id")));
                    context.putCustomParam("servicenum", schemeServices);
                    context.putCustomParam("consumer", consumer);
                    context.putCustomParam("insertCount", insertCount);
                    context.putCustomParam("servicefailnum", schemeServicesFail);
                    context.putCustomParam("servicefailMsg", schemeServicesFailMsg);
                    context.putCustomParam("servicetotalnum", entry.getValue().size());
                    context.putCustomParam("schemeServicesLockDim", schemeServicesLockDim);
                    if (noticeStatusLogMap.get(logDyn.getLong("id")) != null) {
                        context.putCustomParam(NOTICELOGID, noticeStatusLogMap.get(logDyn.getLong("id")));
                        context.putCustomParam(CALLID, callId);
                    }

                    execute(context, downLatch);
                } catch (Exception e) {
                    throw new KDBizException(ThrowableHelper.toString(e));
                }
            }
        }

        // A scheme collection with no services gives a zero latch, and the wait returns true at
        // once.
        if (isSync) {
            try {
                return downLatch.await(60L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new KDBizException(ThrowableHelper.toString(e));
            }
        }

        return true;
    }
    
    /**
     * Pairs the one organization with each scheme in the collection, keeping the collection's
     * order.
     */
    private static IntegrateEntity getIntegrateEntityBySingleOrg(DynamicObjectCollection col, Pair<Long, String> orgPair) {
        IntegrateEntity intEntity = new IntegrateEntity();
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = new ArrayList<>(10);
        for (DynamicObject scheme : col) {
            orgSchemePairs.add(Pair.onePair(orgPair, Pair.onePair(scheme.getLong("id"), scheme.getString("number"))));
        }
        intEntity.setOrgSchemePairs(orgSchemePairs);
        
        return intEntity;
    }

    /**
     * 单组织提交前校验组织版本化与非本位币折算设置，不满足时写入失败日志
     * 
     * @param model 体系
     * @param scene 场景
     * @param fy 财年
     * @param period 期间
     * @param orgId 组织id
     * @param currency 币种
     * @param col 集成方案
     * @return 是否可以执行集成
     */
    private static boolean checkInegrateAble(Pair<Long, String> model, Pair<Long, String> scene, Pair<Long, String> fy,
            Pair<Long, String> period,
            Long orgId, Pair<Long, String> currency, DynamicObjectCollection col) {
        // The entity is built only so the failure writers have model, scenario, year, period and
        // currency. A version-locked organization fails first, and for a concrete currency the
        // organization must accept input in it. Either failure marks all schemes in the collection
        // as failed.
        IntegrateEntity intEntity = new IntegrateEntity();
        intEntity.setModel(model);
        intEntity.setScene(scene);
        intEntity.setYear(fy);
        intEntity.setPeriod(period);
        intEntity.setCurrency(currency);

        boolean versionedOrg = MergeControlHelper.isQuoteLocked(model.p1, scene.p1, fy.p1, period.p1, orgId);
        String msg = "";
        if (versionedOrg) {
            msg = ResManager.loadKDString("当前组织未版本化，不能执行采集。", "IntegrateDispatcher2_6", "fi-bcm-business", new Object[0]);
            easWriteNotNeedExecuteData(intEntity, orgId, col, msg);
            return false;
        }

        if (!"EC".equals(currency.p2) && !"DC".equals(currency.p2)) {
            Set<String> currencyNumberSet = ConvertServiceHelper.getCanInputDataCurrencyNumberSet(intEntity.getModel().p1, intEntity.getScene().p1,
                    intEntity.getYear().p1, intEntity.getPeriod().p1, orgId);
            if (!currencyNumberSet.contains(currency.p2)) {
                msg = ResManager.loadKDString("该组织非本位币未设置不折算，无法进行操作。", "IntegrateDispatcher2_10", "fi-bcm-business", new Object[0]);
                easWriteNotNeedExecuteData(intEntity, orgId, col, msg);
                return false;
            }
        }

        return true;
    }
    
    /**
     * 单组织下所有方案写入不执行的失败日志
     * 
     * @param intEntity 集成实体
     * @param orgId 组织id
     * @param col 集成方案
     * @param msg 失败信息
     */
    private static void easWriteNotNeedExecuteData(IntegrateEntity intEntity, Long orgId, DynamicObjectCollection col,
            String msg) {
        // Resolves the organization's number from the entity member tree, pairs it with every
        // scheme in the collection, and fails all those pairs with the same message.
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed = new ArrayList();
        IDNumberTreeNode member = MemberReader.findMemberById(intEntity.getModel().p1, "bcm_entitymembertree", orgId);
        Pair<Long, String> orgPair = Pair.onePair(orgId, member.getNumber());
        for (DynamicObject obj : col) {
            orgSchemePairsNotNeed.add(Pair.onePair(orgPair, Pair.onePair(obj.getLong("id"), obj.getString("number"))));
        }
 
        writeNotNeedExecuteData(intEntity, orgSchemePairsNotNeed, msg);
    }

    /**
     * Service classes come from the scheme's mapping context. An empty list means the scheme
     * produces no contexts.
     */
    private static List<Class<? extends AbstractIntegrateService>> getIntegrateService(DynamicObject schemeObj) {
        MappingContext context = new MappingContext(schemeObj);
        return context.getIntegrateService();
    }

    /**
     * Two queries: the organization's currency number and model first, then the currency member
     * with that number in the same model. The organization must exist, because the first result is
     * read without a null check.
     */
    private static DynamicObject getCurrencyDynaByOrgId(Long orgId, String selectFields) {
        QFilter qFilter = new QFilter("id", "=", orgId);
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree",
                "currency.number, model", new QFilter[] { qFilter });

        QFilter filter1 = new QFilter("number", "=", org.getString("currency.number"));
        QFilter filter2 = new QFilter("model", "=", org.getLong("model"));
        return QueryServiceHelper.queryOne("bcm_currencymembertree", selectFields,
                new QFilter[] { filter1, filter2 });
    }

    /**
     * Entry point that reruns execution records linked by copy-execution number. Each matching
     * record in ISCPROCESS status is rerun synchronously for its single scheme, with no templates
     * and no callback, and its result is ignored. Any exception is rethrown with a fixed
     * conversion message, and otherwise the method returns success.
     */
    public static String submitTaskByExecute(Map<String, Object> param) {
        try {
            loadParam(param, logDyn -> {
                DynamicObject orgDyn = logDyn.getDynamicObject("org");
                DynamicObject currencyDyn = logDyn.getDynamicObject("currency");
                DynamicObject periodDyn = logDyn.getDynamicObject("period");
                DynamicObject yearDyn = logDyn.getDynamicObject("fy");
                DynamicObject modelDyn = logDyn.getDynamicObject("model");
                DynamicObject sceneObj = logDyn.getDynamicObject("scenario");
                DynamicObject schemeDyn = logDyn.getDynamicObject("scheme");
                Pair<Long, String> orgPair = Pair.onePair(orgDyn.getLong("id"), orgDyn.getString("number"));
                Pair<Long, String> orginCurrencyPair = Pair.onePair(currencyDyn.getLong("id"),
                        currencyDyn.getString("number"));
                Pair<Long, String> currencyPair = orginCurrencyPair;
                Pair<Long, String> periodPair = Pair.onePair(periodDyn.getLong("id"), periodDyn.getString("number"));
                Pair<Long, String> yearPair = Pair.onePair(yearDyn.getLong("id"), yearDyn.getString("number"));
                Pair<Long, String> modelPair = Pair.onePair(modelDyn.getLong("id"), modelDyn.getString("number"));
                Pair<Long, String> scene = Pair.onePair(sceneObj.getLong("id"), sceneObj.getString("number"));

                Long schemeId = Long.valueOf(schemeDyn.getLong("id"));
                Set<Long> templates = new HashSet();
                DynamicObject[] schemes = BusinessDataServiceHelper.load(new Object[] { schemeId },
                        MetadataServiceHelper.getDataEntityType("bcm_isscheme"));

                DynamicObjectCollection _schemes = new DynamicObjectCollection();
                for (DynamicObject scheme : schemes) {
                    _schemes.add(scheme);
                }

                // The status check here sees only the records that loadParam hands over.
                if (logDyn.getInt("collectstatus") == CollectStatusEnum.ISCPROCESS.getValue()) {
                    submitTask(true, orgPair.p1, _schemes, orginCurrencyPair,
                            modelPair, scene, currencyPair, yearPair,
                            periodPair, templates, null);
                } else if (logDyn.getInt("collectstatus") != CollectStatusEnum.SUCCESS.getValue()) {

                    logDyn.set("collectstatus", CollectStatusEnum.ISCFAIL.getValue());
                    SaveServiceHelper.save(new DynamicObject[] { logDyn });
                }
            });

            return "success";
        } catch (Exception e) {
            throw new KDBizException(String.format("convert Objct [%s] to json error!", new Object[] { e.getMessage() }));
        }
    }

    /**
     * Reads the number of the data object passed under data, loads the execution records whose
     * copy execution has that number, and passes only those in ISCPROCESS status to the consumer.
     * An empty number or no matching records raises a business error, and records in any other
     * status are skipped silently.
     */
    private static void loadParam(Map<String, Object> param, Consumer<DynamicObject> exeConsumer) {
        String exeNumber = ((DynamicObject)param.get("data")).getString("number");
        if (StringUtils.isEmpty(exeNumber)) {
            throw new KDBizException(String.format(ResManager.loadKDString("微服务集成接口调用失败，参数“%s”未定义。", "IntegrateDispatcher2_3", "fi-bcm-business", new Object[0]), new Object[] { "exeNumber" }));
        }

        QFBuilder builder = new QFBuilder();
        builder.add("copyexe.number", "=", exeNumber);
        DynamicObject[] dynaObjs = BusinessDataServiceHelper.load("bcm_isschemeexecuterec",
                "collectstatus, model, fy, period, currency, scheme, org, scenario", builder.toArray());
        if ((dynaObjs != null) && (dynaObjs.length > 0)) {
            Stream.of(dynaObjs).forEach(dynaObj -> {
                CollectStatusEnum status = CollectStatusEnum.getEnum(dynaObj.getInt("collectstatus"));
                switch (status) {
                    case ISCPROCESS:
                        exeConsumer.accept(dynaObj);
                        break;
                    default:
                        break;
                }
            });
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s:无采集状态为“%2$s”的集成方案数据采集执行记录。", "IntegrateDispatcher2_4", "fi-bcm-business", new Object[0]), new Object[] { IntegrationServiceHelper.class
                    .getName(), CollectStatusEnum.READY.getName(), exeNumber }));
        }
    }

    /**
     * Looks the ids up in the dimension's member form, also filtered by dimension for user-defined
     * members. When nothing is found, it falls back to the dimension's defined property values.
     * Example: an id found only as a property value returns kind 2 with that value, and a regular
     * member returns kind 1.
     */
    public static Pair<Integer, Map<Object, DynamicObject>> getMember(DynamicObject dimObj, List<Long> membIds) {
        QFilter qf = new QFilter("id", "in", membIds);
        String memberform = dimObj.getString("memberform");
        Long dimId = Long.valueOf(dimObj.getLong("id"));
        boolean isUserDefine = "bcm_userdefinedmembertree".equalsIgnoreCase(memberform);
        Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache(memberform, "number,name",
                isUserDefine ? new QFilter[] { qf, new QFilter("dimension", "=", dimId) }
                        : qf.toArray());
        if (result.isEmpty()) {
            result = BusinessDataServiceHelper.loadFromCache("bcm_definedpropertyvalue", "number,name,parentid",
                    new QFilter[] { qf, new QFilter("dimension", "=", dimId) });
            return Pair.onePair(2, result);
        } else {
            return Pair.onePair(1, result);
        }
    }
    
    /**
     * execBizRuleNewByScheme:在某个集成执行之前，根据集成方案，执行业务规则
     */
    private static void execBizRuleNewByScheme(Pair<Long, String> model, Pair<Long, String> org, Pair<Long, String> year, 
            Pair<Long, String> period, Pair<Long, String> cur, Pair<Long, String> scene, Pair<Long, String> schemePair) {
        // Builds a rule parameter with the pair's entity, year, period, currency and scenario,
        // then runs the scheme's integration-only rules set for before collection. The success
        // flag is only logged, and any exception is logged and swallowed, so a failing rule never
        // blocks the collection that follows.
        try {
            log.startWatch();
            log.info("execBizRuleNewByScheme before scheme,param is:" + model.p2 + ";" + org.p2 + ";"
                    + scene.p2 + ";" + year.p2 + ";" + period.p2 + ";" + schemePair.p2);

            BizRuleExecParam p = new BizRuleExecParam(model.p2);
            p.getCommonParam().addCommonParamPair(PresetConstant.ENTITY_DIM, org.p1, org.p2);
            p.getCommonParam().addCommonParamPair(PresetConstant.FY_DIM, year.p1, year.p2);
            p.getCommonParam().addCommonParamPair(PresetConstant.PERIOD_DIM, period.p1, period.p2);
            p.getCommonParam().addCommonParamPair(PresetConstant.CURRENCY_DIM, cur.p1, cur.p2);
            p.getCommonParam().addCommonParamPair(PresetConstant.SCENE_DIM, scene.p1, scene.p2);
            
            boolean success = BizRuleExecStarter.execBizRuleNewByScheme(BizRuleExecuteTypeEnum.INT_ONLY, schemePair.p1,
                    BizRuleExecMethodEnum.COLLECT_BEFORE, p);

            log.infoEnd("execBizRuleNewByScheme before scheme, success:" + success);
        } catch (Exception ex) {
            log.error(ex);
        }
    }
    
}
