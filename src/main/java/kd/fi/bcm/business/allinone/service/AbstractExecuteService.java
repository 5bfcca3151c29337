/*
 * Runs one organization's consolidation step and records its logs against a shared merge-progress
 * record. executeService stores the context and tags the thread cache. It then builds and checks
 * the organization node, loads merge-status data and checks whether the process was aborted. Only
 * after that does it call the subclass hooks, with afterExecuteService always running last. Errors
 * go into logCollector, and business-rule logs sit in the application cache under
 * "progressId|orgNumber". saveProcessRecord, usually reached through afterProcessRecord under a
 * distributed lock, merges both into the progress record. The aggregation helpers build scripts
 * scoped to the context's year, period and scenario.
 */
package kd.fi.bcm.business.allinone.service;

import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.OrgBuilder;
import kd.fi.bcm.business.allinone.exception.BcmCslException;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.thread.AbortThreadHelper;
import kd.fi.bcm.business.allinone.service.thread.ProcessStatusHeartBeatChecker;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.script.AggScriptBuilder;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.util.ScriptDebugLogInfoUtil;

/**
 * 抽象公共执行类
 */
public abstract class AbstractExecuteService implements IExecuteService {

    /**
     * 日志
     */
    protected WatchLogger logger = BcmLogFactory.getWatchLogInstance(this.getClass());

    /**
     * agg scope
     */
    protected static final String KEY_SCOPE = "SCOPE_4_AllInOne";

    /**
     * 执行上下文
     */
    protected ExecuteContext _ctx;

    /**
     * 公共状态
     */
    protected McStatus status;

    /**
     * 合并数据
     */
    protected MergeData mergeData;

    /**
     * 当前执行环节组织节点
     */
    protected OrgNode orgNode;

    /**
     * 业务规则执行服务
     */
    private BizRuleExecuteService bizRuleSrv;

    /**
     * 维度信息（标记维度存在，避免重复判断）
     */
    protected boolean isExistMultiGAAP = false;

    /**
     * Set only by initEnv, when the model has the data-sort dimension; getNormalAggDims then adds
     * that dimension to the aggregation list.
     */
    protected boolean isExistDataSort = false;

    /**
     * Set only by initEnv, when the model has the my-company dimension; getNormalAggDims then adds
     * that dimension to the aggregation list.
     */
    protected boolean isExistMyCompany = false;
    /**
     * 日志记录器
     */
    public StringBuilder logCollector = new StringBuilder();

    /**
     * Set by initEnv to whether any bcm_dimension_ext record exists for the context's model.
     */
    protected boolean isExistExtDimension = false;

    /**
     * 执行流程
     *
     * @param ctx
     */
    @Override
    public void executeService(ExecuteContext ctx) {
        // Stored first because initEnv, loadMergeData, packCacheKey and the log builders all read
        // _ctx rather than the parameter.
        _ctx = ctx;
        logger.startWatch();
        // Tags the current thread with the progress id as a node prefix and with an all-in-one
        // marker, before any other work runs on it.
        ThreadCache.put("cache_node_prefix", "" + ctx.getProgressId());
        ThreadCache.put("all_in_one_thread", true);
        try {
            initEnv();
            initMergeControlData();
            // When the process is aborted, neither beforeExecuteService nor doExecuteService runs,
            // but the finally block still calls afterExecuteService.
            if (!willSkipExecuteService()) {
                beforeExecuteService();
                doExecuteService();
            } else {
                logger.info(String.format(ResManager.loadKDString("组织[%1$s]-财年[%2$s]期间[%3$s]跳过执行。", "AbstractExecuteService_6", "fi-bcm-business", new Object[0]),
                        _ctx.getOrg().getNumber(), _ctx.getFy().getNumber(), _ctx.getPeriod().getNumber()));
            }
        } catch (Exception e) {
            // The error is logged and copied into logCollector, so a later saveProcessRecord marks
            // the record failed. It is then rethrown wrapped in BcmCslException.
            String msg = String.format(ResManager.loadKDString("组织[%s]执行时出现异常。 ", "AbstractExecuteService_7", "fi-bcm-business", new Object[0]), _ctx.getOrg().getNumber());
            logger.error(msg, e);
            collectLog(e);
            throw new BcmCslException(msg, e);
        } finally {
            // Runs on success, skip and failure alike; if it throws, its exception replaces any
            // exception already in flight.
            afterExecuteService();
            // Only non-entry contexts refresh the heartbeat of the progress.
            if (!ctx.isEntryCtx()) {
                ProcessStatusHeartBeatChecker.updateHeartBeat(ctx.getProgressId());
            }
        }
        // Reached only when no exception escaped, so failed runs never log the total elapsed time.
        logger.infoEnd(String.format(ResManager.loadKDString("组织[%s]整个执行耗时。", "AbstractExecuteService_8", "fi-bcm-business", new Object[0]), _ctx.getOrg().number));
    }

    /**
     * 检测场景版本
     *
     * @param ctx
     */
    protected void checkSceneVersion(ExecuteContext ctx) {
        //判断被合并数据的场景是否被引用合并
        if (MergeControlHelper.isQuoteLocked((Long) ctx.getModel().getId(), (Long) ctx.getScenario().getId(), (Long) ctx.getFy().getId(), (Long) ctx.getPeriod().getId(), (Long) ctx.getOrg().getId())) {
            //场景存在引用场景时，切换为引用场景
            IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(ctx.getModel().getNumber(), (Long) ctx.getScenario().getId());
            // The quoted scenario id comes from the scenequote.id property of the current scenario
            // member.
            Long quoteSceneId = (Long) sceneNode.getProperty("scenequote.id");
            // The scenario is swapped only when the quote id is positive and the member is found;
            // in every other case the context keeps its scenario.
            if (quoteSceneId != null && quoteSceneId > 0) {
                IDNumberTreeNode quoteSceneNode = MemberReader.findScenaMemberById(ctx.getModel().getNumber(), quoteSceneId);
                if (quoteSceneNode != IDNumberTreeNode.NotFoundTreeNode) {
                    ctx.setScenario(SimpleItem.newOne(quoteSceneNode.getId(), quoteSceneNode.getNumber()));
                }

            }
        }
    }

    /**
     * 处理记录日志以及检查过程控制之前
     *
     * @param ctx
     * @param opTaskType
     */
    protected void beforeProcessRecord(ExecuteContext ctx, String opTaskType) {
        //按当前组织填充进程ID
        FixedItem fixedItem = FixedItem.newOne(ctx.getModel(), ctx.getScenario(), ctx.getFy(), ctx.getPeriod(), ctx.getOrg());
        fixedItem.setOrg(ctx.getOrg());
        // Marking the context as single-calc makes afterProcessRecord write the record even
        // without logs, and makes saveProcessRecord finalize status and rule logs.
        ctx.setSingleCalc(true);
        MergeControlService.getInstance().fillCtxProgressIdByLeafOrg(fixedItem, ctx, opTaskType);
    }

    /**
     * 处理记录状态以及归还锁之后，必须归还锁
     *
     * @param ctx
     */
    protected void afterProcessRecord(ExecuteContext ctx) {
        // A zero or negative progress id means there is no progress record to write, so nothing
        // happens.
        if (ctx.getProgressId() > 0) {
            // Writes only when output logging is on and there is something to record: rule logs,
            // collected errors, or an entry or single-calc context that must finalize the record.
            if (ctx.isNeedOutputLog() && (ctx.getBizRuleLogInfos().length() > 0 || logCollector.length() > 0 || ctx.isEntryCtx() || ctx.isSingleCalc())) {
                try {
                    // The lock is named per progress id, which serializes writers of the same
                    // record across organizations. tryLock waits up to 3000 ms, and if the lock
                    // isn't obtained nothing is saved.
                    try (DLock currentLock = DLock.create("Process-Lock" + ctx.getProgressId())) {
                        //使用进程id的锁
                        if (currentLock.tryLock(3000)) {
                            try {
                                saveProcessRecord(ctx);
                            } finally {
                                currentLock.unlock();
                            }
                        }
                    } catch (Exception e) {
                        // A failure creating the lock, or one thrown by the locked save, leads to
                        // a second save without the lock.
                        logger.error("All_in_One get DLock Exception:" + ctx.getOrg().number, e);
                        saveProcessRecord(ctx);
                    }
                } catch (Exception e) {
                    // Any failure of that second save is only logged, so afterProcessRecord never
                    // throws to its caller.
                    logger.error("after ProcessRecord Exception" + ctx.getOrg().number, e);
                }
            }
        }
    }

    /**
     * 执行必须实现的方法
     */
    protected abstract void beforeExecuteService();

    /**
     * Called from executeService's finally block, so it must cope with a run that was skipped or
     * failed part-way.
     */
    protected abstract void afterExecuteService();

    /**
     * Runs after beforeExecuteService, and only when willSkipExecuteService returned false.
     */
    protected abstract void doExecuteService();

    /**
     * 检查是否已经终止组织任务
     *
     * @return
     */
    protected boolean willSkipExecuteService() {
        // The abort check is cached in the thread cache under org number plus progress id. For
        // example, org "A01" and progress 123 give the key "A01123", a different format from
        // packCacheKey's.
        long progressId = _ctx.getProgressId();
        String number = _ctx.getOrg().number;
        return ThreadCache.get(number + "" + progressId, () -> {
            boolean isAbort = AbortThreadHelper.isAbortMergerProcess(progressId);
            // On abort, a termination banner is appended to the organization's cached rule log, so
            // it appears when the logs are later assembled.
            if (isAbort) {
                // 这里存日志记录
                String log = getRuleLogInfo(number);
                log = log + "\n ###############" + String.format(ResManager.loadKDString("组织[%s]进程已被终止", "AbstractExecuteService_3", "fi-bcm-business", new Object[0]), number) + "##############\n";
                AppCacheServiceHelper.put(packCacheKey(number), log);
            }
            return isAbort;
        });
    }

    /**
     * 初始化执行环境
     */
    protected void initEnv() {
        // An orgNode already assigned is reused; otherwise it is built from model, scenario, year
        // and period for the context org.
        if (orgNode == null) {
            OrgBuilder build = OrgBuilder.build((Long) _ctx.getModel().getId(), (Long) _ctx.getScenario().getId(), (Long) _ctx.getFy().getId(), (Long) _ctx.getPeriod().getId());
            orgNode = build.genOrgNode((Long) _ctx.getOrg().getId());
        }
        // 组织默认币必须存在
        if (orgNode.getEC() == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织%s默认币为空，请先维护默认币。", "AbstractExecuteService_4", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
        }
        //非顶层组织需要校验折算币
        if (orgNode.getLevel() > 2 && orgNode.getPC() == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("上级组织%s折算币为空，请先维护上级默认币。", "AbstractExecuteService_5", "fi-bcm-business", new Object[0]), orgNode.getParent()));
        }

        // Loads merge data separately from initMergeControlData, so status and mergeData come from
        // two loadMergeData calls.
        status = getStatus();
        List<String> dimensionNumbers = QueryDimensionServiceHelper.getDimensionNums((Long) _ctx.getModel().getId());
        // The flags are only ever set to true here, so repeated calls on the same instance keep
        // earlier results.
        for (String number : dimensionNumbers) {
            if (PresetConstant.RULE_DIM.equals(number)) {
                isExistMultiGAAP = true;
            } else if (PresetConstant.DATASORT_DIM.equals(number)) {
                isExistDataSort = true;
            } else if (PresetConstant.MYCOMPANY_DIM.equals(number)) {
                isExistMyCompany = true;
            }
        }
        // 是否存在扩展维度
        QFilter qf = new QFilter("model", "=", _ctx.getModel().getId());
        isExistExtDimension = QueryServiceHelper.exists("bcm_dimension_ext", qf.toArray());
    }

    /**
     * 初始合并控制数据
     */
    protected void initMergeControlData() {
        // 设置数据
        mergeData = loadMergeData();
    }

    /**
     * 获取公共状态
     *
     * @return
     */
    public McStatus getStatus() {
        // Each call loads merge data again rather than reading the mergeData field.
        return loadMergeData().getMergeStatus();
    }

    /**
     * Merge data is keyed by model, scenario, year, period and org ids plus the context's
     * translation-currency number; the ids are cast to Long.
     */
    protected MergeData loadMergeData() {
        Long modelId = (Long) _ctx.getModel().getId();
        Long scenarioId = (Long) _ctx.getScenario().getId();
        Long fyId = (Long) _ctx.getFy().getId();
        Long periodId = (Long) _ctx.getPeriod().getId();
        Long orgId = (Long) _ctx.getOrg().getId();
        return MergeStatusService.getInstance()
                .getOrInitMcData(modelId, scenarioId, fyId, periodId, orgId, _ctx.getPcCurrencyNumber());
    }



    /**
     * 执行业务规则
     *  @param processes
     * @param currency
     */
    protected boolean executeBizRule(List<String> processes, String currency) {
        // Delegates to the lazily created rule service; the returned flag comes straight from that
        // service.
        return getBizRuleExecuteService().executeRule(processes, currency);
    }

    protected boolean executeBizRule(String process, String currency) {
        return getBizRuleExecuteService().executeRule(process, currency);
    }

    protected boolean executeMultiOrgBizRule(List<String> processes, String currency, PairList<Long, String> orgNums) {
        return getBizRuleExecuteService().executeMultiOrgRule(processes, currency, orgNums);
    }

    /**
     * The service captures _ctx and orgNode as they are at the first call; reassigning either
     * field later is not seen by the cached instance.
     */
    protected BizRuleExecuteService getBizRuleExecuteService() {
        if (bizRuleSrv == null) {
            bizRuleSrv = new BizRuleExecuteService(_ctx, orgNode);
        }
        return bizRuleSrv;
    }

    /**
     * 执行汇总
     *
     * @param aggDims
     * @param specialScope
     */
    protected void executeAggRule(PairList<String, String> aggDims, IAggSpecialScopeAdd specialScope) {

        // 执行汇总
        AggScriptBuilder builder = buildAggScript(aggDims, specialScope);
        // Turns off data-status updates for this aggregation, then runs the script against the
        // model identified by number.
        builder.setNeedUpdateDataStatus(false);
        OlapServiceHelper.excuteAggScript(_ctx.getModel().getNumber(), builder);
    }

    /**
     * 获取普通汇总维表
     *
     * @param isOnlyAggAt
     * @return
     */
    protected PairList<String, String> getNormalAggDims(boolean isOnlyAggAt, String modelNum) {
        // Each pair uses the dimension number on both sides. With isOnlyAggAt true the list holds
        // at most the audit-trail dimension.
        PairList<String, String> aggDims = new PairList<>();
        //审计追踪维度
        if (MemberReader.isExistAuditTrailDimension(modelNum)) {
            aggDims.addPair(PresetConstant.AUDITTRIAL_DIM, PresetConstant.AUDITTRIAL_DIM);
        }
        // The full list keeps this order: audit trail, change type, internal company, user-defined
        // dimensions, rule, data sort, my company, then account. The rule, data-sort and
        // my-company entries depend on flags from initEnv, so initEnv must run first.
        if (!isOnlyAggAt) {
            //变动类型维度
            if (MemberReader.isExistChangeTypeDimension(modelNum)) {
                aggDims.addPair(PresetConstant.CHANGETYPE_DIM, PresetConstant.CHANGETYPE_DIM);
            }
            //内部单位维度
            aggDims.addPair(PresetConstant.INTERNALCOMPANY_DIM, PresetConstant.INTERNALCOMPANY_DIM);
            // 自定义维度参与汇总
            DimensionServiceHelper.getUserDefineDimensionNumListByModel(_ctx.getModel().getId()).forEach(e -> aggDims.addPair(e, e));

            //多准则
            if (isExistMultiGAAP) {
                aggDims.addPair(PresetConstant.RULE_DIM, PresetConstant.RULE_DIM);
            }
            //数据来源维度
            if (isExistDataSort) {
                aggDims.addPair(PresetConstant.DATASORT_DIM, PresetConstant.DATASORT_DIM);
            }
            //本方组织维度
            if (isExistMyCompany) {
                aggDims.addPair(PresetConstant.MYCOMPANY_DIM, PresetConstant.MYCOMPANY_DIM);
            }
            //科目维度
            aggDims.addPair(PresetConstant.ACCOUNT_DIM, PresetConstant.ACCOUNT_DIM);
        }
        return aggDims;
    }

    /**
     * 收集日志
     *
     * @param exception
     */
    protected void collectLog(Throwable exception) {
        //超过一万个字符不再记录日志，避免缓存或其他地方出现问题
        if (logCollector.length() > 10000) {
            // Checked before appending, so the buffer can pass 10000 characters by one full
            // message.
            return;
        }
        String msg = String.format(
                ResManager.loadKDString("组织[%1$s]执行时出现异常： %2$s", "AbstractExecuteService_9", "fi-bcm-business", new Object[0]),
                _ctx.getOrg().getNumber(), ThrowableHelper.toString(exception));
        logCollector.append(msg).append("\n\r");
    }

    /**
     * 保存记录执行时信息
     */
    public void saveProcessRecord(ExecuteContext ctx) {
        long progressId = ctx.getProgressId();

        // A zero id means no record, so nothing is cached or saved.
        if (progressId == 0L) {
            return;
        }

        DynamicObject updateObj = null;
        String operateLogResult = ResManager.loadKDString("操作成功", "AbstractExecuteService_0", "fi-bcm-business", new Object[0]);
        // 存在错误日志时写入失败信息，并将进程状态置为失败
        if (logCollector.length() > 0) {
            // The status is set to FAIL whenever errors were collected. The error text is appended
            // only while the stored failedlog is still under 100000 characters.
            updateObj = getMergeProcessDynamic(progressId);
            // 有些数据库对text存在空间限制
            if (!isLimitMaxSize(progressId)) {
                updateObj.set("failedlog", updateObj.getString("failedlog") + logCollector.toString());
            }
            updateObj.set("fstatus", ProgressStatusEnum.FAIL.getCode());
            operateLogResult = ResManager.loadKDString("操作失败", "AbstractExecuteService_1", "fi-bcm-business", new Object[0]);
        }
        //业务规则日志写入缓存
        if (ctx.getBizRuleLogInfos().length() > 0) {
            String log = getRuleLogInfo(ctx.getOrg().number);
            AppCacheServiceHelper.put(packCacheKey(ctx.getOrg().number), log + ctx.getBizRuleLogInfos());
            ctx.removeBizRuleLogInfos();
        }

        // Entry and single-calc contexts finalize the record. They rebuild the org tree under the
        // context org, write the assembled rule log and set the final status, then clear the
        // cached logs and stamp the end time.
        if (ctx.isEntryCtx() || ctx.isSingleCalc()) {
            updateObj = getMergeProcessDynamic(progressId);
            //更新日志
            StringBuilder ruleLogs = new StringBuilder(500);
            OrgBuilder build = OrgBuilder.build((Long) ctx.getModel().getId(),
                    (Long) ctx.getScenario().getId(),
                    (Long) ctx.getFy().getId(),
                    (Long) ctx.getPeriod().getId());
            OrgNode rootNode = build.genOrgNode((Long) ctx.getOrg().getId());
            build.extendAllChildren(rootNode);
            // With a single-calc context, isRoot is false, so a leaf root contributes its raw log
            // without start/end banners.
            buildRuleLog(rootNode, !ctx.isSingleCalc(), ruleLogs);
            String s = ruleLogs.toString();

            updateObj.set("bizrulelog", updateObj.getString("bizrulelog") + s);

            // 检查进程是否被中断
            if (AbortThreadHelper.isAbortMergerProcess(_ctx.getProgressId())) {
                updateObj.set("fstatus", ProgressStatusEnum.TERMINATION.getCode());
                operateLogResult = ResManager.loadKDString("操作终止", "AbstractExecuteService_2", "fi-bcm-business", new Object[0]);
            } else {
                updateObj.set("fstatus", StringUtils.isNotEmpty(updateObj.getString("failedlog")) ? ProgressStatusEnum.FAIL.getCode() : ProgressStatusEnum.SUCCESS.getCode());
            }
            //清除缓存中的日志
            removeCacheLog(rootNode);
            updateObj.set("endtime", TimeServiceHelper.now());

            //写操作日志
            MergeTaskTypeEnum taskTypeEnum = MergeTaskTypeEnum.getEnumByValue(updateObj.getString("tasktype"));
            // Only one-key merge tasks write an operation log. The description joins org number
            // and name, year, period, the merge scope text, the task name and the result.
            if (taskTypeEnum == MergeTaskTypeEnum.OneKeyMerge) {

                String mergeScope = ctx.isMergeAll() ? ResManager.loadKDString("合并执行范围（所有下级）", "AbstractExecuteService_10", "fi-bcm-business", new Object[0]) : ResManager.loadKDString("合并执行范围（当前组织及直接下级）", "AbstractExecuteService_11", "fi-bcm-business", new Object[0]);

                String opDescription = updateObj.getString("orgid.number") + updateObj.getString("orgid.name") + " " + ctx.getFy().number + " " + ctx.getPeriod().number + " " + mergeScope + taskTypeEnum.getText() + operateLogResult;

                OperationLogUtil.writeOperationLog(taskTypeEnum.getText(),
                        opDescription,
                        Long.valueOf(updateObj.getLong("issueid.id")),
                        "bcm_mergecontrollist");
            }
        }
        // When no branch loaded the record, nothing is saved.
        if (updateObj != null) {
            SaveServiceHelper.save(new DynamicObject[]{updateObj});
        }
    }

    /**
     * 合并进程记录
     */
    private DynamicObject processObj = null;

    private DynamicObject getMergeProcessDynamic(long progressId) {
        // The first loaded record is kept for the instance's lifetime: a later call with another
        // progressId still returns it, and all saves write this object.
        if (processObj == null) {
            processObj = BusinessDataServiceHelper.loadSingle(progressId, "bcm_mergeprogressentity");
        }
        return processObj;
    }

    /**
     * 判断日志大小是否超出限制
     */
    private boolean isLimitMaxSize(long progressId) {
        DynamicObject updateObj = getMergeProcessDynamic(progressId);
        String failedlog = updateObj.getString("failedlog");
        // The limit applies only to the stored failedlog, not to the text about to be appended.
        return StringUtils.isNotEmpty(failedlog) && failedlog.length() >= 100000;
    }

    /**
     * 整合key格式
     *
     * @param orgNumber
     * @return
     */
    protected String packCacheKey(String orgNumber) {
        // For progress 123 and org "A01" the key is "123|A01"; the same key serves the application
        // cache and ScriptDebugLogInfoUtil.
        return _ctx.getProgressId() + "|" + orgNumber;
    }

    /**
     * 清除缓存日志
     */
    private void removeCacheLog(OrgNode rootNode) {
        // Recurses down to leaves only; cache entries keyed by non-leaf org numbers are left in
        // place.
        if (rootNode.isLeaf()) {
            //清除内存中的业务规则和组织任务的处理日志
            AppCacheServiceHelper.remove(packCacheKey(rootNode.getNumber()));
            ScriptDebugLogInfoUtil.removeCollectLogs(packCacheKey(rootNode.getNumber()));
        } else {
            rootNode.getChildren().forEach(this::removeCacheLog);
        }
    }

    /**
     * 以缩进和顺序方式建立日志
     */
    private void buildRuleLog(OrgNode node, boolean isRoot, StringBuilder ruleLogs) {
        //1、如果是非入口的叶子节点，只添加日志，不用额外添加日志头结尾。
        if (node.isLeaf() && !isRoot) {
            // A leaf under the entry gets only its cached log, with no banner lines.
            ruleLogs.append(getRuleLogInfo(node.getNumber()));
        } else {
            // 2、当前节点的所有子节点日志添加完成之后，才添加当前节点日志
            //如果是合并的入口，则添加说明作为顶部日志
            IDNumberTreeNode org = MemberReader.findEntityMemberById((Long) _ctx.getModel().getId(), (Long) _ctx.getOrg().getId());
            if (node.getNumber().equals(org.getNumber())) {
                String condition = String.format("isMergeAll[%s], isForceExec[%s], isSkipEcRule[%s], isSkipPcRule[%s], isSkipCheck[%s], isSkipInvElim[%s], isSkipCommPaperElim[%s], isSkipIntrElim[%s]",
                        _ctx.isMergeAll(), _ctx.isForceExec(), _ctx.isSkipEcRule(), _ctx.isSkipPcRule(), _ctx.isSkipCheck(), _ctx.isSkipInvElim(), _ctx.isSkipCommPaperElim(), _ctx.isSkipIntrElim());
                ruleLogs.append("******").append(condition).append("******").append("\n\n");
                addLineFlag(ruleLogs, false);
                ruleLogs.append(String.format("Entry Org Longnumber[%s]", org.getLongNumber()));
                addLineFlag(ruleLogs, true);
                ruleLogs.append("\n");
            }
            // 添加start标志
            addLineFlag(ruleLogs, false);
            // Start and end banners carry org, year, period and scenario numbers. Between them
            // come all children's logs first, depth-first, then this node's own cached log.
            ruleLogs.append(String.format("all_in_one[%s,%s,%s,%s]start", node.getNumber(), _ctx.getFy().number, _ctx.getPeriod().number, _ctx.getScenario().number));
            //添加换行
            addLineFlag(ruleLogs, true);
            node.getChildren().forEach(n -> buildRuleLog(n, false, ruleLogs));

            //添加节点日志
            ruleLogs.append(getRuleLogInfo(node.getNumber()));

            //添加end标志
            addLineFlag(ruleLogs, false);
            ruleLogs.append(String.format("all_in_one[%s,%s,%s,%s]end", node.getNumber(), _ctx.getFy().number, _ctx.getPeriod().number, _ctx.getScenario().number));
            addLineFlag(ruleLogs, true);
        }
    }

    /**
     * Adds a fixed row of asterisks, followed by a newline only when withNewLine is true, to frame
     * banner lines.
     */
    private void addLineFlag(StringBuilder ruleLogs, boolean withNewLine) {
        ruleLogs.append("********************************");
        if (withNewLine) {
            ruleLogs.append("\n");
        }
    }

    /**
     * 获取节点日志信息
     *
     * @param orgNum
     * @return
     */
    private String getRuleLogInfo(String orgNum) {
        String log = AppCacheServiceHelper.get(packCacheKey(orgNum), String.class);
        // A missing or empty cache entry yields an empty string, so callers can concatenate
        // without null checks.
        return StringUtils.isNotEmpty(log) ? log : "";
    }

    /**
     * 构建汇总脚本
     *
     * @param aggDims
     * @param specialScope
     * @return
     */
    private AggScriptBuilder buildAggScript(PairList<String, String> aggDims, IAggSpecialScopeAdd specialScope) {
        // The scope always fixes year, period and scenario by number; the caller's callback then
        // adds further dimension scopes to the same builder.
        AggScriptBuilder builder = new AggScriptBuilder(KEY_SCOPE, aggDims);
        builder.addDimensionScope(PresetConstant.FY_DIM, _ctx.getFy().number);
        builder.addDimensionScope(PresetConstant.PERIOD_DIM, _ctx.getPeriod().number);
        builder.addDimensionScope(PresetConstant.SCENE_DIM, _ctx.getScenario().number);
        specialScope.accept(builder);
        return builder;
    }

}
