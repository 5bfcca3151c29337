package kd.fi.bcm.business.innertrade.adjust;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.check.AdjustBalanceCheckService;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustClearServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.servicehelper.AdjustUserConfigHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.allinone.util.AllInOneUtils;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTable;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.adjust.AdjustBuilder;
import kd.fi.bcm.common.adjust.AdjustHeadDyn;
import kd.fi.bcm.common.adjust.IAdjustEntry;
import kd.fi.bcm.common.adjust.IAdjustHead;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.enums.adjust.AdjustFunctionTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.metrics.BcmBizMetricsServiceHelper;
import kd.fi.bcm.common.metrics.BcmMetricsEnum;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.NumberUtil;

/**
 * Keeps the results of a run in collections held by the context rather than in its own fields,
 * apart from the balance checker, which is built lazily. A caller reads the outcome from the
 * returned code/message map, and reads the context maps if it needs more detail.
 */
public class AdjustRecordService {

    /**
     * Static logger shared by all instances; each public flow calls startWatch at its start and
     * infoEnd at its end, so the timed log lines in between belong to one run.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AdjustRecordService.class.getClass());

    /**
     * When the debit or credit text of a setting line equals this marker, the line is the
     * balancing line: it reads no amount field, and buildAdjust fills its amount from the
     * imbalance of its group.
     */
    private static final String BN_FUN = "Bn()";

    /**
     * Source of model, scenario, year, period, org and currency ids, and owner of the maps that
     * record locks and removed members; both public flows call init() on it before template
     * settings are read.
     */
    private AdjustICContext ac;

    public AdjustRecordService(AdjustICContext adjustICContext) {
        this.ac = adjustICContext;
    }

    /**
     * Returns code "0" with a summary message, or code "-1" with the error text. In execute source
     * type "0", a failing template is logged and skipped. In any other type its exception is
     * rethrown, so the outer catch reports "-1", and the deletion and audit steps after the loop
     * are skipped for every template.
     */
    public Map<String, String> generateAdjustInfo() {
        log.startWatch();
        Map<String,String> result = new HashMap<>(16);
        // The org member is looked up before the try block so that the catch clause can use its
        // number in the log and the message.
        IDNumberTreeNode orgMember = MemberReader.findMemberById(ac.getModelId(), "bcm_entitymembertree", ac.getMergeOrgId());
        int count = 0;
        try {
            // Refuses early when the data period or the adjustment period is closed, or when the
            // default-currency all-in-one flow has been submitted; see checkOrgPeriodOpen.
            checkOrgPeriodOpen(orgMember.getNumber());
            // A quote-locked merge org (organization versioning not enabled in the new scenario)
            // cannot receive new entries, so the whole run stops here with code "-1".
            boolean isQuoteLocked = MergeControlHelper.isQuoteLocked(ac.getModelId(), ac.getScenarioId(), ac.getYearId(), ac.getPeriodId(), ac.getMergeOrgId());
            if (isQuoteLocked){
                throw new KDBizException(String.format(ResManager.loadKDString("如下合并组织在新情景下未开启组织版本化，不能生成抵销分录：%s", "AdjustRecordService_6", "fi-bcm-business", new Object[0]), orgMember.getNumber()));
            }
            // init() runs only after the checks above pass, so a closed period or a quote lock
            // fails without loading any template context.
            ac.init();
            // Selects the settings of the chosen templates with status "1". They are narrowed to
            // the chosen processes only when a process list is given; an empty list means every
            // process.
            QFilter qFilter = new QFilter("model", "=", ac.getModelId());
            qFilter.and(new QFilter("templateid", "in", ac.getTmpIds()));
            qFilter.and(new QFilter("status", "=", "1"));
            if (!CollectionUtils.isEmpty(ac.getProcessIds())) {
                qFilter.and(new QFilter("process", "in", ac.getProcessIds()));
            }
            // The metadata key set is copied before "entryentity.seq" is added, so the cached
            // entity type itself is not changed; the seq of each entry row is needed for sorting
            // and for error messages.
            Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_adjsetting").getAllFields().keySet();
            fields = new HashSet<>(fields);
            fields.add("entryentity.seq");
            // Grouped by template id; a template with no active setting has no key, and the loop
            // below skips it.
            Map<Long, List<DynamicObject>> adjsettingMap = Arrays.stream(BusinessDataServiceHelper.load("bcm_adjsetting", String.join(",", fields), new QFilter[]{qFilter}))
                    .collect(Collectors.groupingBy(d->d.getLong("templateid")));

            // Holds full copies of the lists, because removeSettingAndDelAdjust removes locked
            // settings from the lists in adjsettingMap; getResultMessage still needs those removed
            // settings to print their names.
            Map<Long, List<DynamicObject>> adjsettingAllMap = new HashMap<>(16);
            adjsettingMap.forEach((id, list) -> adjsettingAllMap.put(id, new ArrayList<>(list)));
            Set<Long> needDeleteAdjustIds = new HashSet<>(16);
            Set<Long> needAuditAdjustIds = new HashSet<>(16);
            // Used to scale the progress steps. For example, with 4 templates the steps pass
            // 25/4=6, 50/4=12, 75/4=18 and 100/4=25, because integer division drops the fraction.
            int tmplCount = ac.getTmpIds().size();
            // Each template runs in its own try block, so in source type "0" one failing template
            // does not stop the others.
            for (Long tmpId : ac.getTmpIds()) {
                try{
                    List<DynamicObject> adjsettings = adjsettingMap.get(tmpId);
                    if (adjsettings == null || adjsettings.isEmpty()) {
                        continue;
                    }
                    log.info(String.format("组织：%s，初始化AdjustICContext耗时", orgMember.getNumber()));
                    // 删除历史分录
                    Set<Long> tmplDeleteAdjustIds = removeSettingAndDelAdjust(tmpId, adjsettings);
                    // From here on adjsettings no longer holds the settings whose entries were
                    // edited by hand or are stage-locked, so those settings generate nothing in
                    // this run. The returned ids are only collected; they are not deleted yet.
                    log.info(String.format("组织：%s，删除历史分录耗时", orgMember.getNumber()));
                    // Progress is reported as a share per template; freshProcess does nothing when
                    // the context has no task consumer.
                    freshProcess(25/tmplCount);

                    // 将分录设置转换为实体
                    List<AdjustTmplSetting> tempSettingList = changeDynamicObjectToEntity(adjsettings);
                    // After conversion each setting carries the context's scenario, year, period,
                    // currency and base merge org id, plus its lines, which are either amount
                    // lines or balancing lines.
                    log.info(String.format("组织：%s，初始化模版耗时", orgMember.getNumber()));
                    freshProcess(50/tmplCount);

                    // Produces one AdjustReportData for each pair of trade row and matching
                    // setting; an empty list leads to saveAdjustInfo returning a count of 0.
                    List<AdjustReportData> adjustReportData = generateAdjustDataBytmpl(tempSettingList, tmpId);
                    log.info(String.format("组织：%s，准备分录数据耗时", orgMember.getNumber()));
                    freshProcess(75/tmplCount);

                    // 保存分录信息
                    long start = System.currentTimeMillis();
                    // Saves this template's entries in their own transaction. p1 is the number of
                    // heads built; p2 holds the new ids (linked copies included) that are not
                    // blocked by a data lock and can be audited.
                    Pair<Integer,Set<Long>> saveAdjustInfo = saveAdjustInfo(tmpId, adjustReportData);
                    // Records the elapsed save time and the entry count as a business metric
                    // tagged with the model id.
                    BcmBizMetricsServiceHelper.bizMetrics(BcmMetricsEnum.IC_TO_ADJUST, ImmutableMap.of("modelId", ac.getModelId() + "", "adjustCount", saveAdjustInfo.p1 + ""), System.currentTimeMillis() - start);
                    int adjCount = saveAdjustInfo.p1;
                    needAuditAdjustIds.addAll(saveAdjustInfo.p2);
                    needDeleteAdjustIds.addAll(tmplDeleteAdjustIds);
                    log.info(String.format("组织：%s，保存完分录数据耗时", orgMember.getNumber()));
                    freshProcess(100/tmplCount);
                    // count adds up the heads built by each template, and the final message
                    // reports this total.
                    count += adjCount;
                }catch (Exception e){
                    // The template info is loaded only to prefix the error with the template's
                    // number and name in source type "0" mode, where the error is logged instead
                    // of rethrown.
                    DynamicObject templateInfo = IntrTemplateHelper.getTemplateInfo(ac.getModelId(), tmpId);
                    String message = e.getMessage();
                    if (templateInfo != null && "0".equals(ac.getExecuteSourceType())) {
                        message = String.format("%s %s %s", templateInfo.getString("number"), templateInfo.getString("name"), message);
                    }
                    if ("0".equals(ac.getExecuteSourceType())) {
                        log.error(String.format("组织 %s 生成分录发生错误：%s", orgMember.getNumber(), message));
                    }else{
                        // In any source type other than "0" the template error ends the run; the
                        // new entries of earlier templates stay saved, because each save committed
                        // on its own.
                        throw new KDBizException(message);
                    }
                }
            }
            // Old entries are deleted only after every template has built and saved its new ones.
            // Ids of a template join the set only after that template has saved its new entries.
            if (!needDeleteAdjustIds.isEmpty()){
                // A failed batch delete throws, so the run reports "-1" even though the new
                // entries of every template were already saved in their own transactions.
                deleteAdjustInfo(needDeleteAdjustIds);
            }
            if (!needAuditAdjustIds.isEmpty()){
                // The ids of new, unlocked entries (linked copies included) are passed to
                // AdjustCheckServiceHelper.doSysToMdd together with the period keys of the
                // context.
                AdjustCheckServiceHelper.doSysToMdd(ac.getModelId(), ac.getScenarioId(), ac.getYearId(),
                        ac.getPeriodId(),needAuditAdjustIds,true);
            }

            result.put("code", "0");
            // The message starts with the generated count, followed by one line for each lock or
            // removed-member notice collected in the context during the run.
            result.put("message", getResultMessage(count, adjsettingAllMap));

            log.infoEnd(String.format(ResManager.loadKDString("成功生成%s条分录。", "AdjustRecordHelper_01", "fi-bcm-business", new Object[0]), count));
        } catch (Exception e) {
            // Reached by failures before the loop (closed period, quote lock, init or setting
            // load), by rethrown template errors, and by a failed delete or audit step after the
            // loop.
            log.error(String.format("组织 %s，生成分录发生错误,\n%s", orgMember.getNumber(), ThrowableHelper.toString(e)));
            result.put("code", "-1");
            result.put("message", String.format(ResManager.loadKDString("生成分录失败：%s", "AdjustRecordHelper_03", "fi-bcm-business", new Object[0]), e.getMessage()));
            return result;
        } finally {
            // The finally block pushes progress to 100 in every outcome, so a caller's progress
            // display always finishes.
            freshProcess(100);
        }
        return result;
    }


    /**
     * Builds a message of several lines from the count and the context maps. Settings are looked
     * up in the full map passed in, so settings removed from the working lists can still be named.
     * A notice whose template info or setting row is not found is left out.
     */
    private String getResultMessage(int count,Map<Long,List<DynamicObject>> adjsettingMap){
        StringBuilder sb = new StringBuilder(16);
        // The value -1 is passed only by deleteAdjustForBack and produces the "sent back
        // successfully" text; any other value produces the "generated N entries" text.
        if (count == -1) {
            sb.append(String.format(ResManager.loadKDString("打回成功。", "AdjustRecordService_14", "fi-bcm-business", new Object[0]), count));
        }else {
            sb.append(String.format(ResManager.loadKDString("成功生成%s条分录。", "AdjustRecordHelper_01", "fi-bcm-business", new Object[0]), count));
        }
        if (!ac.getLockStageSchemes().isEmpty()){
            // In lockStageSchemes the row key is the template id and the column key is the setting
            // id; each cell holds the locked stage pairs, printed as "p1(p2)" and joined with
            // commas after duplicates collapse in a set.
            ac.getLockStageSchemes().cellSet().forEach(cell -> {
                DynamicObject tmplInfo = ac.getTmplInfo().get(cell.getRowKey());
                Optional<DynamicObject> optional = adjsettingMap.get(cell.getRowKey()).stream()
                        .filter(e -> cell.getColumnKey().equals(e.getLong("id"))).findFirst();
                if (optional.isPresent() && tmplInfo != null){
                    if (sb.length() > 0){
                        sb.append("\n");
                    }
                    sb.append(String.format(ResManager.loadKDString("交易模板%1$s(%2$s)分录设置%3$s(%4$s)如下分阶段设置已锁定:%5$s，对应的分录不能删除或审核。",
                            "AdjustRecordService_11", "fi-bcm-business", new Object[0]),
                            tmplInfo.getString("name"),tmplInfo.getString("number"),optional.get().getString("name"),
                            optional.get().getString("number"), String.join(",", cell.getValue().stream().map(p -> String.format("%s(%s)",p.p1,p.p2)).collect(Collectors.toSet()))));
                }
            });
        }
        if (!ac.getUnAutoAdjustLock().isEmpty()){
            Set<String> settingName = new HashSet<>(16);
            ac.getUnAutoAdjustLock().forEach((tId,sId)->{
                DynamicObject tmplInfo = ac.getTmplInfo().get(tId);
                Optional<DynamicObject> optional = adjsettingMap.get(tId).stream()
                        .filter(e -> sId.equals(e.getLong("id"))).findFirst();
                if (optional.isPresent()&&tmplInfo != null){
                    settingName.add(String.format(ResManager.loadKDString("交易模板%1$s(%2$s)分录设置%3$s(%4$s)",
                            "AdjustRecordService_12", "fi-bcm-business", new Object[0]),
                            tmplInfo.getString("name"),tmplInfo.getString("number"),optional.get().getString("name"),
                            optional.get().getString("number")));
                }
            });
            if (!settingName.isEmpty()){
                if (sb.length() > 0){
                    sb.append("\n");
                }
                sb.append(String.format(ResManager.loadKDString("如下分录设置生成的分录存在手工修改，对应分录设置不能重新生成或打回分录：%s。",
                        "AdjustRecordService_13", "fi-bcm-business", new Object[0]), String.join(",",settingName)));
            }
        }
        if (!ac.getRemovedAdjustDetail().isEmpty()){
            // removedAdjustDetail is nested as template, then setting, then line seq, then
            // dimension number, then member numbers, and each seq gives one message line.
            ac.getRemovedAdjustDetail().forEach((tmplId,settingMap)->{
                settingMap.forEach((settingId,seqMap)->{
                    DynamicObject tmplInfo = ac.getTmplInfo().get(tmplId);
                    Optional<DynamicObject> optional = adjsettingMap.get(tmplId).stream()
                            .filter(e -> settingId.equals(e.getLong("id"))).findFirst();
                    if (optional.isPresent() && tmplInfo != null){
                        String name = String.format(ResManager.loadKDString("交易模板%1$s(%2$s)分录设置%3$s(%4$s)",
                                "AdjustRecordService_12", "fi-bcm-business", new Object[0]),
                                tmplInfo.getString("name"),tmplInfo.getString("number"),
                                optional.get().getString("name"),optional.get().getString("number"));

                        seqMap.forEach((seq,dimMap)->{
                            StringBuilder dimInfo = new StringBuilder(16);
                            dimMap.forEach((dimNum,numSet)-> dimInfo.append(dimNum).append(":").append(String.join(",",numSet))
                                    .append(";"));

                            String msg = String.format(ResManager.loadKDString(
                                    "%1$s第%2$s行明细如下成员不满足生成分录条件：%3$s。",
                                    "AdjustRecordService_15", "fi-bcm-business", new Object[0]),
                                    name,seq,dimInfo.substring(0,dimInfo.length()-1));
                            if (sb.length() > 0){
                                sb.append("\n");
                            }
                            sb.append(msg);
                        });
                    }
                });
            });
        }
        return sb.toString();
    }

    private Set<Long> removeSettingAndDelAdjust(Long tmpId, List<DynamicObject> adjsettings) {
        // 获取分录数据
        Map<Long,Pair<Boolean,Pair<Set<Long>,Set<Long>>>> pairMap = getAdjustInfo(adjsettings.stream()
                .map(e->e.getLong("id")).collect(Collectors.toSet()));
        Set<Long> needDeleteAdjustIds = new HashSet<>(16);
        Iterator<DynamicObject> it = adjsettings.iterator();
        while (it.hasNext()){
            DynamicObject setting = it.next();
            Pair<Boolean, Pair<Set<Long>, Set<Long>>> setPair = pairMap.get(setting.getLong("id"));
            // No mapping means this setting has not generated entries for this org and period
            // before, so it is kept and has nothing to delete.
            if (setPair == null){
                continue;
            }
            // The iterator's remove changes the list passed in by the caller; that change is what
            // keeps the setting out of generation in generateAdjustInfo.
            if (setPair.p1){
                // 存在手工修改的调整状态分录，不应该再生成
                it.remove();
                ac.getUnAutoAdjustLock().put(tmpId,setting.getLong("id"));
            }else {
                // 分阶段设置存在锁定的调整状态分录，不应该覆盖生成
                boolean hasLockAdjust = checkLockAdjust(setting, setPair.p2.p2);
                if (hasLockAdjust){
                    it.remove();
                }else {
                    // The ids are collected but not deleted here; deletion waits until every
                    // template has been processed.
                    needDeleteAdjustIds.addAll(setPair.p2.p1);
                }
            }
        }
        return needDeleteAdjustIds;
    }

    /**
     * Forwards the percentage to the context's task consumer, if one is set; otherwise progress is
     * simply not reported.
     */
    private void freshProcess(int percent) {
        if (ac.getTaskConsumer()!= null){
            ac.getTaskConsumer().accept(percent);
        }
    }

    // 根据 adjSettingId 获取调整分录信息， k1: 存在非自动生成的分录 ， k2:自动生成的分录，k3:审核状态的自动生成分录
    private Map<Long,Pair<Boolean,Pair<Set<Long>,Set<Long>>>> getAdjustInfo(Set<Long> adjSettingIds) {
        // Reads the link mappings of the given settings, limited to this model, year, scenario,
        // period and merge-org number, with the business type that links settings to entries.
        Map<Long,Pair<Boolean,Pair<Set<Long>,Set<Long>>>> result = new HashMap<>(16);
        DynamicObjectCollection mappings = QueryServiceHelper.query("bcm_linkadjust_mapping"
                , "elim.id,elim.sourcetype,elim.status,linkid", new QFilter[]{
                        new QFilter("model", "=", ac.getModelId()),
                        new QFilter("biztype", "=", LinkAdjustMappingEnum.INTER_TRADE_ADJSETTING.getBizType()),
                        new QFilter("elim.year", "=", ac.getYearId()),
                        new QFilter("elim.scenario", "=", ac.getScenarioId()),
                        new QFilter("elim.period", "=", ac.getPeriodId()),
                        new QFilter("elim.entity.number", "=", ac.getMergeOrgNumber()),
                        new QFilter("linkid", "in", adjSettingIds)
        });
        // Returns an empty map when no mapping matches; a setting missing from the result is
        // treated as never generated.
        if (mappings == null || mappings.isEmpty()){
            return result;
        }
        // For example, setting 7 is mapped to entry 101 (auto, audited), entry 102 (auto, saved)
        // and entry 103 (manual), which gives the result (true, ({101,102},{101})).
        Map<Long, List<DynamicObject>> mappingMap = mappings.stream().collect(Collectors.groupingBy(e -> e.getLong("linkid")));
        mappingMap.forEach((adjSettingId,list)->{
            Set<Long> autoAdjustIds = new HashSet<>(16);
            Set<Long> auditAdjustIds = new HashSet<>(16);
            boolean isLock = false;
            for (DynamicObject m : list) {
                if (m.getInt("elim.sourcetype") == ElimRptAdjSourceTypeEnum.AUTO.getValue()) {
                    autoAdjustIds.add(m.getLong("elim.id"));
                    if (RptAdjustStatusEnum.AUDIT.status().equals(m.getString("elim.status"))){
                        auditAdjustIds.add(m.getLong("elim.id"));
                    }
                }else {
                    // A single mapped entry with a source type other than AUTO is enough to mark
                    // the whole setting as edited by hand.
                    isLock = true;
                }
            }
            result.put(adjSettingId, Pair.onePair(isLock, Pair.onePair(autoAdjustIds,auditAdjustIds)));
        });
        return result;
    }

    /**
     * Returns false at once for an empty or null id set. Otherwise it asks the OLAP lock check
     * about the given entries, using the delete operation name. For each lock found, the callback
     * merges the locked stage pairs into lockStageSchemes at the setting's (template, setting)
     * cell and returns an empty string; any result at all counts as locked.
     */
    private boolean checkLockAdjust(DynamicObject setting, Set<Long> adjustIds) {
        if (CollectionUtils.isEmpty(adjustIds)){
            return false;
        }
        Map<Long, HashBasedTable<Long, Long, List<String>>> checkResult = AdjustOperationHelper.batchCheckOlapDataLockByLinkIds(
                ResManager.loadKDString("内部交易-删除分录", "AdjustRecordService_10", "fi-bcm-business", new Object[0]),
                new AdjustOperationContext(ac.getModelId(), ac.getScenarioId(), ac.getYearId(), ac.getPeriodId()),
                adjustIds, p -> {
                    // The cell may already hold pairs from an earlier lock on the same setting, so
                    // the new pairs are added to that set rather than replacing it.
                    Set<Pair<String, String>> pairSet = ac.getLockStageSchemes().get(setting.getLong("templateid"), setting.getLong("id"));
                    if (pairSet == null){
                        pairSet = new HashSet<>(p.p2);
                    }else{
                        pairSet.addAll(p.p2);
                    }
                    ac.getLockStageSchemes().put(setting.getLong("templateid"), setting.getLong("id"),pairSet);
                    return "";
                });
        if (!checkResult.isEmpty()){
            log.error("维度组织已被锁定，checkResult：" + checkResult);
            return true;
        }
        return false;
    }

    /**
     * The first argument tags the calling operation. When the result is not successful, the error
     * is logged and thrown, carrying both the message and all error details.
     */
    private void deleteAdjustInfo(Set<Long> adjustIds) {
        OperationResult operationResult = AdjustClearServiceHelper.batchDeleteAutoAdjust("innertrade:AdjustRecordServicedeleteAdjustInfo", ac.getModelId(), ac.getScenarioId(), ac.getYearId(), ac.getPeriodId(), new ArrayList<>(adjustIds));
        if (!operationResult.isSuccess()){
            log.error(String.format("deleteAdjustInfo error, Message: %1$s   AllErrorInfo :%2$s ",
                    operationResult.getMessage(),
                    operationResult.getAllErrorInfo().toString()));
            throw new KDBizException(String.format("AdjustClearServiceHelper.batchDeleteAutoAdjust :Message:%1$s   AllErrorInfo :%2$s ",
                    operationResult.getMessage(),operationResult.getAllErrorInfo().toString()));
        }
    }
    /**
     * 分录设置动态对象转为实体
     *
     * @param adjsettings 模板动态对象
     * @return 调整设置
     */
    private List<AdjustTmplSetting> changeDynamicObjectToEntity(List<DynamicObject> adjsettings) {
        // Copies each setting row into an AdjustTmplSetting. Scenario, year, period and currency
        // come from the context, not from the row. Each line keeps its dimension ids, numbers and
        // class types, which getMemberIdBySign later uses to choose how to resolve members.
        List<AdjustTmplSetting> result = new ArrayList<>(16);
        for (DynamicObject dy : adjsettings) {
            AdjustTmplSetting adjustTmplSetting = new AdjustTmplSetting();
            adjustTmplSetting.setId(dy.getLong("id"));
            adjustTmplSetting.setModelId(dy.getLong("model.id"));
            adjustTmplSetting.setTemplateId(dy.getLong("templateid"));
            DynamicObject tmplDyn = ac.getTmplInfo().get(dy.getLong("templateid"));
            if (tmplDyn != null){
                adjustTmplSetting.setTemplateNumber(tmplDyn.getString("number"));
            }
            adjustTmplSetting.setScenarioId(ac.getScenarioId());
            adjustTmplSetting.setStatus(dy.getString("status"));
            // 编码名称
            adjustTmplSetting.setNumber(dy.getString("number"));
            adjustTmplSetting.setName(dy.getString("name"));
            adjustTmplSetting.setBusinessType(dy.getString("businesstype"));
            adjustTmplSetting.setJournalType(dy.getString("journaltype"));  // 日记账类型
            adjustTmplSetting.setProcessId(dy.getLong("process.id")); //流程成员id
            adjustTmplSetting.setDescription(dy.getString("description"));
            adjustTmplSetting.setYearId(ac.getYearId());
            adjustTmplSetting.setPeriodId(ac.getPeriodId());
            // 合并组织默认使用本位币维度ID
            Long baseMergeOrgId = MemberReader.change2BaseMember(MemberReader.findModelNumberById(ac.getModelId()), ac.getMergeOrgId());
            adjustTmplSetting.setMergeOrgId(baseMergeOrgId);
            adjustTmplSetting.setCurrencyId(ac.getCurrencyId());
            // islinkage is stored as an int; buildAdjustHeader maps 1 to auto-created linkage, 0
            // to manual linkage, and any other value to a common entry.
            adjustTmplSetting.setLinkageType(dy.getInt("islinkage"));
            adjustTmplSetting.setAdjustCatalogId(dy.getLong("adjustcatalog.id"));
            Set<AdjustTmplSetting.Entry> entrySet = new HashSet<>(16);
            DynamicObjectCollection entryentity = dy.getDynamicObjectCollection("entryentity");
            if (entryentity != null && entryentity.size() > 0) {
                for (DynamicObject entry : entryentity) {
                    AdjustTmplSetting.Entry tmplEntry = new AdjustTmplSetting.Entry();
                    // A null description becomes "", so the "%1$s %2$s" text built in
                    // buildAdjustEntry never contains the word null.
                    tmplEntry.setEntryDes(entry.getString("entrydescription") == null ? "" : entry.getString("entrydescription"));
                    tmplEntry.setId(entry.getLong("id"));
                    // 科目
                    tmplEntry.setAccount(entry.getLong("accountdyn.id"));
                    tmplEntry.setAccountNum(entry.getString("accountdyn.number"));
                    tmplEntry.setAccountType(entry.getString("accountclasstype"));
                    // 审计
                    tmplEntry.setAudittrail(entry.getLong("audittraildyn.id"));
                    tmplEntry.setAudittrailNum(entry.getString("audittraildyn.number"));
                    tmplEntry.setAudittrailType(entry.getString("audittrailclasstype"));
                    // 自定义维度
                    tmplEntry.setDim1(entry.getLong("dim1dyn.id"));
                    tmplEntry.setDim1Num(entry.getString("dim1dyn.number"));
                    tmplEntry.setDim1Type(entry.getString("dim1classtype"));
                    tmplEntry.setDim2(entry.getLong("dim2dyn.id"));
                    tmplEntry.setDim2Num(entry.getString("dim2dyn.number"));
                    tmplEntry.setDim2Type(entry.getString("dim2classtype"));
                    tmplEntry.setDim3(entry.getLong("dim3dyn.id"));
                    tmplEntry.setDim3Num(entry.getString("dim3dyn.number"));
                    tmplEntry.setDim3Type(entry.getString("dim3classtype"));
                    tmplEntry.setDim4(entry.getLong("dim4dyn.id"));
                    tmplEntry.setDim4Num(entry.getString("dim4dyn.number"));
                    tmplEntry.setDim4Type(entry.getString("dim4classtype"));
                    tmplEntry.setDim5(entry.getLong("dim5dyn.id"));
                    tmplEntry.setDim5Num(entry.getString("dim5dyn.number"));
                    tmplEntry.setDim5Type(entry.getString("dim5classtype"));
                    tmplEntry.setDim6(entry.getLong("dim6dyn.id"));
                    tmplEntry.setDim6Num(entry.getString("dim6dyn.number"));
                    tmplEntry.setDim6Type(entry.getString("dim6classtype"));

                    // 内部交易维度
                    tmplEntry.setDatasort(entry.getLong("datasortdyn.id"));
                    tmplEntry.setDatasortNum(entry.getString("datasortdyn.number"));
                    tmplEntry.setDatasortType(entry.getString("datasortclasstype"));
                    tmplEntry.setMultigaap(entry.getLong("multigaapdyn.id"));
                    tmplEntry.setMultigaapNum(entry.getString("multigaapdyn.number"));
                    tmplEntry.setMultigaapType(entry.getString("multigaapclasstype"));
                    tmplEntry.setChangetype(entry.getLong("changetypedyn.id"));
                    tmplEntry.setChangetypeNum(entry.getString("changetypedyn.number"));
                    tmplEntry.setChangetypeType(entry.getString("changetypeclasstype"));
                    tmplEntry.setEntity(entry.getString("entity"));
                    tmplEntry.setMycompany(entry.getString("mycompany"));
                    tmplEntry.setOpcompany(entry.getString("opcompany"));
                    //借方还是贷方
                    String filed = StringUtils.isNotEmpty(entry.getString("debit")) ? entry.getString("debit") : entry.getString("credit");
                    tmplEntry.setDebit(entry.getString("debit"));
                    tmplEntry.setCredit(entry.getString("credit"));
                    tmplEntry.setBn(BN_FUN.equals(filed));

                    // 取数字段
                    tmplEntry.setFieldIds(Sets.newHashSet());
                    tmplEntry.setSeq(entry.getInt("seq"));
                    // The balancing line's audit trail, data sort and multi-GAAP ids are copied
                    // onto the setting; buildAdjustHeader uses the audit trail id for the head.
                    // With several balancing lines, the one iterated last wins.
                    if (BN_FUN.equals(filed)) {
                        adjustTmplSetting.setAudittrailId(tmplEntry.getAudittrail());
                        adjustTmplSetting.setDatasortId(tmplEntry.getDatasort());
                        adjustTmplSetting.setMultigaapId(tmplEntry.getMultigaap());
                    } else {
                        Set<String> fieldSet = new HashSet<>(16);
                        fieldSet.add(filed);
                        tmplEntry.setFieldIds(fieldSet);
                    }
                    // Lines are kept in a HashSet, so their order here is not the configured
                    // order; buildAdjust sorts each entry's lines by seq later.
                    entrySet.add(tmplEntry);
                }
            }
            // An empty set is stored for a setting without lines; the report data it produces
            // later has no entries and is skipped.
            adjustTmplSetting.setEntryCol(entrySet);
            result.add(adjustTmplSetting);
        }
        return result;
    }

    /**
     * 生成规则组分录
     *
     * @return 分录数据
     */
    private List<AdjustReportData> generateAdjustDataBytmpl(List<AdjustTmplSetting> tempSettingList, Long tmpId) {
        // 获取年期数据
        IDNumberTreeNode yearNode = MemberReader.findMemberById(ac.getModel().p1,
                "bcm_fymembertree", ac.getYear().p1);
        // The year and period member names are read only to build the entry names of the form
        // name(type)_year_period.
        IDNumberTreeNode periodNode = MemberReader.findMemberById(ac.getModel().p1,
                "bcm_periodmembertree", ac.getPeriod().p1);
        // 自定义维度
        Map<String, String> cusDimMap = ac.getAllDims().values().stream()
                .filter(e->!e.getBoolean("issysdimension"))
                .collect(Collectors.toMap(k->k.getString("fieldmapped"), v->v.getString("number")));
        // 获取内交数据
        IntrMergeParam param = new IntrMergeParam(ac.getModel(), tmpId,
                ac.getEntity(), ac.getScenario(), ac.getYear(), ac.getPeriod(), ac.getCurrency());
        // Trade rows are queried for this template only, using the model, entity, scenario, year,
        // period and currency held by the context.
        IntrTable intrTable = QueryIntrDataHelper.queryIntrDataByParam(param);
        List<AdjustReportData> result = new ArrayList<>(16);
        // No trade rows means nothing to generate, so the empty result leads to no save for this
        // template.
        if (intrTable == null || intrTable.getRows() == null || intrTable.getRows().size() <= 0) {
            return result;
        }
        // k:fieldId or number,v:fieldNumber
        Map<String, String> fieldIdNumMap = intrTable.getHead().stream().collect(Collectors.toMap(e->
                        e.getId() == null? e.getNumber() : e.getId().toString(),
                IntrField::getNumber, (e1, e2) -> e2));
        // INTR_001字段为业务类型字段
        for (IntrRow row : intrTable.getRows()) {
            // Rows without a business type are skipped, since no setting can match them.
            if (row.getData().get("INTR_001") == null
                    || !StringUtils.isNotEmpty((String)row.getData().get("INTR_001"))) {
                continue;
            }
            String salerOrgNum = row.getData().get(IntrConstant.FIELD_ORG_NUMBER).toString();
            String buyerOrgNum = row.getData().get(IntrConstant.FIELD_IC_NUMBER).toString();
            String businessType = row.getData().get("INTR_001").toString();
            // Every setting with the row's business type produces its own report data, so one
            // trade row can feed several settings.
            Set<AdjustTmplSetting> settings = tempSettingList.stream().filter(
                    e -> e.getBusinessType().equals(businessType)).collect(Collectors.toSet());
            for (AdjustTmplSetting adjustTmplSetting : settings) {
                AdjustReportData reportData = new AdjustReportData(adjustTmplSetting);
                reportData.setRow(row);
                // findOrgIdByNum throws for an org it cannot resolve, which aborts the current
                // template.
                reportData.setSalerOrgId(findOrgIdByNum(salerOrgNum));
                reportData.setSalerOrgNumber(salerOrgNum);
                reportData.setBuyerOrgId(findOrgIdByNum(buyerOrgNum));
                reportData.setBuyerOrgNumber(buyerOrgNum);
                reportData.setAdjname(String.format("%s(%s)_%s_%s",
                        adjustTmplSetting.getName(), businessType, yearNode.getName(), periodNode.getName()));
                reportData.setReportRowId(row.getId());
                // Missing row values are stored as ""; these values are used when a setting line
                // uses "$Cur" to take the dimension from the current row.
                reportData.setAccount(row.getData().get("Account") == null ? "" :
                        row.getData().get("Account").toString());
                reportData.setAudittrail(row.getData().get("AuditTrail") == null ? "" :
                        row.getData().get("AuditTrail").toString());
                // A custom dimension's value is read under its dimension number; it becomes ""
                // when the model has no such dimension or the row lacks a value.
                reportData.setDim1(cusDimMap.containsKey("dim1") &&
                        row.getData().get(cusDimMap.get("dim1")) != null? row.getData()
                        .get(cusDimMap.get("dim1")).toString() : "");
                reportData.setDim2(cusDimMap.containsKey("dim2") &&
                        row.getData().get(cusDimMap.get("dim2")) != null? row.getData()
                        .get(cusDimMap.get("dim2")).toString() : "");
                reportData.setDim3(cusDimMap.containsKey("dim3") &&
                        row.getData().get(cusDimMap.get("dim3")) != null? row.getData()
                        .get(cusDimMap.get("dim3")).toString() : "");
                reportData.setDim4(cusDimMap.containsKey("dim4") &&
                        row.getData().get(cusDimMap.get("dim4")) != null? row.getData()
                        .get(cusDimMap.get("dim4")).toString() : "");
                reportData.setDim5(cusDimMap.containsKey("dim5") &&
                        row.getData().get(cusDimMap.get("dim5")) != null? row.getData()
                        .get(cusDimMap.get("dim5")).toString() : "");
                reportData.setDim6(cusDimMap.containsKey("dim6") &&
                        row.getData().get(cusDimMap.get("dim6")) != null? row.getData()
                        .get(cusDimMap.get("dim6")).toString() : "");
                reportData.setDatasort(row.getData().get("DataSort") == null ? "" :
                        row.getData().get("DataSort").toString());
                reportData.setMultigaap(row.getData().get("MultiGAAP") == null ? "" :
                        row.getData().get("MultiGAAP").toString());
                reportData.setChangetype(row.getData().get("ChangeType") == null ? "" :
                        row.getData().get("ChangeType").toString());
                List<AdjustReportData.Entry> entries = new ArrayList<>(16);
                Set<AdjustTmplSetting.Entry> tmplEntrySet = adjustTmplSetting.getEntryCol();
                // Each setting line gives one entry. For an amount line the first field id is
                // converted to a field number and read from the row, and a missing or non-numeric
                // value becomes zero. The amount goes to the debit when debit text is set,
                // otherwise to the credit. Balancing lines are added without amounts.
                tmplEntrySet.forEach(tmplEntry -> {
                    AdjustReportData.Entry entryData = new AdjustReportData.Entry(tmplEntry);
                    if (!tmplEntry.isBn() && tmplEntry.getFieldIds() != null && tmplEntry.getFieldIds().stream().findFirst().isPresent()) {
                        String fieldId = tmplEntry.getFieldIds().stream().findFirst().get();
                        Object amount = row.getData().getOrDefault(fieldIdNumMap.get(fieldId), BigDecimal.ZERO);
                        if (!NumberUtil.isNumeric(amount.toString())) {
                            amount = BigDecimal.ZERO;
                        }
                        if (StringUtils.isNotEmpty(tmplEntry.getDebit())) {
                            entryData.setDebitAmount(new BigDecimal(amount.toString()));
                        } else {
                            entryData.setCreditAmount(new BigDecimal(amount.toString()));
                        }
                    }
                    entries.add(entryData);
                });
                // entries is empty only when the setting has no lines, and such report data is
                // dropped by the check just below.
                if (entries.size() > 0) {
                    reportData.setEntries(entries);
                }
                if (reportData.getEntries() == null || reportData.getEntries().size() <= 0) {
                    continue;
                }
                result.add(reportData);
            }
        }
        return result;
    }

    /**
     * Looks the org number up in the context's org map sorted by change type; a missing entry or
     * id -1 means no entries can be generated for that org, and the run fails with the number in
     * the message.
     */
    private Long findOrgIdByNum(String orgNum) {
        Pair<Long,String> pair = ac.getSortedOrgByChangeType().get(orgNum);

        if (pair == null || pair.p1 == -1L) {
            throw new KDBizException(String.format(ResManager.loadKDString("未找到可生成分录的组织：%s", "AdjustRecordHelper_06", "fi-bcm-business", new Object[0]), orgNum));
        }
        return pair.p1;
    }

    /**
     * 保存分录信息
     *
     * @param reportDataList 调整报表数据行
     * @return 保存结果
     */
    private Pair<Integer,Set<Long>> saveAdjustInfo(Long tmpId,List<AdjustReportData> reportDataList) {
        // Builds one head per setting from its report data, saves heads, lines and link mappings
        // in one transaction, creates linked copies for auto-linkage heads, and leaves out every
        // id touched by a data lock from the ids returned for audit. An empty input returns (0,
        // empty set) without any query.
        if (reportDataList == null || reportDataList.size() == 0) {
            return Pair.onePair(0,new HashSet<>(16));
        }
        // Mapping rows for all settings are collected here and saved inside the same transaction
        // as the entries.
        List<DynamicObject> AdjustLingMapping = new ArrayList<>(16);
        // 联查情景调整与模板设置的关联关系
        Map<Long,Long> adjustToSettingMap = new HashMap<>(16);
        Map<Long, List<AdjustReportData>> adjusts = new HashMap<>(16);
        // Groups the report data by setting id, so every setting becomes exactly one head.
        reportDataList.forEach(e -> adjusts.computeIfAbsent(e.getTmplSetting().getId(), k -> new ArrayList<>(16)).add(e));
        AdjustBuilder<IAdjustHead> adjustBuilder = new AdjustBuilder<>(ac.getModelId(), ac.getScenarioId(), ac.getYearId(), ac.getPeriodId(), AdjustHeadDyn::new);
        // The number-rule function only provides arrays of the requested size; the real numbers
        // are set later by batchSetNumbers.
        adjustBuilder.setCodeRuleFunc(String[]::new);
        adjusts.forEach((tmpSettingId, reportDatas) -> {
            if (reportDatas.isEmpty()) {
                return;
            }
            // 1.生成实体
            buildAdjust(adjustBuilder, reportDatas);
            if (CollectionUtils.isEmpty(adjustBuilder.getCurrent().getEntrys())){
                return;
            }
            DynamicObject head = (DynamicObject) adjustBuilder.getCurrent().getData();
            // One mapping links the head to its setting, and getAdjustInfo reads it in later runs;
            // the loop below adds one mapping for each trade row, linking the head to that row.
            genLinkAdjustMapping(ac.getModelId(), reportDatas.get(0).getTmplSetting().getId(), LinkAdjustMappingEnum.INTER_TRADE_ADJSETTING.getBizType(), head, AdjustLingMapping);
            adjustToSettingMap.put(adjustBuilder.getCurrent().getId(), reportDatas.get(0).getTmplSetting().getId());
            for (AdjustReportData reportData : reportDatas) {
                genLinkAdjustMapping(ac.getModelId(), reportData.getReportRowId(), LinkAdjustMappingEnum.INTER_TRADE_EXTDATA.getBizType(), head, AdjustLingMapping);
            }
        });
        Set<Long> needAuditAdjustIds = new HashSet<>(16);
        // 2.构造Dynamic对象
        Pair<Collection<DynamicObject>, Map<Long, Collection<DynamicObject>>> adjustPair = adjustBuilder.buildDynamic();
        // When no head was built, the transaction is skipped and the count is 0.
        if (!adjustPair.p1.isEmpty()){
            // 设置编码
            AdjustOperationHelper.batchSetNumbers("bcm_rptadjust",new ArrayList<>(adjustPair.p1));
            List<Long> elimDynaPks =  adjustPair.p1.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
            // Only heads whose link type is auto-create get linked copies created below.
            List<Long> autoLinkElimDynaPks = adjustPair.p1.stream().filter(e -> AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus().equals(e.getString("linkcreatetype")))
                    .map(e -> e.getLong("id")).collect(Collectors.toList());
            // TX.required joins a running transaction or starts one. Any throwable marks it for
            // rollback and is wrapped in a KDBizException, and close() in the finally block ends
            // it in every outcome.
            TXHandle tx = TX.required();
            try {
                // 应用默认布局方案
                AdjustUserConfigHelper.batchApplyDefaultLayoutSetting(AdjustFunctionTypeEnum.FUNC_INTR, ac.getModel().p1,
                        adjustPair.p1, adjustPair.p2);
                DynamicObject elim = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
                // The empty objects created here only supply the entity types needed by the bulk
                // saves.
                SaveServiceHelper.save(elim.getDynamicObjectType(), adjustPair.p1.toArray(new Object[0]));
                DynamicObject elimdata = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
                DynamicObject[] elimDatas = adjustPair.p2.values().stream().flatMap(Collection::stream).toArray(DynamicObject[]::new);
                // 重置行序号
                AdjustConvertUtil.batchResetSeq(Arrays.asList(elimDatas), true, AdjustDataSortRuleEnum.GROUPSEQ_SORT);
                SaveServiceHelper.save(elimdata.getDynamicObjectType(), elimDatas);
                DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("bcm_linkadjust_mapping");
                SaveServiceHelper.save(mapping.getDynamicObjectType(), AdjustLingMapping.toArray(new Object[0]));
                // 适用于自动生成分录联动创建新分录数据 adjustId: linkagelinksource
                Map<Long,Long> linkAdjustMap = new HashMap<>(16);
                if (autoLinkElimDynaPks.size() > 0){
                    LinkageMappingService.newObject(autoLinkElimDynaPks, EntrySourceEnum.CHECKLINKAGECREATE)
                            .buildAutoElimLinkage();
                    // Linked copies store their source head id in linkagelinksource, so querying
                    // that field with the new ids finds them. They are added to elimDynaPks so
                    // they are lock-checked and audited too, and linkAdjustMap records copy id to
                    // source id.
                    DynamicObjectCollection linkDyns = QueryServiceHelper.query("bcm_rptadjust", "id,linkagelinksource"
                            , new QFilter("linkagelinksource", "in", elimDynaPks).toArray());
                    if (!CollectionUtils.isEmpty(linkDyns)){
                        for (DynamicObject linkDyn : linkDyns) {
                            elimDynaPks.add(linkDyn.getLong("id"));
                            linkAdjustMap.put(linkDyn.getLong("id"),linkDyn.getLong("linkagelinksource"));
                        }
                    }
                }

                // k:adjustId v:锁定信息
                Map<Long,Set<Pair<String ,String>>> adjustLockInfo = new HashMap<>(16);
                // 锁定调整ids
                Set<Long> lockAdjustIds = new HashSet<>(16);
                // For each locked item, the callback records the locked head and collects its
                // stage pairs. Returning an empty string leaves the operation message empty.
                AdjustOperationHelper.batchCheckOlapDataLockByIds(
                        ResManager.loadKDString("内部交易-生成分录", "AdjustRecordService_9","fi-bcm-business", new Object[0]),
                        new AdjustOperationContext(ac.getModelId(), ac.getScenarioId(), ac.getYearId(), ac.getPeriodId()),
                        elimDynaPks, pair -> {
                            Long adjustId = pair.p1.getBaseDataId("adjust");
                            lockAdjustIds.add(adjustId);
                            //关联情景分录的生成的分录都过滤掉
                            linkAdjustMap.entrySet().stream().filter(e-> e.getKey().equals(adjustId) || e.getValue().equals(adjustId))
                                    .forEach(e -> {
                                        lockAdjustIds.add(e.getKey());
                                        lockAdjustIds.add(e.getValue());
                            });
                            // 如果存在关联分录 保存原分录id
                            Long sourceAdjustId = linkAdjustMap.getOrDefault(adjustId, adjustId);
                            Set<Pair<String, String>> set = adjustLockInfo.get(sourceAdjustId);
                            if (set == null){
                                set = new HashSet<>(pair.p2);
                            }else{
                                set.addAll(pair.p2);
                            }
                            adjustLockInfo.put(sourceAdjustId, set);
                            return "";
                        });
                // Each head's lock pairs are merged into lockStageSchemes at the cell (current
                // template, setting), so getResultMessage can name the setting.
                adjustLockInfo.forEach((adjustId, set) -> {
                    Long settingId = adjustToSettingMap.get(adjustId);
                    Set<Pair<String, String>> pairSet = ac.getLockStageSchemes().get(tmpId, settingId);
                    if (pairSet == null) {
                        pairSet = new HashSet<>(set);
                    } else {
                        pairSet.addAll(set);
                    }
                    ac.getLockStageSchemes().put(tmpId, settingId, pairSet);
                });
                // The heads and copies that remain are returned for audit.
                elimDynaPks.removeAll(lockAdjustIds);
                needAuditAdjustIds.addAll(elimDynaPks);
            } catch (final Throwable t) {
                tx.markRollback();
                String message = ThrowableHelper.toString(t);
                log.error("--AdjustRecordService.saveAdjustInfo--:\n" + message);
                throw new KDBizException(t, new ErrorCode("", message), new Object[0]);
            } finally {
                tx.close();
            }
        }
        // The count covers every head built, including locked ones that are left out of audit.
        return Pair.onePair(adjustPair.p1.size(),needAuditAdjustIds);
    }

    /**
     * 批量获取分录编码
     */
    public Map<String, String> batchQueryElimNumber(List<AdjustReportData> reportDataList) {
        // Asks for one entry number for each distinct key "mergeOrgNumber&settingId". For example,
        // three report data rows for settings 11, 11 and 12 give two keys and two numbers. Numbers
        // are assigned in the order the HashMap iterates its keys, and a wrong count from the
        // number rule throws.
        Map<String, String> result = new HashMap<>(16);
        reportDataList.forEach(r -> result.put(ac.getMergeOrgNumber() + "&" + r.getTmplSetting().getId(), null));
        int nullSize = result.size();
        // An empty input list makes nullSize 0, so no number is requested and an empty map is
        // returned.
        if (nullSize > 0) {
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_intrreportentity");
            dy.set("createtime", TimeServiceHelper.now());
            String[] number = CodeRuleServiceHelper.getBatchNumber("bcm_intrreportentity", dy, null, nullSize);
            if (number == null || number.length != nullSize) {
                throw new KDBizException(ResManager.loadKDString("获取编码失败，请维护编码规则配置。", "CheckRecordHelper_1", "fi-bcm-business", new Object[0]));
            }
            ArrayList<String> keys = Lists.newArrayList(result.keySet());
            for (int i = 0; i < nullSize; i++) {
                result.put(keys.get(i), number[i]);
            }
        }
        return result;
    }

    /**
     * 表头公共维度
     */
    private Set<String> commonDims = Sets.newHashSet(PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM,
            PresetConstant.SCENE_DIM, PresetConstant.PROCESS_DIM, PresetConstant.CURRENCY_DIM);

    /**
     * Created on first use in buildAdjust and reused by every later call on this instance.
     */
    private AdjustBalanceCheckService adjustBalanceCheckService;

    /**
     * 构建头字段
     */
    private void buildAdjustHeader(AdjustReportData reportData,IAdjustHead adjustHead)  {
        // Fills the head from the first report data's setting, since every report data in a head
        // shares that setting. Status starts as SAVE, the source is AUTO, and the business type
        // follows the process member's number.
        AdjustTmplSetting tmplSetting = reportData.getTmplSetting();
        adjustHead.setStatus(RptAdjustStatusEnum.SAVE);
        adjustHead.setName(reportData.getAdjname());
        adjustHead.set("audittrail",tmplSetting.getAudittrailId());
        adjustHead.setBalancetype(BalanceTypeEnum.BALANCE);
        if (tmplSetting.getLinkageType() == 1) {
            adjustHead.setLinkcreatetype(AdjustLinkCreateEnum.AUTOCREATEADJUST);
        } else if (tmplSetting.getLinkageType() == 0) {
            adjustHead.setLinkcreatetype(AdjustLinkCreateEnum.MANUALCREATEADJUST);
        } else {
            adjustHead.setLinkcreatetype(AdjustLinkCreateEnum.COMMONADJUST);
        }
        adjustHead.setDescription(String.format(ResManager.loadKDString("交易底稿生成(%1$s)(%2$s)", "AdjustRecordHelper_09", "fi-bcm-business",
                new Object[0]), tmplSetting.getTemplateNumber(), tmplSetting.getNumber()));
        adjustHead.setEntity(tmplSetting.getMergeOrgId());
        IDNumberTreeNode processMember = MemberReader.findProcessMemberById(
                MemberReader.findModelNumberById(tmplSetting.getModelId()), tmplSetting.getProcessId());
        adjustHead.setBussnesstype(BusinessTypeEnum.searchByProcessNumber(processMember.getNumber()));
        adjustHead.set("journaltype",tmplSetting.getJournalType());
        adjustHead.set("checkstatus","1");
        adjustHead.isMultiplecurrency(false);
        adjustHead.setSourceType(ElimRptAdjSourceTypeEnum.AUTO);
        adjustHead.set("entrysource","0");
        // 关联生成标识
        adjustHead.set("linkagelinksource", 0);
        adjustHead.set("templatecatalog", tmplSetting.getAdjustCatalogId());
        // The five common page dimensions get seq 0 to 4 in this fixed order: year, period,
        // scenario, process, currency.
        int seq = 0;
        // 表头维度成员
        adjustHead.addCommonPageMemberDim(ac.getAllDims().get(PresetConstant.FY_DIM).getLong("id"), tmplSetting.getYearId(), seq++);
        adjustHead.addCommonPageMemberDim(ac.getAllDims().get(PresetConstant.PERIOD_DIM).getLong("id"), tmplSetting.getPeriodId(), seq++);
        adjustHead.addCommonPageMemberDim(ac.getAllDims().get(PresetConstant.SCENE_DIM).getLong("id"), ac.getScenarioId(), seq++);
        adjustHead.addCommonPageMemberDim(ac.getAllDims().get(PresetConstant.PROCESS_DIM).getLong("id"), tmplSetting.getProcessId(), seq++);
        adjustHead.addCommonPageMemberDim(ac.getAllDims().get(PresetConstant.CURRENCY_DIM).getLong("id"), tmplSetting.getCurrencyId(), seq++);
        // 表头辅助展现信息
        int seqspread = 0;
        for (String dim : ac.getAllDims().keySet()) {
            if (commonDims.contains(dim)){
                continue;
            }
            adjustHead.addSpreadMemberDim(ac.getAllDims().get(dim).getLong("id"), seqspread++);
        }
    }

    /**
     * 构建分录关联关系
     */
    private void genLinkAdjustMapping(Long modelId, Long linkId, String bizType, DynamicObject elimInfo,
                                      List<DynamicObject> AdjustLingMapping) {
        // Creates the mapping row but does not save it; the row is only added to the caller's
        // list, which saveAdjustInfo saves inside its transaction.
        DynamicObject rowDataMapping = BusinessDataServiceHelper.newDynamicObject("bcm_linkadjust_mapping");
        rowDataMapping.set("model", modelId);
        rowDataMapping.set("linkid", linkId);
        rowDataMapping.set("elim", elimInfo);
        rowDataMapping.set("biztype", bizType);
        AdjustLingMapping.add(rowDataMapping);
    }
    /**
     * 构建实体
     */
    private void buildAdjust(AdjustBuilder<IAdjustHead> adjustBuilder,
                             List<AdjustReportData> reportDatas) {
        // Builds a single head holding all report data of one setting. Each report data becomes
        // one line group (G1, G2, and so on). After the lines are added, the balance check fills
        // the balancing line of every unbalanced group. Report data whose lines fail the member
        // checks are removed from the caller's list, so saveAdjustInfo writes no row mapping for
        // them.
        List<AdjustReportData> needDeleteAdjustReportData = new ArrayList<>(16);
        // Keys are the lower-cased number of a system dimension, or the lower-cased mapped field
        // (such as dim1) of a custom dimension. These match the signs used by CHECK_DIM and
        // getMemberIdBySign, and a missing key means the model lacks that dimension.
        Map<String, String> dimNumbers = ac.getAllDims().values().stream().
                collect(Collectors.toMap(k->k.getBoolean("issysdimension") ? k.getString("number").toLowerCase() :
                        k.getString("fieldmapped").toLowerCase(), v->v.getString("number")));
        adjustBuilder.newAdjustHead(adjustHead -> {
            // 1.构造head
            buildAdjustHeader(reportDatas.get(0),adjustHead);
            adjustHead.getId();
        });
        // k:分组  v:平衡数所在的报表数据及明细
        Map<String, Pair<AdjustReportData,AdjustReportData.Entry>> bnMap = new HashMap<>(16);
        AtomicInteger group = new AtomicInteger(1);
        for (AdjustReportData reportData : reportDatas) {
            // 分录行按配置中的序号排序，保证生成的分录先按组，组内按序号先后顺序排序
            reportData.getEntries().sort(Comparator.comparing(e -> e.getTmplSettingEntry().getSeq()));
            String groupNum = "G" + group.getAndIncrement();
            AtomicBoolean addEntrySuccess = new AtomicBoolean(true);
            for (AdjustReportData.Entry entryData : reportData.getEntries()) {
                if (!addEntrySuccess.get()){
                    break;
                }
                if (entryData.getTmplSettingEntry().isBn()) {
                    // Only the first balancing line of each group is kept; the balance step uses
                    // it to fill that group's imbalance.
                    bnMap.putIfAbsent(groupNum, Pair.onePair(reportData,entryData));
                }
                // Lines whose debit and credit are both zero are not added; this includes
                // balancing lines before they are filled, and amount lines whose field was missing
                // or not numeric.
                if (entryData.getDebitAmount().compareTo(BigDecimal.ZERO) == 0 && entryData.getCreditAmount().compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                // When the checks fail, the callback removes every line already in this group,
                // marks the report data for removal, and stops the remaining lines of this report
                // data through addEntrySuccess.
                adjustBuilder.addEntry(groupNum, (head, entry) -> {
                    if (!buildAdjustEntry(head, entry, reportData, entryData,dimNumbers)){
                        head.getEntrys().removeIf(e->e.getGroupNum().equals(entry.getGroupNum()));
                        needDeleteAdjustReportData.add(reportData);
                        addEntrySuccess.set(false);
                    }
                });
            }
        }
        // 平衡组生成
        if (adjustBalanceCheckService == null) {
            adjustBalanceCheckService = new AdjustBalanceCheckService(ac.getModelId());
        }
        //1.[内存]校验平衡并返回不平衡的结果
        Pair<DynamicObject, Collection<DynamicObject>> adjust = adjustBuilder.getCurrent().genDynamic();
        adjustBalanceCheckService.computeIfNoBalance(BalanceTypeEnum.BALANCE, adjust.p1,adjust.p2, e -> {
            Pair<AdjustReportData, AdjustReportData.Entry> pair = bnMap.get(e.getGroupKey());
            if (pair == null){
                throw new KDBizException(ResManager.loadKDString("分录设置未配置平衡数。", "AdjustReportData_01", "fi-bcm-business", new Object[0]));
            }
            AdjustReportData.Entry entry = pair.p2;
            AdjustReportData reportData = pair.p1;
            Long bnAccountId = getMemberIdBySign(reportData, entry.getTmplSettingEntry(), "account",dimNumbers);
            // drcrdirect of the balancing account decides which branch runs. When only one side is
            // configured, both branches end the same way: a credit-side line gets diffSum as its
            // credit, and a debit-side line gets -diffSum as its debit.
            boolean isDcBn = DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getOIndex().equals(MemberReader.findMemberById(
                    reportData.getTmplSetting().getModelId() ,
                    "bcm_accountmembertree",
                    bnAccountId).getProperty("drcrdirect"));
            //获取借贷方不平衡的金额
            BigDecimal diffSum = e.getDiffSum();
            if (isDcBn) {
                if (StringUtils.isNotEmpty(entry.getTmplSettingEntry().getCredit())) {
                    entry.setCreditAmount(diffSum);
                } else {
                    entry.setDebitAmount(diffSum.negate());
                }
            } else {
                if (StringUtils.isNotEmpty(entry.getTmplSettingEntry().getDebit())) {
                    entry.setDebitAmount(diffSum.negate());
                } else {
                    entry.setCreditAmount(diffSum);
                }
            }
            List<DynamicObject> rows = e.getRows();
            // 取最后一行所在分组
            DynamicObject dy = rows.get(rows.size() - 1);
            String groupnum = dy.getString("groupnum");

            adjustBuilder.addEntry(groupnum, (head, adjustData) -> {
                if (!buildAdjustEntry(head, adjustData, reportData, entry,dimNumbers)){
                    head.getEntrys().removeIf(en->en.getGroupNum().equals(groupnum));
                    needDeleteAdjustReportData.add(reportData);
                }else{
                    adjustBalanceCheckService.resetAdjustDataMoneyRedirect(adjustData.genDynamic());
                }
            });
        });
        // 移除未能生成分录的报表数据
        reportDatas.removeAll(needDeleteAdjustReportData);
    }

    /**
     * 构建分录明细，不满足生成条件时返回false
     */
    private boolean buildAdjustEntry(IAdjustHead head, IAdjustEntry entry, AdjustReportData reportData, AdjustReportData.Entry entryData
            ,Map<String,String> dimNumbers) {
        // Fills one line: members of each dimension from the setting line or the trade row,
        // entity, my company and intercompany from the buyer and seller, the current currency, the
        // line's seq and the setting line id, and both amounts. Returns the result of checkAdjust;
        // getMemberIdBySign throws rather than returning false, and that aborts the whole
        // template.
        AdjustTmplSetting.Entry tmplSettingEntry = entryData.getTmplSettingEntry();
        entry.setAudittrailId(getMemberIdBySign(reportData, tmplSettingEntry, "audittrail",dimNumbers));
        entry.setEntity(getOrgIdByDimType(PresetConstant.ENTITY_DIM, reportData, entryData));
        entry.setMerge(reportData.getTmplSetting().getMergeOrgId());
        entry.setMyCompanyId(getOrgIdByDimType(PresetConstant.MYCOMPANY_DIM, reportData, entryData));
        entry.setInternalCompanyId(getOrgIdByDimType(PresetConstant.INTERNALCOMPANY_DIM, reportData, entryData));
        entry.setAccountId(getMemberIdBySign(reportData, tmplSettingEntry, "account",dimNumbers));
        entry.setChangeTypeId(getMemberIdBySign(reportData, tmplSettingEntry, "changetype",dimNumbers));
        entry.setCurrencyId(reportData.getTmplSetting().getCurrencyId());
        entry.setMultigaapId(getMemberIdBySign(reportData, tmplSettingEntry, "multigaap",dimNumbers));
        entry.setDataSort(getMemberIdBySign(reportData, tmplSettingEntry, "datasort",dimNumbers));
        // 构造自定义维度
        entry.setDim1(getMemberIdBySign(reportData, tmplSettingEntry, "dim1",dimNumbers));
        entry.setDim2(getMemberIdBySign(reportData, tmplSettingEntry, "dim2",dimNumbers));
        entry.setDim3(getMemberIdBySign(reportData, tmplSettingEntry, "dim3",dimNumbers));
        entry.setDim4(getMemberIdBySign(reportData, tmplSettingEntry, "dim4",dimNumbers));
        entry.setDim5(getMemberIdBySign(reportData, tmplSettingEntry, "dim5",dimNumbers));
        entry.setDim6(getMemberIdBySign(reportData, tmplSettingEntry, "dim6",dimNumbers));

        entry.setDescription(String.format("%1$s %2$s",reportData.getTmplSetting().getName(),tmplSettingEntry.getEntryDes()));
        entry.setEntrySource(EntrySourceEnum.CHECKAUTOCREATE);
        entry.set("checkrecordentry",tmplSettingEntry.getId());
        entry.set("dseq",tmplSettingEntry.getSeq());
        entry.setDebit(entryData.getDebitAmount());
        entry.setCredit(entryData.getCreditAmount());
        return checkAdjust(entry.genDynamic(),dimNumbers,reportData,tmplSettingEntry);
    }

    /**
     * The dimension signs whose members must be leaf nodes with real storage; audit trail and the
     * org dimensions are not checked here.
     */
    private final List<String> CHECK_DIM = Lists.newArrayList("account", "changetype",
            "datasort", "multigaap", "dim1",
            "dim2", "dim3", "dim4", "dim5",
            "dim6");

    /**
     * 校验分录是否满足生成分录条件，剔除不满足条件的分录
     */
    private boolean checkAdjust(DynamicObject dyn,Map<String,String> dimNumbers, AdjustReportData reportData,
                                AdjustTmplSetting.Entry tmplSettingEntry) {
        // Checks each dimension the model has, in list order. For the account, the member must be
        // found, be a leaf, be an offset account and have a real storage type; every other
        // dimension needs the same except the offset flag. The first failure records the member in
        // removedAdjustDetail and returns false.
        String modelNum = MemberReader.findModelNumberById(ac.getModelId());
        for (String dimNum : CHECK_DIM) {
            if (!dimNumbers.containsKey(dimNum)){
                // 场景下无该维度
                continue;
            }
            long memberId = dyn.getLong(dimNum);
            // The member is looked up in the tree of the dimension's own entity, found from the
            // model number and the dimension number.
            IDNumberTreeNode node = MemberReader.findMemberById(ac.getModelId(), MemberReader.getEntityNumberByDim(modelNum,dimNumbers.get(dimNum)), memberId);
            if ("account".equals(dimNum)) {
                boolean isaccountoffset = node.getProperty("accountpart.isaccountoffset") != null && Boolean.parseBoolean(node.getProperty("accountpart.isaccountoffset").toString());
                if (IDNumberTreeNode.NotFoundTreeNode == node || !node.isLeaf() || !isaccountoffset || !StorageTypeEnum.getRealStorageEnumIndexs().contains(node.getStorageType().getOIndex())) {
                    log.error(String.format("分录明细被移除，科目不符合存储或者不共享的抵消明细节点，当前值：%s_%s_%s_%s_%s，分录设置编码：%s，业务类型：%s，分录明细设置：%s",
                            node.getNumber(), node.getName(), node.isLeaf(), isaccountoffset, node.getStorageType(),
                            reportData.getTmplSetting().getNumber(), reportData.getTmplSetting().getBusinessType(), tmplSettingEntry));
                    addMovedAdjustDetailInfo(reportData.getTmplSetting(), tmplSettingEntry.getSeq(), dimNumbers.get(dimNum), node.getNumber());
                    return false;
                }
            } else {
                if (IDNumberTreeNode.NotFoundTreeNode == node || !node.isLeaf() || !StorageTypeEnum.getRealStorageEnumIndexs().contains(node.getStorageType().getOIndex())) {
                    log.error(String.format("分录明细被移除，%s不符合存储或者不共享的明细节点，当前值：%s_%s_%s_%s，分录设置编码：%s，业务类型：%s，分录明细设置：%s", node.getNumber(), node.getName(), node.isLeaf(), node.getStorageType(),
                            dimNumbers.get(dimNum),reportData.getTmplSetting().getNumber(), reportData.getTmplSetting().getBusinessType(), tmplSettingEntry));
                    addMovedAdjustDetailInfo(reportData.getTmplSetting(), tmplSettingEntry.getSeq(), dimNumbers.get(dimNum), node.getNumber());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 添加被移除分录明细信息
     */
    private void addMovedAdjustDetailInfo(AdjustTmplSetting tmplSetting, Integer seq, String dimNum, String memberNum) {
        // Creates each level of the nested map when missing, so repeated failures on the same seq
        // and dimension collect their member numbers in one set.
        ac.getRemovedAdjustDetail()
                .computeIfAbsent(tmplSetting.getTemplateId(),k->new HashMap<>(8))
                .computeIfAbsent(tmplSetting.getId(), k->new HashMap<>(8))
                .computeIfAbsent(seq, k -> new HashMap<>(8))
                .computeIfAbsent(dimNum, k->new HashSet<>(8)).add(memberNum);
    }


    /**
     * 构造调整分录明细字段中成员信息：如果为关联维度，即以设置的成员编码取当前行对应字段值转成对应成员；
     *                              如果设置值为表达式$Cur，即取当前行对应维度值转成对应成员；
     *                              否则取分录设置中对应维度成员ID
     */
    private Long getMemberIdBySign(AdjustReportData reportData, AdjustTmplSetting.Entry entrySetting, String sign,Map<String,String> dimNumbers) {
        // Returns 0 when the model has no such dimension. Otherwise a linked line reads the member
        // number from the row field named by the setting, a "$Cur" line uses the report data value
        // copied from the row, and any other line uses the id stored in the setting. A null, 0 or
        // -1 result throws an error naming the setting, the line seq and the dimension.
        Long id = 0L;
        if (!dimNumbers.containsKey(sign)){
            return id;
        }
        Map<String, Object> data = reportData.getRow().getData();
        String modelNumber = MemberReader.findModelNumberById(ac.getModelId());
        String dimNumber = dimNumbers.get(sign);
        if ("account".equals(sign)) {
            String accountNum = entrySetting.getAccountNum();
            // The class type of the setting line decides whether its number is a row field name
            // (linked) or a member number.
            if (entrySetting.isLinkDim(entrySetting.getAccountType())) {
                id = MemberReader.findMemberByNumber(modelNumber, dimNumber, data.getOrDefault(accountNum, "").toString()).getId();
            } else {
                id = "$Cur".equals(accountNum) ? MemberReader.findMemberByNumber(modelNumber, dimNumber, reportData.getAccount()).getId() : entrySetting.getAccount();
            }
        } else if ("audittrail".equals(sign)) {
            String atNum = entrySetting.getAudittrailNum();
            if (entrySetting.isLinkDim(entrySetting.getAudittrailType())) {
                id = MemberReader.findMemberByNumber(modelNumber, dimNumber, data.getOrDefault(atNum, "").toString()).getId();
            } else {
                id = "$Cur".equals(atNum) ? MemberReader.findMemberByNumber(modelNumber, dimNumber, reportData.getAudittrail()).getId() : entrySetting.getAudittrail();
            }
        } else if ("dim1".equals(sign)) {
            String dim1Num = entrySetting.getDim1Num();
            if (entrySetting.isLinkDim(entrySetting.getDim1Type())) {
                id = MemberReader.findMemberByNumber(modelNumber, dimNumber, data.getOrDefault(dim1Num, "").toString()).getId();
            } else {
                id = "$Cur".equals(dim1Num) ? MemberReader.findMemberByNumber(modelNumber, dimNumber, reportData.getDim1()).getId() : entrySetting.getDim1();
            }
        } else if ("dim2".equals(sign)) {
            String dim2Num = entrySetting.getDim2Num();
            if (entrySetting.isLinkDim(entrySetting.getDim2Type())) {
                id = MemberReader.findMemberByNumber(modelNumber, dimNumber, data.getOrDefault(dim2Num, "").toString()).getId();
            } else {
                id = "$Cur".equals(dim2Num) ? MemberReader.findMemberByNumber(modelNumber, dimNumber, reportData.getDim2()).getId() : entrySetting.getDim2();
            }
        } else if ("dim3".equals(sign)) {
            String dim3Num = entrySetting.getDim3Num();
            if (entrySetting.isLinkDim(entrySetting.getDim3Type())) {
                id = MemberReader.findMemberByNumber(modelNumber, dimNumber, data.getOrDefault(dim3Num, "").toString()).getId();
            } else {
                id = "$Cur".equals(dim3Num) ? MemberReader.findMemberByNumber(modelNumber, dimNumber, reportData.getDim3()).getId() : entrySetting.getDim3();
            }
        } else if ("dim4".equals(sign)) {
            String dim4Num = entrySetting.getDim4Num();
            if (entrySetting.isLinkDim(entrySetting.getDim4Type())) {
                id = MemberReader.findMemberByNumber(modelNumber, dimNumber, data.getOrDefault(dim4Num, "").toString()).getId();
            } else {
                id = "$Cur".equals(dim4Num) ? MemberReader.findMemberByNumber(modelNumber, dimNumber, reportData.getDim4()).getId() : entrySetting.getDim4();
            }
        } else if ("dim5".equals(sign)) {
            String dim5Num = entrySetting.getDim5Num();
            if (entrySetting.isLinkDim(entrySetting.getDim5Type())) {
                id = MemberReader.findMemberByNumber(modelNumber, dimNumber, data.getOrDefault(dim5Num, "").toString()).getId();
            } else {
                id = "$Cur".equals(dim5Num) ? MemberReader.findMemberByNumber(modelNumber, dimNumber, reportData.getDim5()).getId() : entrySetting.getDim5();
            }
        } else if ("dim6".equals(sign)) {
            String dim6Num = entrySetting.getDim6Num();
            if (entrySetting.isLinkDim(entrySetting.getDim6Type())) {
                id = MemberReader.findMemberByNumber(modelNumber, dimNumber, data.getOrDefault(dim6Num, "").toString()).getId();
            } else {
                id = "$Cur".equals(dim6Num) ? MemberReader.findMemberByNumber(modelNumber, dimNumber, reportData.getDim6()).getId() : entrySetting.getDim6();
            }
        } else if ("datasort".equals(sign)) {
            String dsNum = entrySetting.getDatasortNum();
            if (entrySetting.isLinkDim(entrySetting.getDatasortType())) {
                id = MemberReader.findMemberByNumber(modelNumber, dimNumber, data.getOrDefault(dsNum, "").toString()).getId();
            } else {
                id = "$Cur".equals(dsNum) ? MemberReader.findMemberByNumber(modelNumber, dimNumber, reportData.getDatasort()).getId() : entrySetting.getDatasort();
            }
        } else if ("multigaap".equals(sign)) {
            String mtNum = entrySetting.getMultigaapNum();
            if (entrySetting.isLinkDim(entrySetting.getMultigaapType())) {
                id = MemberReader.findMemberByNumber(modelNumber, dimNumber, data.getOrDefault(mtNum, "").toString()).getId();
            } else {
                id = "$Cur".equals(mtNum) ? MemberReader.findMemberByNumber(modelNumber, dimNumber, reportData.getMultigaap()).getId() : entrySetting.getMultigaap();
            }
        } else if ("changetype".equals(sign)) {
            String cgNum = entrySetting.getChangetypeNum();
            if (entrySetting.isLinkDim(entrySetting.getChangetypeType())) {
                id = MemberReader.findMemberByNumber(modelNumber, dimNumber, data.getOrDefault(cgNum, "").toString()).getId();
            } else {
                id = "$Cur".equals(cgNum) ? MemberReader.findMemberByNumber(modelNumber, dimNumber, reportData.getChangetype()).getId() : entrySetting.getChangetype();
            }
        }
        if (id == null || id == 0L || id == -1L) {
            if (dimNumbers.containsKey(sign)) {
                throw new KDBizException(String.format(ResManager.loadKDString("分录设置[%1$s]第%2$s行[%3$s]维度未找到符合条件的具体成员。", "AdjustRecordService_5", "fi-bcm-business", new Object[0]), reportData.getTmplSetting().getNumber(), entrySetting.getSeq(), dimNumber));
            }
        }
        return id == null ? 0L : id;
    }

    /**
     * 根据组织类维度获取成员ID
     *
     * @param reportData 报表数据
     * @param entryData  分录明细数据
     */
    private Long getOrgIdByDimType(String dimType, AdjustReportData reportData, AdjustReportData.Entry entryData) {
        // For the entity, type "1" takes the buyer id and anything else the seller id. My company
        // is resolved only when the model has that dimension: "3" gives MCNone, "1" the buyer
        // number, anything else the seller number. Intercompany uses "1" for the buyer, "2" for
        // the seller and anything else for ICNone. An unknown member (id -1) throws, and a missing
        // my-company dimension returns 0.
        if (PresetConstant.ENTITY_DIM.equals(dimType)) {
            String entityType = entryData.getTmplSettingEntry().getEntity();
            return "1".equals(entityType) ? reportData.getBuyerOrgId() : reportData.getSalerOrgId();
        } else if (PresetConstant.MYCOMPANY_DIM.equals(dimType)) {
            if (ac.isExistsMyCompanyDim()) {
                // 1，表示买方。2表示卖方。3表示无
                String myCompanyType = entryData.getTmplSettingEntry().getMycompany();
                String myCompanyNum = "3".equals(myCompanyType) ? "MCNone" : "1".equals(myCompanyType) ?
                        reportData.getBuyerOrgNumber() : reportData.getSalerOrgNumber();
                IDNumberTreeNode mycompany = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(ac.getModelId()), DimTypesEnum.MYCOMPANY.getNumber(), myCompanyNum);
                if (mycompany.getId() == -1L) {
                    throw new KDBizException(String.format(ResManager.loadKDString("我方组织维度未找到成员：%s", "AdjustRecordHelper_07", "fi-bcm-business", new Object[0]), myCompanyNum));
                }
                return mycompany.getId();
            }
        } else if (PresetConstant.INTERNALCOMPANY_DIM.equals(dimType)) {
            // 1，表示买方。2表示卖方。3表示无(交易方，交易对方，无)
            String icCompanyType = entryData.getTmplSettingEntry().getOpcompany();
            String myCompanyNum = "1".equals(icCompanyType) ? reportData.getBuyerOrgNumber() :
                    ("2".equals(icCompanyType) ? reportData.getSalerOrgNumber() : "ICNone");
            IDNumberTreeNode icMember = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(ac.getModelId()), DimTypesEnum.INTERCOMPANY.getNumber(), myCompanyNum);
            if (icMember.getId() == -1L) {
                throw new KDBizException(String.format(ResManager.loadKDString("往来组织维度未找到成员：%s", "AdjustRecordHelper_08", "fi-bcm-business", new Object[0]), myCompanyNum));
            }
            return icMember.getId();
        }
        return 0L;
    }


    /**
     * 构造通用维度行
     */
    private DynamicObject getCommonDimDynamicObject(DynamicObjectType objType,
                                                    Long dimid, Long membid, int seq) {
        // Builds one common-dimension row holding the dimension id, the member id and the seq.
        DynamicObject dynaObj = new DynamicObject(objType);
        dynaObj.set("comdimension", dimid);
        dynaObj.set("commembid", membid);
        dynaObj.set("seq", seq);
        return dynaObj;
    }

    /**
     * 辅助展现维度
     */
    private DynamicObject getSpreadDimDynamicObject(DynamicObjectType objType, Long dimid, Long membid, int seq) {
        // Builds one spread-dimension row holding the dimension id, the member id and the seq.
        DynamicObject dynaObj = new DynamicObject(objType);
        dynaObj.set("spreaddimension", dimid);
        dynaObj.set("spreadmembid", membid);
        dynaObj.set("seq", seq);
        return dynaObj;
    }

    /**
     * 校验数据期间是打开，且新增调整分录权限打开
     */
    private void checkOrgPeriodOpen(String orgNum) {
        // The period checks apply only when model parameter CM012 is true: p1 must show an open
        // data period and p2 an open adjustment period. The submitted check of the all-in-one flow
        // runs whatever CM012 says.
        boolean periodManage = ConfigServiceHelper.getBoolParam(ac.getModelId(), "CM012");
        if (periodManage) {
            Pair<Boolean, Boolean> periodStatusPair = PeriodSettingHelper
                    .batchSelectPeriodStatusOpenbyUntreated(ac.getModelId(), orgNum, ac.getScenarioId(), ac.getYearId(), ac.getPeriodId());
            if (!periodStatusPair.p1) {
                throw new KDBizException(String.format(ResManager.loadKDString("合并组织 %s 没有开启数据期间，操作失败。", "AdjustRecordService_2", "fi-bcm-business", new Object[0]), orgNum));
            }
            if (!periodStatusPair.p2) {
                throw new KDBizException(String.format(ResManager.loadKDString("合并组织“%s”没有开启调整分录期间，操作失败。", "AdjustRecordService_3", "fi-bcm-business", new Object[0]), orgNum));
            }
        }
        if (AllInOneUtils.isSubmitted(ac.getModelId(), orgNum, ac.getScenarioId(), ac.getYearId(), ac.getPeriodId())) {
            throw new KDBizException(String.format(ResManager.loadKDString("合并组织“%s”对应的智能合并默认币流程已提交，操作失败。", "AdjustRecordService_4", "fi-bcm-business", new Object[0]),orgNum));
        }
    }

    /**
     * Send-back flow: loads the same active settings as generation, collects the auto entries of
     * the settings that are not locked, and deletes them without generating anything. Hand-edited
     * and stage-locked settings keep their entries and are reported in the message, which starts
     * with the "sent back successfully" text.
     */
    public Map<String,String> deleteAdjustForBack(){
        log.startWatch();
        // init() runs before the try block here, so an exception from it reaches the caller
        // instead of becoming a "-1" result.
        ac.init();
        Map<String,String> result = new HashMap<>(16);
        IDNumberTreeNode orgMember = MemberReader.findMemberById(ac.getModelId(), "bcm_entitymembertree", ac.getMergeOrgId());
        try {
            checkOrgPeriodOpen(orgMember.getNumber());
            boolean isQuoteLocked = MergeControlHelper.isQuoteLocked(ac.getModelId(), ac.getScenarioId(), ac.getYearId(), ac.getPeriodId(), ac.getMergeOrgId());
            if (isQuoteLocked){
                throw new KDBizException(String.format(ResManager.loadKDString("如下合并组织在新情景下未开启组织版本化，打回失败：%s", "AdjustRecordService_7", "fi-bcm-business", new Object[0]), orgMember.getNumber()));
            }
            // 按所选模板查询分录设置，删除其生成的分录
            QFilter qFilter = new QFilter("model", "=", ac.getModelId());
            qFilter.and(new QFilter("templateid", "in", ac.getTmpIds()));
            qFilter.and(new QFilter("status", "=", "1"));
            if (!CollectionUtils.isEmpty(ac.getProcessIds())) {
                qFilter.and(new QFilter("process", "in", ac.getProcessIds()));
            }
            Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_adjsetting").getAllFields().keySet();
            fields = new HashSet<>(fields);
            fields.add("entryentity.seq");
            Map<Long, List<DynamicObject>> adjsettingMap = Arrays.stream(BusinessDataServiceHelper.load("bcm_adjsetting", String.join(",", fields), new QFilter[]{qFilter}))
                    .collect(Collectors.groupingBy(d->d.getLong("templateid")));
            // Full copies are kept because removeSettingAndDelAdjust removes locked settings from
            // the working lists, and the message must still name them.
            Map<Long, List<DynamicObject>> adjsettingAllMap = new HashMap<>(16);
            adjsettingMap.forEach((id,list)->{
                adjsettingAllMap.put(id,new ArrayList<>(list));
            });
            Set<Long> needDeleteAdjustIds = new HashSet<>(16);
            for (Long tmpId : ac.getTmpIds()) {
                List<DynamicObject> adjsettings = adjsettingMap.get(tmpId);
                if (adjsettings == null || adjsettings.size() <= 0) {
                    continue;
                }
                // 删除分录
                needDeleteAdjustIds.addAll(removeSettingAndDelAdjust(tmpId, adjsettings));
            }
            if (!needDeleteAdjustIds.isEmpty()){
                deleteAdjustInfo(needDeleteAdjustIds);
            }
            log.infoEnd(String.format("组织：%s，删除分录数据耗时", orgMember.getNumber()));
            result.put("code", "0");
            // Passing -1 makes getResultMessage use the "sent back" wording instead of a generated
            // count.
            result.put("message", getResultMessage( -1, adjsettingAllMap));
        } catch (Exception e) {
            log.error(String.format("组织：%s，删除分录发生错误:\n%s", orgMember.getNumber(), ThrowableHelper.toString(e)));
            result.put("code", "-1");
            result.put("message", String.format(ResManager.loadKDString("删除分录失败：%s", "AdjustRecordHelper_04", "fi-bcm-business", new Object[0]), e.getMessage()));
        }
        return result;
    }
}
