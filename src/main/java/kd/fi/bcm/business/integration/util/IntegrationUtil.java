/*
 * Helpers for the integration center that turn mapping relations into query filters, log debug SQL
 * and run pluggable validators. Relations of type Equal, In, Between and Like become QFBuilder
 * conditions in three ways: batched for one dimension to look up source org unit ids in
 * ds_orgunit, grouped by relation into a caller's map, or added one at a time to a builder. On
 * each call, validator classes are read from enabled bcm_lockaccess rows and created by
 * reflection, and their failing results are merged into one outcome. A fixed table also maps
 * dimension numbers to member tree entity names.
 */
package kd.fi.bcm.business.integration.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.event.DataIntegrationValidator;
import kd.fi.bcm.business.integration.model.IIntegrationContext;
import kd.fi.bcm.business.integration.model.RelationModel;
import kd.fi.bcm.business.reportlist.ExtendAccessEnum;
import kd.fi.bcm.common.enums.integration.RelationEnum;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @Description 集成中心工具类
 */
public class IntegrationUtil {

    private static final Log log = LogFactory.getLog(IntegrationUtil.class);

    /**
     * 获取转换后的维度值
     *
     * @param context 集成中心上下文
     * @param dim 维度编码
     * @param relations 转换关系列表
     * @return List<String>
     */
    public static List<String> batchQuerySrc(IIntegrationContext context, String dim, List<RelationModel> relations) {
        QFBuilder qfBuilder = new QFBuilder();
        // Every lookup is limited to the source system id taken from the context.
        qfBuilder.add("ssid", "=", context.getSrcsys().p1);
        Set<String> equalSet = new HashSet<>();
        Set<String> inSet = new HashSet<>();
        Set<String> betweenSet = new HashSet<>();
        Set<String> likeSet = new HashSet<>();
        for (RelationModel m : relations) {
            // Relations for other dimensions are skipped. Relation types outside the four cases
            // below fall out of the switch and add nothing.
            if (!dim.equals(m.getDim())) {
                continue;
            }
            List<String> srcMembers = m.getSrcMembers();
            switch (m.getRelation()) {
                case Equal:
                    equalSet.addAll(srcMembers);
                    continue;
                case In:
                    inSet.addAll(srcMembers);
                    continue;
                case Between:
                    // Between needs at least two source members; only the first two are used,
                    // joined as first:second and split apart again below.
                    betweenSet.add(srcMembers.get(0) + ':' + srcMembers.get(1));
                    continue;
                case Like:
                    likeSet.addAll(srcMembers);
                    continue;
            }
        }
        int filters = 0;
        // Equal and In members end up in one in-list, so Equal [A] plus In [B, C] gives number in
        // {A, B, C}.
        inSet.addAll(equalSet);
        if (inSet.size() > 0) {
            qfBuilder.and("number", "in", inSet);
            filters++;
        }

        String small = null, big = null, tmp = null;
        for (String s : betweenSet) {
            String[] arr = s.split(String.valueOf(':'));
            small = arr[0];
            big = arr[1];
            // Bounds are ordered by string comparison, so the pair B200, A100 becomes the range
            // A100 to B200.
            if (small.compareTo(big) > 0) {
                tmp = small;
                small = big;
                big = tmp;
            }
            // Each range and each prefix is appended with or, and each one counts as one
            // condition.
            qfBuilder.or(new QFilter("number", ">=", small).and("number", "<=", big));
            filters++;
        }
        for (String s : likeSet) {
            // Like means a prefix match: source member 10 matches every number starting with 10.
            qfBuilder.or("number", "like", s + "%");
            filters++;
        }

        List<String> result = new ArrayList<>();
        // With no condition for this dimension the query is skipped; otherwise it would run with
        // only the source system filter and return every org unit of that system.
        if (filters == 0) {
            return result;
        }
        QueryServiceHelper.query("ds_orgunit", "soid, number", qfBuilder.toArray(), null).forEach(e -> {
            String value = e.getString("soid");
            // Keeps the first occurrence of each soid in query order and drops repeats.
            if (!result.contains(value)) {
                result.add(value);
            }
        });
        return result;
    }

    /**
     * Adds the source members of one relation to the set stored under the relation's number,
     * creating that set on first use; a null relation is ignored.
     */
    public static void combineFilter(RelationModel m, Map<String, Set<String>> combineMap) {
        if (m == null) {
            return;
        }
        if (combineMap == null) {
            combineMap = new HashMap<>();
        }
        Set<String> value = combineMap.computeIfAbsent(m.getRelation().getNumber(), k -> new HashSet<>());
        List<String> srcMembers = m.getSrcMembers();
        switch (m.getRelation()) {
            case Equal:
                value.addAll(srcMembers);
                break;
            case In:
                value.addAll(srcMembers);
                break;
            case Between:
                // Between pairs are stored as first:second in the given order, without the swap
                // done when building queries.
                value.add(srcMembers.get(0) + ':' + srcMembers.get(1));
                break;
            case Like:
                value.addAll(srcMembers);
                break;
        }
    }

    public static String getDimMembEntityNumByDimNum(String dimNum) {
        // Switching on a null dimension number throws NullPointerException. Every number not
        // listed, including user-defined dimensions, maps to the user-defined member tree.
        switch (dimNum) {
            case "Entity":
                return "bcm_entitymembertree";
            case "Account":
                return "bcm_accountmembertree";
            case "Year":
                return "bcm_fymembertree";
            case "Period":
                return "bcm_periodmembertree";
            case "Scenario":
                return "bcm_scenemembertree";
            case "Process":
                return "bcm_processmembertree";
            case "Currency":
                return "bcm_currencymembertree";
            case "AuditTrail":
                return "bcm_audittrialmembertree";
            case "ChangeType":
                return "bcm_changetypemembertree";
            case "InternalCompany":
                return "bcm_icmembertree";
            case "MultiGAAP":
                return "bcm_rulemembertree";
            case "DataType":
                return "eb_datetypemembertree";
            case "DataSort":
                return "bcm_datasortmembertree";
            case "MyCompany":
                return "bcm_mycompanymembertree";
            default:
                return "bcm_userdefinedmembertree";
        }
    }

    private static QFBuilder addQFilter(QFBuilder builder, String property, RelationEnum relation, String srcdim, Object value) {
        if (builder == null) {
            builder = new QFBuilder();
        }
        if (srcdim != null) {
            ((List<String>) value).forEach(e ->
                    e = srcdim + ":" + e
            );
        }
        // Equal and Like use one item from the value, the first when it is a list. In requires a
        // list. Relation types outside these four add no condition.
        if (relation == RelationEnum.Equal) {
            builder.add(property, "=", getItem(value));
        } else if (relation == RelationEnum.In) {
            builder.add(property, "in", new HashSet<>((List) value));
        } else if (relation == RelationEnum.Between) {
            List<String> two = (List<String>) value;
            String small = two.get(0);
            String big = two.get(1);
            // Swaps the bounds by string order so the two conditions below form an inclusive range
            // from the smaller to the larger value.
            if (small.compareTo(big) > 0) {
                String temp = small;
                small = big;
                big = temp;
            }
            builder.add(property, "<=", big);
            builder.add(property, ">=", small);
        } else if (relation == RelationEnum.Like) {
            // Like adds a trailing % so the condition matches values starting with the item.
            builder.add(property, "like", getItem(value) + '%');
        }
        return builder;
    }

    private static String getItem(Object value) {
        // A string is returned as is, a list gives its first element and fails when empty, and
        // null gives an empty string.
        if (value instanceof String) {
            return value.toString();
        }
        if (value instanceof List) {
            return ((List<String>) value).get(0);
        }
        return value == null ? "" : value.toString();
    }

    /**
     * Passes no source dimension. Returns the given builder, or a new one when it is null, with
     * the condition added.
     */
    public static QFBuilder addQFilter(QFBuilder builder, String property, RelationEnum relation, Object value) {
        return addQFilter(builder, property, relation, null, value);
    }

    public static void debugSql(WatchLogger log, String table, QFBuilder builder, List<String> selectors) {
        // Does nothing outside debug mode, so the metadata lookups below cost nothing in normal
        // runs.
        if (!DebugServiceHelper.isDebugModel()) {
            return;
        }
        log.resetWatch();
        try {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(table);
            DataEntityPropertyCollection dataEntityPropertyCollection = dynamicObject.getDataEntityType().getProperties();
            List<String> wheres = new ArrayList<>(builder.size());
            // For each filter, finds the entity field whose name matches the filter property
            // ignoring case and rewrites the filter text with that field's alias. Filters on
            // properties the entity lacks are left out of the logged WHERE clause.
            for (QFilter filter : builder.toArray()) {
                for (IDataEntityProperty prop : dataEntityPropertyCollection) {
                    String name = prop.getName();
                    String alias = prop.getAlias();
                    if (filter.getProperty().equalsIgnoreCase(name)) {
                        wheres.add(filter.toString().replace(name, alias));
                        break;
                    }
                }
            }

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ").append(String.join(", ", selectors)).append('\n');
            sql.append("  FROM ").append(table).append('\n');
            sql.append(" WHERE ").append(String.join(" AND ", wheres)).append('\n');
            // Logged at error level under a marker header; the text is only logged and never
            // executed.
            log.error(sql.insert(0, "--Integration debugSql--\n").toString());
        } catch (Throwable t) {
            log.error("--Integration debugSql--\n" + ThrowableHelper.toString(t));
        }
    }


    public static List<Class<? extends DataIntegrationValidator>> getDIIntegrationValidators() {
        List<Class<? extends DataIntegrationValidator>> validators = new ArrayList<>(16);
        QFilter enableFilter = new QFilter("isenable", "=", "1");
        QFilter typeFilter = new QFilter("type", "=", ExtendAccessEnum.DataIntegrationValidator.getType());
        // Selects enabled extension rows of the data integration validator type; the query runs on
        // every call.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_lockaccess", "classname", new QFilter[]{enableFilter, typeFilter});
        for (DynamicObject dy : doc) {
            try {
                Class clazz = Class.forName(dy.getString("classname"));
                // Classes that load but do not implement DataIntegrationValidator are skipped
                // without a log entry. Load failures are logged and the remaining rows are still
                // processed.
                if (DataIntegrationValidator.class.isAssignableFrom(clazz)) {
                    validators.add(clazz);
                }
            } catch (Exception e) {
                log.error(ThrowableHelper.generatekernelMessageInfo(e, 20));
            }
        }
        return validators;
    }
    public static DataIntegrationValidator.ValidateResult executeDIIntegrationValidation(DataIntegrationValidator.ValidateContext context) {
        List<Class<? extends DataIntegrationValidator>> validators = getDIIntegrationValidators();

        // With no registered validators the data passes.
        if (validators.isEmpty()) {
            return DataIntegrationValidator.ValidateResult.pass();
        }
        Set<Long> allInvalidOrgIds = new HashSet<>(16);
        Set<Long> allInvalidSchemeIds = new HashSet<>(16);
        Set<String> allMessages = new HashSet<>(16);
        boolean allPassed = true;
        for (Class<? extends DataIntegrationValidator> validatorClass : validators) {
            try {
                // Creates a new instance through the public no-argument constructor on every
                // validation run.
                DataIntegrationValidator validator = validatorClass.getConstructor().newInstance();
                DataIntegrationValidator.ValidateResult result = validator.validate(context);
                // Failing results are merged as sets: validators rejecting orgs {1, 2} and {2, 3}
                // give a failure with orgs {1, 2, 3} and the union of their messages.
                if (!result.isPassed()) {
                    allPassed = false;
                    allInvalidOrgIds.addAll(result.getInvalidOrgIds());
                    allInvalidSchemeIds.addAll(result.getInvalidSchemeIds());
                    allMessages.addAll(result.getMessages());
                }
            } catch (Exception e) {
                log.error(ThrowableHelper.generatekernelMessageInfo(e, 30));
            }
        }
        // Passes only if every validator that completed reported a pass.
        return allPassed ? DataIntegrationValidator.ValidateResult.pass()
                : DataIntegrationValidator.ValidateResult.fail(allInvalidOrgIds, allInvalidSchemeIds, allMessages);
    }
}
