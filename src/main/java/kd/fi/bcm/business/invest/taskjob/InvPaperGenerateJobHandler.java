/*
 * Runs a scheduled task that generates elimination working papers for a list of organisations in
 * one model, scenario, year and period. execute reads the serialized parameters into fields, then
 * generatePaperBatch skips organisations without permission, with a closed period, a quote lock or
 * a submitted status. It queues the rest as callables, which doRun hands to a thread pool in
 * batches. Each callable runs generatePaperForOrgUnit, which writes to the shared success set,
 * while doRun collects the messages. Organisations that share a number with an earlier one inherit
 * that one's result, and the overall flag and messages go back through feedbackCustomdata.
 */
package kd.fi.bcm.business.invest.taskjob;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.ObjIntConsumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.extension.ConcurrentHashSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.invest.invratio.InvRelationSearchService;
import kd.fi.bcm.business.invest.sheet.InvElimPaperGenerateService;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invsheet.InvLimSheetLogConstant;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class InvPaperGenerateJobHandler extends AbstractTask {

    protected static final Log LOG = LogFactory.getLog(InvPaperGenerateJobHandler.class);
    public static final String PARAM_FIXED_ITEM = "paperGenerateParam";
    public static final String IS_GENERATE_EMPTY_SHEET = "isGenerateEmptySheet";
    public static final String TEMPLATES = "templates";

    public static final String BACK = "generatePaperBack";
    public static final String SUCCESS = "success";
    public static final String MESSAGE = "message";

    private long modelId;
    private long scenarioId;
    private long fyId;
    private long periodId;
    private boolean isGenerateEmptySheet;
    private Set<String> selectedTemplates;
    /**
     * Written from pool threads by generatePaperForOrgUnit, hence a concurrent set; it holds ids
     * whose generation did not throw, plus the duplicate ids credited at the end of
     * generatePaperBatch.
     */
    private final Set<Long> successOrgSet = new ConcurrentHashSet<>(16);
    /**
     * Message per organisation id as a string; it is only filled on the calling thread, by the
     * skip checks and by doRun after the pool returns.
     */
    private final Map<String, String> id2Message = new HashMap<>(16);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        feedbackProgress(0, ResManager.loadKDString("开始执行任务", "InvPaperGenerateJobHandler_1", "fi-bcm-business", new Object[0]), null);
        // These fields must be set before generatePaperBatch runs, because the queued callables
        // read them from pool threads.
        FixedItem fixedItem = (FixedItem) ObjectSerialUtil.deSerializedBytes((String) map.get(PARAM_FIXED_ITEM));
        isGenerateEmptySheet = (boolean) ObjectSerialUtil.deSerializedBytes((String) map.get(IS_GENERATE_EMPTY_SHEET));
        selectedTemplates = (Set<String>) ObjectSerialUtil.deSerializedBytes((String) map.get(TEMPLATES));
        modelId = fixedItem.getModelId();
        scenarioId = fixedItem.getScenarioId();
        fyId = fixedItem.getFyId();
        periodId = fixedItem.getPeriodId();
        List<SimpleItem> simpleItems = (List) fixedItem.getOrgList();
        int time = simpleItems.size();
        generatePaperBatch(simpleItems, (longNumber, index) -> {
            String desc = String.format(ResManager.loadKDString("正在进行第 %1$s / %2$s 次执行，组织 %3$s",
                    "InvPaperGenerateJobHandler_2", "fi-bcm-business", new Object[0]), index + 1, time, longNumber);
            // The percentage uses the zero-based index, so 3 organisations report 0, 33 and 66
            // while generating; integer division truncates.
            feedbackProgress(100 * index / time, desc, null);
        });
        HashMap<String, Object> result = new HashMap<>(4);
        // True only when every listed organisation, including duplicates credited later, generated
        // without an exception; any skipped organisation makes it false.
        result.put(SUCCESS, successOrgSet.size() == simpleItems.size());
        result.put(MESSAGE, id2Message);
        feedbackCustomdata(result);
    }

    /**
     * 执行批量生成抵销底稿
     *
     * @param orgList 组织列表
     */
    private void generatePaperBatch(List<SimpleItem> orgList, ObjIntConsumer<String> notifyProgress) {

        // hasPermOrg 当前有权限的组织，后续的生成操作只针对有权限的组织进行
        Map<Long, Long> dis = new HashMap<>(16);
        Set<Object> orgIds = orgList.stream().map(SimpleItem::getId).collect(Collectors.toSet());
        DynamicObjectCollection nodeDyns = QueryServiceHelper.query("bcm_entitymembertree", "id,number,longnumber", new QFBuilder("id", "in", orgIds).toArray());
        Map<Long, String> id2LongNumber = nodeDyns.stream().collect(Collectors.toMap(k -> k.getLong("id"), dy -> dy.getString("longnumber"), (v1, v2) -> v1));
        // When two tree nodes share a number, the first id wins and dis maps the later id to it.
        // For example, ids 5 and 9 with number A give number2Id {A=5} and dis {9=5}.
        Map<String, Long> number2Id = nodeDyns.stream().collect(Collectors.toMap(k -> k.getString("number"), dy -> dy.getLong("id"), (v1, v2) -> {
            dis.put(v2, v1);
            return v1;
        }));
        Collection<Long> allDistinctOrg = number2Id.values();
        Set<Long> hasPermOrg = Sets.newHashSet(allDistinctOrg);
        // The set is passed in to be trimmed to the organisations allowed for this model;
        // difference then holds the distinct ids that were dropped.
        InvRelationSearchService.dealNoPermOrg(hasPermOrg, modelId);
        Sets.SetView<Long> difference = Sets.difference(Sets.newHashSet(allDistinctOrg), hasPermOrg);

        List<Callable<Pair<Long, String>>> tasks = new ArrayList<>(16);
        // Batch size: queued tasks are flushed to the pool once this many are waiting, leaving one
        // processor spare.
        int threadNumber = Runtime.getRuntime().availableProcessors() - 1;
        Set<String> periodStatusOpenOrgNum = null;
        // With parameter CM012 on, only organisations whose entry period status is open are
        // processed; when it is off, the set stays null and the check is skipped.
        if (ConfigServiceHelper.getBoolParam(modelId, "CM012")) {
            periodStatusOpenOrgNum = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, orgList.stream().map(p -> BcmThreadCache.findNodeById(MemberReader.findModelNumberById(modelId), "Entity", LongUtil.toLong(p.id)).getNumber()).collect(Collectors.toSet()), scenarioId, fyId, periodId, "entrystatus");
        }
        Map<Long, McStatus> mcStatusMap = MergeStatusHelper.batchGetMcStatus(modelId, scenarioId, fyId, periodId,
                orgList.stream().map(p -> LongUtil.toLong(p.id)).collect(Collectors.toSet()));
        for (int i = 0; i < orgList.size(); i++) {
            SimpleItem org = orgList.get(i);
            Long id = (Long) org.getId();
            IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(MemberReader.findModelNumberById(modelId), "Entity", id);
            notifyProgress.accept(id2LongNumber.get(id), i);
            Long shareId;
            // A duplicate id is not in allDistinctOrg itself, so it is refused when the id it
            // shares a number with lacks permission.
            if (difference.contains(id) || (Objects.nonNull(shareId = dis.get(id)) && difference.contains(shareId))) {
                id2Message.put(id.toString(), ResManager.loadKDString("无权或只读不能生成底稿。", "InvPaperGenerateJobHandler_3", "fi-bcm-business", new Object[0]));
                continue;
            }
            if (periodStatusOpenOrgNum != null && !periodStatusOpenOrgNum.contains(orgNode.getNumber())) {
                id2Message.put(id.toString(), ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "InvPaperGenerateJobHandler_4", "fi-bcm-business", new Object[0]));
                continue;
            }
            if (MergeControlHelper.isQuoteLocked(modelId, scenarioId, fyId, periodId, id)) {
                id2Message.put(id.toString(), ResManager.loadKDString("当前组织未开启版本化。", "InvPaperGenerateJobHandler_5", "fi-bcm-business", new Object[0]));
                continue;
            }
            McStatus mcStatus = mcStatusMap.get(id);
            if (mcStatus != null && mcStatus.getFlow().isSubmit()) {
                id2Message.put(id.toString(), ResManager.loadKDString("当前组织默认币报表状态为“已提交”或者“已归档”，无法进行操作。",
                        "InvPaperGenerateJobHandler_6", "fi-bcm-business", new Object[0]));
                continue;
            }
            // Duplicate ids that pass the checks fail this test, so they get no task of their own
            // and take their message from doRun.
            if (hasPermOrg.contains(id)) {
                tasks.add(() -> generatePaperForOrgUnit(id));
                // Flushes whenever the queue reaches threadNumber, so results arrive batch by
                // batch.
                doRun(tasks.size() == threadNumber, tasks, dis);
            }
        }
        // Runs any remaining partial batch.
        doRun(!tasks.isEmpty(), tasks, dis);
        // Credits each duplicate id with success when the id it maps to succeeded, so the success
        // count in execute can match the list size.
        dis.entrySet().stream().filter(entry -> successOrgSet.contains(entry.getValue())).forEach(entry -> successOrgSet.add(entry.getKey()));
    }

    private void doRun(boolean isRun, List<Callable<Pair<Long, String>>> tasks, Map<Long, Long> dis) {
        if (isRun) {
            // pair.p1 is the organisation id and pair.p2 is its message.
            List<Pair<Long, String>> resultList = ThreadPoolService.runInUpdateTemplateLinkInfoThreadForCallable(tasks.toArray(new Callable[0]));
            for (Pair<Long, String> pair : resultList) {
                id2Message.put(pair.p1.toString(), pair.p2);
                // Copies the message to every duplicate id mapped to this organisation.
                dis.entrySet().stream().filter(entry -> entry.getValue().equals(pair.p1)).forEach(entry -> {
                    id2Message.put(entry.getKey().toString(), pair.p2);
                });
            }
            // Clearing prevents the same callables from running again with the next batch.
            tasks.clear();
        }
    }

    /**
     * Generates papers twice for one organisation, with elim template types 1 and 2, using the
     * same selected templates and empty-sheet flag.
     */
    private Pair<Long, String> generatePaperForOrgUnit(Long orgId) {
        InvElimPaperGenerateService orgRelaService = new InvElimPaperGenerateService(
                modelId, scenarioId, fyId, periodId, orgId, InvLimSheetLogConstant.Operation.GENERATE_LIST);
        orgRelaService.setElimTemplateType(1);
        orgRelaService.setTemplateList(selectedTemplates);
        orgRelaService.setInvestGenWay(isGenerateEmptySheet);

        InvElimPaperGenerateService invElimPaperGenerateService = new InvElimPaperGenerateService(
                modelId, scenarioId, fyId, periodId, orgId, InvLimSheetLogConstant.Operation.GENERATE_LIST);
        invElimPaperGenerateService.setElimTemplateType(2);
        invElimPaperGenerateService.setTemplateList(selectedTemplates);
        invElimPaperGenerateService.setInvestGenWay(isGenerateEmptySheet);

        String msg;
        try {
            Pair<Integer, String> result1 = orgRelaService.generatePaper();
            Pair<Integer, String> result2 = invElimPaperGenerateService.generatePaper();
            // Negative counts count as zero, so result counts of -1 and 3 give 3.
            int p1Max = Math.max(result1.p1, 0) + Math.max(result2.p1, 0);
            // Each result's text is appended, and a null text becomes a single space.
            msg = String.format(ResManager.loadKDString("生成%1$s个抵销底稿。", "InvPaperGenerateJobHandler_7", "fi-bcm-business", new Object[0]), p1Max)
                    .concat(result1.p2 == null ? " " : result1.p2).concat(result2.p2 == null ? " " : result2.p2);
            // Reached only if both generations return without throwing.
            successOrgSet.add(orgId);
        } catch (Exception e) {
            LOG.error(e);
            msg = String.format(ResManager.loadKDString("生成底稿失败：%1$s。", "InvPaperGenerateJobHandler_8", "fi-bcm-business", new Object[0]), e.getMessage());
        }
        return Pair.onePair(orgId, msg);
    }
}
