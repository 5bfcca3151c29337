/*
 * Moves each model's business-rule allocations into a new layout: one parent row per object,
 * process and execution code, plus one child row per rule with its sort order. For each model it
 * reads three datasets. It first keeps the rule-to-process pairs whose process number fits the
 * rule's execute type. It then groups the template and paper-template allocation rows through
 * addRuleMap, and has addData turn the groups into batch inserts. addData skips rules that
 * getExistNewAllocated already finds stored. Each model runs in its own try block, so a failure is
 * logged and the next model still runs.
 */
package kd.fi.bcm.business.upgrade;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

public class BizRuleDistributionUpgradeService extends BcmUpgradeService {

    /**
     * Process numbers accepted for rules whose execute type is ALL or RPT_ONLY.
     */
    private static final Set<String> RPT_PROCESS = Sets.newHashSet("EIRpt", "IRpt", "ERAdj", "RAdj", "CSTE");
    /**
     * Process numbers accepted for rules whose execute type is EQUITY_ONLY.
     */
    private static final Set<String> EQUITY_PROCESS = Sets.newHashSet("ERAdj", "ADJ", "CADJ", "EJE", "CCADJ");
    /**
     * Process numbers accepted for rules whose execute type is INTR_ONLY.
     */
    private static final Set<String> INTR_PROCESS = Sets.newHashSet("ADJ");



    @Override
    public Map<String, Object> upgrade() {
        List<Pair<Long, String>> allModels = getCmAndRptModel();
        if (allModels.isEmpty()) {
            return success();
        }

        for (Pair<Long, String> allModel : allModels) {
            // All three queries are filtered to the current model and ordered by id, and
            // try-with-resources closes them even when this model fails.
            try (DataSet allocDataSet = QueryServiceHelper.queryDataSet("BizRuleDistributionUpgradeService", "bcm_brallocateentity",
                    "template.id, papertemplate.id," +
                            "papertemplate.templatecatalog.longnumber," +
                            "bizrule.id," +
                            "bizrule.executetype," +
                            "execwhenopen," +
                            "execwhensave," +
                            "creator," +
                            "createdate," +
                            "modifier," +
                            "modifydate",
                    new QFBuilder("model", "=", allModel.p1).toArray(), "id");
                 DataSet processDataSet = QueryServiceHelper.queryDataSet("BizRuleDistributionUpgradeService", "bcm_bizrulealloprocess", "bizrule.id,member,execsort,bizrule.executetype",
                        new QFBuilder("model", "=", allModel.p1).toArray(), "id");
                 DataSet processTreeDataSet = QueryServiceHelper.queryDataSet("BizRuleDistributionUpgradeService", "bcm_processmembertree", "id,number",
                         new QFBuilder("model", "=", allModel.p1).toArray(), "id")
            ) {
                // Maps rule id to (process member id → execsort); a second row for the same rule
                // and member overwrites the earlier execsort.
                Map<Long, Map<Long,Integer>> ruleProcess = new HashMap<>(16);
                // Maps process member id to process number, so the filters below can test numbers
                // rather than ids.
                Map<Long,String> processIdNumMap = new HashMap<>(16);
                while (processTreeDataSet.hasNext()){
                    Row row = processTreeDataSet.next();
                    processIdNumMap.put(row.getLong("id"),row.getString("number"));
                }
                while (processDataSet.hasNext()){
                    Row row = processDataSet.next();
                    // Rows with no process member or no execute type cannot be classified, so they
                    // are dropped.
                    if (row.getLong("member") == 0L || StringUtils.isEmpty(row.getString("bizrule.executetype"))) {
                        continue;
                    }
                    // A member missing from processIdNumMap yields null, which no set contains, so
                    // that row is dropped. Example: an ALL rule on a member numbered CSTE is kept,
                    // while the same rule on ADJ fails all three tests.
                    if (((row.getString("bizrule.executetype").equals(BizRuleExecuteTypeEnum.ALL.getCode()) ||
                            row.getString("bizrule.executetype").equals(BizRuleExecuteTypeEnum.RPT_ONLY.getCode()) )
                            && RPT_PROCESS.contains(processIdNumMap.get(row.getLong("member"))))){
                        ruleProcess.computeIfAbsent(row.getLong("bizrule.id"),m-> new HashMap<>(16)).put(row.getLong("member"),row.getInteger("execsort"));
                        continue;
                    }
                    if (row.getString("bizrule.executetype").equals(BizRuleExecuteTypeEnum.EQUITY_ONLY.getCode()) &&
                            EQUITY_PROCESS.contains(processIdNumMap.get(row.getLong("member")))){
                        ruleProcess.computeIfAbsent(row.getLong("bizrule.id"),m-> new HashMap<>(16)).put(row.getLong("member"),row.getInteger("execsort"));
                        continue;
                    }
                    if (row.getString("bizrule.executetype").equals(BizRuleExecuteTypeEnum.INTR_ONLY.getCode()) &&
                            INTR_PROCESS.contains(processIdNumMap.get(row.getLong("member")))){
                        ruleProcess.computeIfAbsent(row.getLong("bizrule.id"),m-> new HashMap<>(16)).put(row.getLong("member"),row.getInteger("execsort"));
                    }

                }
                // templateAlloc maps template id → process id → execution code → list of (rule id,
                // execsort). The two paper maps have the same shape.
                Map<Long, Map<Long, Map<String, List<Pair<Long, Integer>>>>> templateAlloc = new HashMap<>(16);
                // ruleInfo holds [creator, modifier, createdate, modifydate] per object, process
                // and code, and is shared by template and paper-template ids. addData reads it in
                // exactly this order for the last four insert columns.
                Map<Long, Map<Long, Map<String, List<Object>>>> ruleInfo = new HashMap<>(16);
                Map<Long, Map<Long, Map<String, List<Pair<Long, Integer>>>>> invPaperAlloc = new HashMap<>(16);
                Map<Long, Map<Long, Map<String, List<Pair<Long, Integer>>>>> intrPaperAlloc = new HashMap<>(16);
                while (allocDataSet.hasNext()) {
                    Row row = allocDataSet.next();
                    // A row with a template id is handled only as a template row: the continue
                    // below skips the paper-template branch even if it also has a paper template.
                    if (row.getLong( "template.id") != null && row.getLong( "template.id") != 0){
                        Map<Long, Map<String, List<Pair<Long, Integer>>>> allocMap = templateAlloc.computeIfAbsent(row.getLong("template.id"), m -> new HashMap<>(16));
                        Map<Long,Map<String, List<Object>>> infoMap = ruleInfo.computeIfAbsent(row.getLong("template.id"), m -> new HashMap<>(16));
                        // Rules that kept no process after the filtering above are logged and
                        // skipped.
                        Map<Long, Integer> processSortMap = ruleProcess.get(row.getLong("bizrule.id"));
                        if (processSortMap == null) {
                            log.error("no exist biz-process:" + row.getLong("bizrule.id"));
                            continue;
                        }
                        for (Map.Entry<Long, Integer> proSort : processSortMap.entrySet() ){
                            // An execute type of "2" always maps to code "5", whatever the open or
                            // save flags are.
                            if (row.getString("bizrule.executetype").equals("2") ){
                                addRuleMap("5", allocMap,proSort,infoMap, row);
                                continue;
                            }
                            // For templates the two flags are independent, so one rule can land
                            // under both "3" and "4", or under neither.
                            if (row.getBoolean("execwhenopen")) {
                                addRuleMap("3", allocMap,proSort,infoMap, row);
                            }
                            if (row.getBoolean("execwhensave")) {
                                addRuleMap("4", allocMap,proSort,infoMap, row);
                            }
                        }
                        continue;

                    }
                    if (row.getLong("papertemplate.id") != null && row.getLong("papertemplate.id") != 0){
                        Map<Long, Map<String, List<Pair<Long, Integer>>>> allocMap;
                        // Paper templates whose catalog long number starts with root.InvElim go to
                        // the inv map; all others go to the intr map, and they become separate
                        // object types in addData.
                        if (row.getString("papertemplate.templatecatalog.longnumber").startsWith("root.InvElim")){
                            allocMap = invPaperAlloc.computeIfAbsent(row.getLong("papertemplate.id"), m -> new HashMap<>(16));
                        }else {
                            allocMap = intrPaperAlloc.computeIfAbsent(row.getLong("papertemplate.id"),
                                    m -> new HashMap<>(16));
                        }
                        Map<Long,Map<String, List<Object>>> infoMap = ruleInfo.computeIfAbsent(row.getLong("papertemplate.id"), m -> new HashMap<>(16));
                        Map<Long, Integer> processSortMap = ruleProcess.get(row.getLong("bizrule.id"));
                        if (processSortMap == null) {
                            log.error("no exist biz-process:" + row.getLong("bizrule.id"));
                            continue;
                        }
                        for (Map.Entry<Long, Integer> proSort : processSortMap.entrySet() ){
                            if (row.getString("bizrule.executetype").equals("2") ){
                                addRuleMap("5", allocMap,proSort,infoMap, row);
                                continue;
                            }
                            // Unlike templates, paper templates get exactly one code: open wins
                            // over save, and "6" applies when neither flag is set.
                            if (row.getBoolean("execwhenopen")) {
                                addRuleMap("3", allocMap,proSort,infoMap, row);
                            }else if (row.getBoolean("execwhensave")) {
                                addRuleMap("4", allocMap,proSort,infoMap, row);
                            }else {
                                addRuleMap("6", allocMap,proSort,infoMap, row);
                            }
                        }
                    }
                }
                // Column order must match the row that addData builds: id, model, object type,
                // object id, process, code, then the four audit values.
                String sql1 = "insert into t_bcm_bizruleallocation (fid,fmodelid,fobjecttype,fobjectid,fprocessid,fexectype,fcreater, fmodifier, fcreatedate, fmodifydate) values (?,?,?,?,?,?,?,?,?,?)";
                // Child rows are fentryid (new id), fid (parent id), fseq (execsort) and
                // fbizruleid.
                String sql2 = "insert into t_bcm_bizrulessort (fentryid, fid,fseq,fbizruleid) values (?,?,?,?)";
                List<Object[]> params1 = new ArrayList<>(10);
                List<Object[]> params2 = new ArrayList<>(10);
                // Existing allocations are loaded before any inserts, so a rerun skips rules that
                // are already stored for the same object, process and code.
                Map<Long, Map<Long, Map<String, Set<Long>>>> exists = getExistNewAllocated(allModel.p1);
                addData(allModel.p1, templateAlloc, ruleInfo, params1, params2,"bcm_templateentity",exists);
                addData(allModel.p1, invPaperAlloc, ruleInfo, params1, params2,"bcm_papertemplate_inv",exists);
                addData(allModel.p1, intrPaperAlloc, ruleInfo, params1, params2,"bcm_papertemplate_intr",exists);
                // Parent rows are inserted before their child rows, and an empty batch is not
                // executed.
                if (!params1.isEmpty()){
                    DB.executeBatch(DBRoute.of("bcm"), sql1, params1);
                }
                if (!params2.isEmpty()){
                    DB.executeBatch(DBRoute.of("bcm"), sql2, params2);
                }
            } catch (Exception e) {
                // The model name (p2) is logged, and the loop goes on with the next model.
                log.error(String.format("BizRuleDistributionUpgradeService - model: %s message: %s", allModel.p2, ThrowableHelper.toString(e)));
            }
        }

        return success();
    }

    /**
     * Builds object id → process id → execution code → set of stored rule ids from the joined
     * parent and child tables. If the query fails, the error is logged and whatever was read so
     * far is returned, possibly an empty map, which means nothing is skipped.
     */
    private Map<Long, Map<Long, Map<String, Set<Long>>>> getExistNewAllocated(Long modelId){
        Map<Long, Map<Long, Map<String, Set<Long>>>> map = new HashMap<>(16);
        String sql = "select A.fobjectid fobjectid,A.fprocessid fprocessid,A.fexectype fexectype,B.fbizruleid fbizruleid from t_bcm_bizruleallocation A " +
                "inner join t_bcm_bizrulessort B on A.fid = B.fid where A.fmodelid = " + modelId;
        try (DataSet dataSet = DB.queryDataSet("BizRuleDistributionUpgradeService" + modelId, DBRoute.of("bcm"), sql)) {
            while (dataSet.hasNext()){
                Row row = dataSet.next();
                Map<Long, Map<String, Set<Long>>> processMap = map.computeIfAbsent(row.getLong("fobjectid"), p -> new HashMap<>(16));
                Map<String, Set<Long>> execMap = processMap.computeIfAbsent(row.getLong("fprocessid"), p -> new HashMap<>(16));
                Set<Long> ruleSet = execMap.computeIfAbsent(row.getString("fexectype"), p -> new HashSet<>(16));
                ruleSet.add(row.getLong("fbizruleid"));
            }
        }catch (Exception e){
            log.error(String.format("BizRuleDistributionUpgradeService - model: %s message: %s", modelId, ThrowableHelper.toString(e)));
        }
        return map;
    }
    /**
     * For each object, process and code group, it makes one parent row with a fresh fid and one
     * child row for each rule not yet stored. The parent is added only if at least one child was
     * added. Example: rules 11 and 12 with 11 already stored give one new parent and one child for
     * 12. If both are stored, nothing is added and the fid goes unused.
     */
    private static void addData(Long modelId, Map<Long, Map<Long, Map<String, List<Pair<Long, Integer>>>>> res1, Map<Long, Map<Long, Map<String, List<Object>>>> res2,
                                List<Object[]> params1, List<Object[]> params2,String objectType,Map<Long, Map<Long, Map<String, Set<Long>>>> exists){
        for (Map.Entry<Long,  Map<Long, Map<String, List<Pair<Long, Integer>>>>> objectEntry : res1.entrySet()){
            Long objectId = objectEntry.getKey();
            for ( Map.Entry<Long, Map<String, List<Pair<Long, Integer>>>> processEntry : objectEntry.getValue().entrySet()){
                Long processId = processEntry.getKey();
                for ( Map.Entry<String, List<Pair<Long, Integer>>> execEntry :  processEntry.getValue().entrySet()){
                    String execType = execEntry.getKey();
                    List<Object> cur = new ArrayList<>(10);
                    long fid = GlobalIdUtil.genGlobalLongId();
                    cur.add(fid);
                    cur.add(modelId);
                    cur.add(objectType);
                    cur.add(objectId);
                    cur.add(processId);
                    cur.add(execType);
                    // addRuleMap fills res1 and res2 together under the same keys, so this lookup
                    // finds the four audit values for every group.
                    cur.addAll(res2.get(objectId).get(processId).get(execType));
                    boolean canAdd = false;
                    for (Pair<Long, Integer> ruleEntry : execEntry.getValue()){
                        List<Object> entryEntity = new ArrayList<>(10);
                        entryEntity.add(GlobalIdUtil.genGlobalLongId());
                        entryEntity.add(fid);
                        entryEntity.add(ruleEntry.p2);
                        entryEntity.add(ruleEntry.p1);
                        // A rule already stored under this exact object, process and code is
                        // skipped. A group with some new rules still gets a new parent row rather
                        // than joining the stored one.
                        if (exists.containsKey(objectId) && exists.get(objectId).containsKey(processId)
                                && exists.get(objectId).get(processId).containsKey(execType)
                                && exists.get(objectId).get(processId).get(execType).contains(ruleEntry.p1)) {
                            continue;
                        }
                        params2.add(entryEntity.toArray());
                        canAdd = true;
                    }
                    if (canAdd) {
                        params1.add(cur.toArray());
                    }
                }
            }
        }
    }

    /**
     * Creates the nested process and code entries on demand, then appends (rule id, execsort) for
     * the row. The audit values come from the first row that creates the code for this object and
     * process; later rows do not replace them.
     */
    private static void addRuleMap(String number, Map<Long, Map<String, List<Pair<Long, Integer>>>> allocMap, Map.Entry<Long, Integer> proSort, Map<Long, Map<String, List<Object>>> infoMap, Row row) {
        Map<String, List<Pair<Long, Integer>>> execAllocs = allocMap.computeIfAbsent(proSort.getKey(), m -> new HashMap<>(16));
        Map<String, List<Object>> execInfos = infoMap.computeIfAbsent(proSort.getKey(), m -> new HashMap<>(16));
        List<Pair<Long, Integer>> ruleEntries = execAllocs.computeIfAbsent(number, m -> new ArrayList<>(10));
        if (!execInfos.containsKey(number)) {
            List<Object> list1 = new ArrayList<>(10);
            list1.add(row.getLong( "creator"));
            list1.add(row.getLong("modifier"));
            list1.add(row.getDate("createdate"));
            list1.add(row.getDate("modifydate"));
            execInfos.put(number, list1);
        }
        ruleEntries.add(Pair.onePair(row.getLong("bizrule.id"), proSort.getValue()));
    }



}
