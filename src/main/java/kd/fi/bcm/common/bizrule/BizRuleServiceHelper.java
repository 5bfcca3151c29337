/*
 * Builds query filters on the two rule allocation entities and returns their rows through
 * QueryServiceHelper. The mounted-rule lookups share one filter built by mounted (model, object
 * type from objectTypeOf, object id, execution method, rule not deleted) and differ only in
 * process: one pins a single process, the other reads every process and groups the rows. The
 * process-distributed lookup resolves the model number through MemberReader and lets the caller
 * add conditions before the query runs.
 */
package kd.fi.bcm.common.bizrule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.rule.BizRuleExecMethodEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Finds the business rules to run: those mounted on an object (bcm_bizruleallocation: the object,
 * a process and an execution method, with the rules in order), and the rules distributed to
 * processes (bcm_bizrulealloprocess, in execution order).
 */
public class BizRuleServiceHelper {

    private static final String ALLOCATION = "bcm_bizruleallocation";
    /**
     * The allocation id and process plus each rule entry's seq and the rule's id, number and
     * content, so callers get the rule without a second query.
     */
    private static final String ALLOCATION_FIELDS = "id,process,entryentity.seq,entryentity.bizrule.id,entryentity.bizrule.number,"
            + "entryentity.bizrule.content";
    private static final String PROCESS_ALLOCATION = "bcm_bizrulealloprocess";

    private BizRuleServiceHelper() {
    }

    /** The kind of object that rules of the execute type are mounted on (its entity). */
    static String objectTypeOf(BizRuleExecuteTypeEnum executeType) {
        // ALL and RPT_ONLY share the report template entity, EQUITY_ONLY and INVEST_ONLY the
        // investment paper template; any other type is queried with its own code as the object
        // type.
        switch (executeType) {
            case ALL:
            case RPT_ONLY:
                return "bcm_templateentity";
            case EQUITY_ONLY:
            case INVEST_ONLY:
                return "bcm_papertemplate_inv";
            case INTR_ONLY:
                return "bcm_papertemplate_intr";
            case CHECKTMPL_ONLY:
                return "bcm_checktmpl";
            default:
                return executeType.getCode();
        }
    }

    /**
     * Leaves process out so getAmountedProcessBizRules can read every process; the deletestatus
     * condition drops rows whose rule is deleted.
     */
    private static QFBuilder mounted(long modelId, Long objectId, BizRuleExecuteTypeEnum objectType, BizRuleExecMethodEnum execMethod) {
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("objecttype", "=", objectTypeOf(objectType));
        qf.add("objectid", "=", objectId);
        qf.add("exectype", "=", execMethod.getCode());
        qf.add("entryentity.bizrule.deletestatus", "=", false);
        return qf;
    }

    /** The rules mounted on the object for the process and execution method, in order. */
    public static List<DynamicObject> getAmountedBizRules(long modelId, Long objectId, BizRuleExecuteTypeEnum objectType,
                                                         BizRuleExecMethodEnum execMethod, Long processId) {
        QFBuilder qf = mounted(modelId, objectId, objectType, execMethod);
        // A null or negative process id is queried as process 0: processId -1 gives process = 0,
        // returning the rows stored with process 0.
        qf.add("process", "=", processId == null || processId < 0 ? 0L : processId);
        // Rows come back sorted by the entry seq and are copied into an ArrayList the caller may
        // change.
        return new ArrayList<>(QueryServiceHelper.query(ALLOCATION, ALLOCATION_FIELDS, qf.toArray(), "entryentity.seq"));
    }

    /** The rules mounted on the object for the execution method, in order, by process id. */
    public static Map<Long, List<DynamicObject>> getAmountedProcessBizRules(long modelId, Long objectId, BizRuleExecuteTypeEnum objectType,
                                                                          BizRuleExecMethodEnum execMethod) {
        Map<Long, List<DynamicObject>> result = new LinkedHashMap<>();
        // Sorted by process, then seq, so the LinkedHashMap keeps process ids ascending and each
        // list in seq order.
        for (DynamicObject row : QueryServiceHelper.query(ALLOCATION, ALLOCATION_FIELDS,
                mounted(modelId, objectId, objectType, execMethod).toArray(), "process,entryentity.seq")) {
            // Groups the rows by process id; a query with no rows yields an empty map, never null.
            result.computeIfAbsent(row.getLong("process"), k -> new ArrayList<>()).add(row);
        }
        return result;
    }

    /**
     * The rules distributed to processes of the model, in execution order: those the filter
     * keeps and, when numbers are given, distributed to a process with one of the numbers.
     */
    public static Collection<DynamicObject> getDefaultBizRules(String modelNum, Consumer<QFBuilder> filter, String[] processNumbers) {
        // An unknown model number gives id 0L, so the filter then matches model 0.
        QFBuilder qf = new QFBuilder("model", "=", MemberReader.findModelIdByNum(modelNum));
        qf.add("bizrule.deletestatus", "=", false);
        if (filter != null) {
            // Runs after the model and deletestatus conditions are added, so the caller extends
            // the same builder before it is turned into filters.
            filter.accept(qf);
        }
        if (processNumbers != null) {
            // Null entries are dropped before the in-condition; a null array adds no process
            // condition at all.
            List<String> numbers = Arrays.stream(processNumbers).filter(Objects::nonNull).collect(Collectors.toList());
            qf.add("member.number", "in", numbers);
        }
        return QueryServiceHelper.query(PROCESS_ALLOCATION, "id,member,member.number,execsort,bizrule.id,bizrule.number,bizrule.content",
                qf.toArray(), "execsort");
    }
}
