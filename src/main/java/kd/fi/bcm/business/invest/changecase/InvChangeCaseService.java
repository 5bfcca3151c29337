/*
 * Runs the enable-time conflict check for investment change archive schemes.
 * querySameTypeAbleCases loads the cases being checked, together with enabled cases of the same
 * change types and charge-against values that apply to their scenarios, and fills the per-case
 * scenario cache as it goes. enableCheck groups the loaded enabled cases and the disabled input
 * cases by change type and charge-against. It hands each group, with the shared cache, to an
 * InvChangeCaseEntryService and merges the messages. getChangeTypesByRel separately maps change
 * types to their related types and caches the result per thread.
 */
package kd.fi.bcm.business.invest.changecase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * @Description 投资变动归档方案 service
 */
public class InvChangeCaseService {

    public static final String ENTITY_NAME = "bcm_invchangecaseentity";
    private long modelId;
    /**
     * Scenario pairs per case id, filled with computeIfAbsent and passed to every entry service
     * this instance creates, so entries last as long as the instance.
     */
    private Map<Long, Set<Pair<Long, String>>> caseScenarioCache = new HashMap<>(16);


    public static final String MODEL = "model";
    public static final String SCENARIO = "scenario";
    public static final String CHANGE_TYPE = "changetype";
    public static final String STATUS = "status";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String CHARGE_AGAINST = "chargeagainst";

    public static final String DIM_SCOPE = "dimscope";
    public static final String DIMENSION = "dimension";
    public static final String MEMBER_ID = "memberid";
    public static final String SCOPE = "scope";
    public static final String SCENARIOS = "scenarios";

    public InvChangeCaseService(long modelId) {
        this.modelId = modelId;
    }

    public StringJoiner enableCheck(Collection<DynamicObject> cases) {
        // 0. 获取所有可用数据
        DynamicObject[] allCase = querySameTypeAbleCases(cases);
        Map<Long, DynamicObject> dimId2Dy = new HashMap<>();
        // The consumer receives the dimension ids gathered from every scope row and fills dimId2Dy
        // with the matching bcm_dimension objects loaded from cache.
        Map<Long, Map<Long, List<DimScope>>> case2Scope = getCase2Scope(allCase, dimIds -> BusinessDataServiceHelper.loadFromCache(dimIds.toArray(), "bcm_dimension")
                .forEach((k, v) -> {
                    dimId2Dy.put((Long) k, v);
                }));
        // Groups case ids by the key from buildKey, so only cases with the same change type and
        // charge-against value are ever compared.
        Collector<DynamicObject, ?, Map<String, Set<Long>>> groupingBy = Collectors.groupingBy(this::buildKey,
                Collectors.mapping(dy -> dy.getLong("id"), Collectors.toSet()));
        // <changeType@chargeAgainst, Set<ID>>
        Map<String, Set<Long>> allAbleCase = Arrays.stream(allCase).filter(dy -> dy.getBoolean(InvChangeCaseService.STATUS)).collect(groupingBy);
        Map<String, Set<Long>> checkDisableCase = cases.stream().filter(dy -> !dy.getBoolean(InvChangeCaseService.STATUS)).collect(groupingBy);

        // 2. 准备进行数据检查
        StringJoiner msg = new StringJoiner("\r\n");
        checkDisableCase.forEach((key, checkCaseIds) -> {
            Set<Long> ableCaseIds = allAbleCase.getOrDefault(key, Collections.emptySet());
            // Ids already enabled in the loaded data are dropped from the check set so they are
            // not checked as new ones; this changes the locally built grouped set.
            checkCaseIds.removeAll(ableCaseIds);
            // Each group gets its own entry service, but all of them share caseScenarioCache,
            // which querySameTypeAbleCases filled before this loop.
            InvChangeCaseEntryService entryService = new InvChangeCaseEntryService(modelId, caseScenarioCache);
            StringJoiner stringJoiner = entryService.enableCheck(checkCaseIds, ableCaseIds, case2Scope, dimId2Dy);
            msg.merge(stringJoiner);
        });
        return msg;
    }

    /**
     * Builds a map of case id to dimension id to scope entries from each case's dimscope rows,
     * then passes every dimension id seen to after. A case with no rows still gets an empty inner
     * map. Example: case 10 with two rows on dimension 5 gives {10: {5: [s1, s2]}} and passes [5,
     * 5], since ids are not de-duplicated.
     */
    private Map<Long, Map<Long, List<DimScope>>> getCase2Scope(DynamicObject[] allCase, Consumer<Collection<Long>> after) {
        // 1. 先拿所有的维度维度成员范围
        Map<Long, Map<Long, List<DimScope>>> case2Scope = new HashMap<>();
        List<Long> dimIds = new ArrayList<>();
        for (DynamicObject dynamicObject : allCase) {
            long id = dynamicObject.getLong("id");
            Map<Long, List<DimScope>> dim2members = case2Scope.computeIfAbsent(id, key -> new HashMap<>());
            DynamicObjectCollection scopes = dynamicObject.getDynamicObjectCollection(DIM_SCOPE);
            for (DynamicObject scope : scopes) {
                long dimension = scope.getLong("dimension.id");
                dimIds.add(dimension);
                List<DimScope> memberList = dim2members.computeIfAbsent(dimension, key -> new ArrayList<>());
                long memberId = scope.getLong(MEMBER_ID);
                int scopeValue = scope.getInt(SCOPE);
                DimScope dimScope = new DimScope();
                dimScope.setScope(scopeValue);
                dimScope.setMemId(memberId);
                memberList.add(dimScope);
            }
        }
        after.accept(dimIds);
        return case2Scope;
    }

    /**
     * 查询所有可用的集合
     */
    private DynamicObject[] querySameTypeAbleCases(Collection<DynamicObject> cases) {
        // 1. 初始化拿到相应的变动类型、冲抵和情景集合
        Set<String> changeTypes = new HashSet<>(cases.size());
        Set<Long> caseIds = new HashSet<>(cases.size());
        // Holds at most two values, because it collects booleans.
        Set<Boolean> chargeAgainst = new HashSet<>(1);
        DynamicObjectCollection scenarios = new DynamicObjectCollection();
        cases.forEach(dynamicObject -> {
            Long caseId = dynamicObject.getLong("id");
            caseIds.add(caseId);
            changeTypes.add(dynamicObject.getString(CHANGE_TYPE));
            chargeAgainst.add(dynamicObject.getBoolean(CHARGE_AGAINST));
            scenarios.addAll(dynamicObject.getDynamicObjectCollection(SCENARIOS));
        });

        // 2. 根据情景获取当前启用的情景，它可用的集合
        Map<String, Set<Pair<Long, String>>> membRangeItemCache = new HashMap<>(16);
        // Resolves the scenario rows of all input cases at once; only the first element of each
        // pair, the scenario id, is kept.
        Set<Pair<Long, String>> scenarioPairs = CheckUtil.analyzingScenariosPair(modelId, scenarios, membRangeItemCache, "");
        Set<Long> scenarioSet = scenarioPairs.stream().map(p -> p.p1).collect(Collectors.toSet());
        Set<Long> ableCaseIds = new HashSet<>(16);
        // The stream is collected only so that map runs, and its side effect fills ableCaseIds
        // with the ids returned for each scenario; without a terminal operation nothing would be
        // added.
        scenarioSet.stream().map(scenario -> ableCaseIds.addAll(CheckUtil.getApplySceneTmpls(modelId, scenario, InvChangeCaseService.ENTITY_NAME)))
                .collect(Collectors.toSet());
        // 3. 取出所有的数据
        QFilter ableCaseFilter = new QFilter(MODEL, "=", modelId)
                .and(CHANGE_TYPE, "in", changeTypes)
                .and(CHARGE_AGAINST, "in", chargeAgainst)
                .and(STATUS, "=", true);
        ableCaseFilter.and("id", "in", ableCaseIds);
        // Loads the input cases by id whatever their status, or the enabled cases of the same
        // model, change types and charge-against values matched by ableCaseFilter.
        QFBuilder qfBuilder = new QFBuilder("id", "in", caseIds).or(ableCaseFilter);
        String selectFields = String.join(",", "id", STATUS, CHANGE_TYPE, CHARGE_AGAINST, DIM_SCOPE,
                String.join(".", DIM_SCOPE, DIMENSION), String.join(".", DIM_SCOPE, MEMBER_ID), String.join(".", DIM_SCOPE, SCOPE),
                SCENARIOS, String.join(".", SCENARIOS, "isexcept"),
                String.join(".", SCENARIOS, "scenariomeb"), String.join(".", SCENARIOS, "scenarioscope"));
        DynamicObject[] allCase = BusinessDataServiceHelper.load(ENTITY_NAME, selectFields, qfBuilder.toArray());
        // 4. 获取缓存的所有规则
        Arrays.stream(allCase).forEach(checkCase -> {
            Long caseId = checkCase.getLong("id");
            caseScenarioCache.computeIfAbsent(caseId,
                    key -> CheckUtil.analyzingScenariosPair(modelId, checkCase.getDynamicObjectCollection(SCENARIOS), membRangeItemCache, ""));
        });
        return allCase;
    }

    /**
     * 根据关联关系获取到当前变动类型和相关变动类型的映射关系
     */
    public static Map<String, String> getChangeTypesByRel(Long modelId, Set<String> changeTypes) {

        // The result is cached per thread under a key built from the model id and the change types.
        String key = String.join("_", "getChangeTypesByRel", String.valueOf(modelId),
                changeTypes.stream().sorted().collect(Collectors.joining(",")));
        // The types are sorted before joining, so model 7 with {B, A} and with {A, B} both use the
        // key getChangeTypesByRel_7_A,B and share one result.
        return ThreadCache.get(key, () -> {
            // 当前变动类型号码 与 其关联的变动类型号码 的映射
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                    "bcm_invchangetype",
                    "id," + NUMBER + ",relatedchangetype." + NUMBER,
                    new QFilter[]{
                            new QFilter(MODEL, "=", modelId)
                                    .and("isdefault", "=", "0")
                                    .and("relatedchangetype." + NUMBER, "in", changeTypes)
                    }
            );

            // Maps each non-default change type's number to the number of its related type; if a
            // number appears twice, the first row's value is kept.
            return dynamicObjects.stream().collect(Collectors.toMap(k ->
                    k.getString(NUMBER), v -> v.getString("relatedchangetype." + NUMBER), (v1, v2) -> v1));
        });

    }

    /**
     * Joins change type and charge-against with @, so two cases fall in one group only if both
     * values match as text.
     */
    private String buildKey(DynamicObject caseDy) {
        return caseDy.getString(CHANGE_TYPE) + "@" + caseDy.getString(CHARGE_AGAINST);
    }

}
