/*
 * Builds a MultiDimLockScope that describes the locks applying to one model, scene, year and
 * period for a given set of organizations and currencies, and answers simpler yes/no questions
 * about lock rows. The ID-based and number-based entry points turn their inputs into member
 * numbers and pass them to queryMultiDimLockScope. That method hashes its inputs into a key and
 * caches the result per thread. It queries bcm_lockscope rows, splits them into archiving rows and
 * other rows, loads the locked organizations for the other rows and passes everything to
 * parseLockScope. checkIsExistMultiDimLockScope makes the same split directly against the
 * database, with no cache.
 */
package kd.fi.bcm.business.dimension.datalock;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.LockScopeTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class MultiDimLockService {

    private MultiDimLockService() {
    }

    // bcm_lockscope 实体编号
    private static final String DATALOCK_ENTITY_KEY = "bcm_lockscope";

    /**
     * Holder idiom: INSTANCE is created when InstanceHolder is first loaded, which happens on the
     * first getInstance call, so lazy creation needs no explicit locking.
     */
    private static class InstanceHolder {
        private static final MultiDimLockService INSTANCE = new MultiDimLockService();
    }

    public static MultiDimLockService getInstance() {
        return MultiDimLockService.InstanceHolder.INSTANCE;
    }

    public MultiDimLockScope queryMultiDimLockScopeById(Long modelId, Long orgId, Long sceneId, Long yearId,
                                                        Long periodId, Long currencyId) {
        // Each ID is resolved to its member number, and the currency lookup is keyed by the model
        // number rather than the model ID. The single org and currency are wrapped as one-element
        // sets, so a number-based call with equal values produces the same cache key.
        String orgNumber = MemberReader.findEntityMemberById(modelId, orgId).getNumber();
        String sceneNumber = MemberReader.findScenaMemberById(modelId, sceneId).getNumber();
        String yearNumber = MemberReader.findFyMemberById(modelId, yearId).getNumber();
        String periodNumber = MemberReader.findPeriodMemberById(modelId, periodId).getNumber();
        String currencyNumber = MemberReader.findCurrencyMemberById(MemberReader.findModelNumberById(modelId), currencyId).getNumber();
        return queryMultiDimLockScope(modelId, Collections.singleton(orgNumber), sceneNumber, yearNumber, periodNumber,
                Collections.singleton(currencyNumber));
    }

    public MultiDimLockScope queryMultiDimLockScopeByNumber(Long modelId, String orgNumber, String sceneNumber, String yearNumber,
                                                            String periodNumber, String currencyNumber) {
        return queryMultiDimLockScope(modelId, Collections.singleton(orgNumber), sceneNumber, yearNumber,
                periodNumber, Collections.singleton(currencyNumber));
    }

    /**
     * @Desc 查询多维锁范围明细
     */
    public MultiDimLockScope queryMultiDimLockScope(Long modelId, Set<String> orgNumbers, String sceneNumber,
                                                    String yearNumber, String periodNumber, Set<String> currencyNumbers) {
        // generateCacheKey sorts the sets, so org or currency sets that hold the same values in a
        // different iteration order share one cached scope.
        String cacheKey = generateCacheKey(modelId, sceneNumber, yearNumber, periodNumber, orgNumbers,
                currencyNumbers);

        // Each early return inside the loader marks the scope as unlocked. Only the path that
        // reaches parseLockScope sets dataLock to true.
        return (MultiDimLockScope) ThreadCache.get(cacheKey, () -> {
            MultiDimLockScope lockScope = new MultiDimLockScope();
            // 获取维度字段名
            Map<String, String> lockDim = DataLockHelper.getLockDimNumber2FiledMappings(modelId);
            // A model with no lock-dimension mapping is treated as unlocked, and no lock rows are
            // queried.
            if (lockDim == null || lockDim.isEmpty()) {
                lockScope.setDataLock(false);
                return lockScope;
            }

            // 获取多维锁范围明细数据
            QFBuilder qf = new QFBuilder();
            qf.add("model", "=", modelId);
            qf.add("scene", "=", sceneNumber);
            qf.add("year", "=", yearNumber);
            qf.add("period", "=", periodNumber);
            // When currencies are given, rows for those currencies match, and so do rows whose
            // currency is a single space. An empty set adds no currency condition.
            if (!CollectionUtils.isEmpty(currencyNumbers)) {	// 币种
                qf.add(new QFilter("currency", "in", currencyNumbers).or("currency", "=", " "));
            }
            // Rows are ordered by scheme and then dseq, and both lists passed to parseLockScope
            // keep that order.
            DynamicObjectCollection doc = QueryServiceHelper.query(DATALOCK_ENTITY_KEY,
                    "id,scene,year,period,currency,combinekey,stage.id,stage.name,scheme.id,scheme.name,"
                            + "type,account,audittrail,changetype,multigaap,datasort,"
                            + "dim1,dim2,dim3,dim4,dim5,dim6,dseq",
                    qf.toArray(), "scheme,dseq");

            if (CollectionUtils.isEmpty(doc)) {
                lockScope.setDataLock(false);
                return lockScope;
            }

            // 筛出归档信息
            Set<String> archedRecords = new HashSet<>(16);
            List<DynamicObject> archDynList = new ArrayList<>(16);
            // Archiving rows are kept whole and are also reduced to a scene_year_period key with
            // no currency part. For example, scene S, year Y and period P give S_Y_P.
            doc.stream().filter(
                    e -> LockScopeTypeEnum.ARCHIVING.getValue().equals(e.getString("type")))
                    .forEach(e -> {
                        archedRecords.add(getCombineKey(e.getString("scene"), e.getString("year"),
                                e.getString("period"), null));
                        archDynList.add(e);
                    });

            // 筛出其余数据
            Set<Long> antiArchScopeIds = new HashSet<>(16);
            List<DynamicObject> antiArchDynList = new ArrayList<>(16);
            // Rows whose key matches an archiving key are left out, and that includes the
            // archiving rows themselves. The query already fixed scene, year and period, so all
            // rows share one key. A single archiving row therefore leaves this list and
            // antiArchScopeIds empty.
            doc.stream()
                    .filter(e -> !archedRecords.contains(
                            getCombineKey(e.getString("scene"), e.getString("year"), e.getString("period"), null)))
                    .forEach(e -> {
                        antiArchScopeIds.add(e.getLong("id"));
                        antiArchDynList.add(e);
                    });

            // 锁定组织信息
            Map<Long, Set<String>> lockOrgNumbersMap = LockScopeServiceHelper.getLockOrgNums(antiArchScopeIds);

            // 计算整体信息
            String combineKey = getCombineKey(sceneNumber, yearNumber, periodNumber, null);
            // An org or currency is passed on only when exactly one was requested. Two or more, or
            // an empty currency set, give null.
            String onlyOneOrgNumber = orgNumbers.size() == 1 ? new ArrayList<>(orgNumbers).get(0) : null;
            String onlyOneCurrencyNumber = currencyNumbers.size() == 1 ? new ArrayList<>(currencyNumbers).get(0) : null;

            // 解析数据
            lockScope.parseLockScope(combineKey, onlyOneOrgNumber, onlyOneCurrencyNumber,
                    archDynList, antiArchDynList, lockOrgNumbersMap, lockDim);
            lockScope.setDataLock(true);
            return lockScope;
        });
    }

    /**
     * @Desc 判断多维锁范围明细是否存在数据
     */
    public boolean checkIsExistMultiDimLockScope(Long modelId, Long orgId, Long sceneId, Long yearId, Long periodId, Long currencyId) {
        // 直接查询数据库，不读缓存
        String orgNumber = MemberReader.findEntityMemberById(modelId, orgId).getNumber();
        String sceneNumber = MemberReader.findScenaMemberById(modelId, sceneId).getNumber();
        String yearNumber = MemberReader.findFyMemberById(modelId, yearId).getNumber();
        String periodNumber = MemberReader.findPeriodMemberById(modelId, periodId).getNumber();
        String currencyNumber = MemberReader.findCurrencyMemberById(MemberReader.findModelNumberById(modelId), currencyId).getNumber();

        // 获取多维锁范围明细数据
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelId);
        qf.add("scene", "=", sceneNumber);
        qf.add("year", "=", yearNumber);
        qf.add("period", "=", periodNumber);
        // Only one currency is requested here, so rows match that currency or the single-space
        // value.
        qf.add(new QFilter("currency", "=", currencyNumber).or("currency", "=", " "));
        DynamicObjectCollection doc = QueryServiceHelper.query(DATALOCK_ENTITY_KEY,
                "id,scene,year,period,currency,type", qf.toArray(), "scheme,dseq");

        if (CollectionUtils.isEmpty(doc)) {
            return false;
        }

        // 筛出归档信息
        Set<String> archedRecords = new HashSet<>(16);
        doc.stream().filter(e -> LockScopeTypeEnum.ARCHIVING.getValue().equals(e.getString("type")))
                .forEach(e -> archedRecords.add(getCombineKey(e.getString("scene"), e.getString("year"),
                        e.getString("period"), null)));
        // Any archiving row for this scene, year and period counts as existing lock data, and
        // organizations are not checked.
        if (!archedRecords.isEmpty()) {
            return true;
        }

        // 筛出其余数据
        Set<Long> antiArchScopeIds = new HashSet<>(16);
        // archedRecords is empty whenever this line is reached, so the id of every queried row is
        // collected.
        doc.stream().filter(e -> !archedRecords.contains(
                getCombineKey(e.getString("scene"), e.getString("year"), e.getString("period"), null)))
                .forEach(e -> antiArchScopeIds.add(e.getLong("id")));

        // 过滤组织编码
        Set<String> orgNumbers = new HashSet<>(16);
        orgNumbers.add(orgNumber);

        QFBuilder qb = new QFBuilder();
        qb.add(new QFilter("lockscope.id", "in", antiArchScopeIds));
        // The org filter includes both halves of a combined org number. The method returns true
        // when at least one bcm_lockscopeorg row links a collected scope to one of these orgs.
        Set<String> filterOrgNumbers = getFilterOrgNumbersSet(orgNumbers);
        qb.add(new QFilter("org", "in", filterOrgNumbers));
        DynamicObjectCollection orgDoc = QueryServiceHelper.query("bcm_lockscopeorg",
                "id,lockscope.id,org", qb.toArray());
        return !CollectionUtils.isEmpty(orgDoc);
    }

    /**
     * @param modelId
     * @param sceneId
     * @return 是否已经给该方案分配数据锁定方案
     */
    public boolean checkIsExistLockPlan(Long modelId, Long sceneId) {
        // Checks only the model and scenario in bcm_datalockplanentity; year and period play no
        // part.
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("scenario", "=", sceneId);
        return QueryServiceHelper.exists("bcm_datalockplanentity", qfBuilder.toArray());
    }

    public static Set<String> getFilterOrgNumbersSet(Set<String> orgNumbers) {
        Set<String> filterOrgNumbers = new HashSet<>(16);
        // A number containing an underscore is split and only its first two parts are kept. For
        // example, {"A_B", "C"} gives {A, B, C}.
        for (String orgNum : orgNumbers) {
            if (orgNum.contains("_")) {
                String[] orgArray = orgNum.split("_");
                filterOrgNumbers.add(orgArray[0]);
                filterOrgNumbers.add(orgArray[1]);
            } else {
                filterOrgNumbers.add(orgNum);
            }
        }
        return filterOrgNumbers;
    }

    public String getCombineKey(String sceneNum, String yearNum, String periodNum, String currencyNum) {
        // The currency part is appended only when it is non-null. (S, Y, P, null) gives S_Y_P, and
        // (S, Y, P, C1) gives S_Y_P_C1.
        String combineKey = sceneNum + "_" + yearNum + "_" + periodNum;
        if (currencyNum != null) {
            combineKey += "_" + currencyNum;
        }
        return combineKey;
    }

    /**
     * @Desc 多维锁缓存 key
     */
    public String generateCacheKey(Long modelId, String sceneNumber, String yearNumber, String periodNumber,
                                   Set<String> orgNumbers, Set<String> currencyNumbers) {

        // Each set is sorted and joined with commas. For example, model 7, scene S, year Y, period
        // P, orgs {B, A} and currency {C1} give 7|S|Y|P|A,B|C1. Hashing keeps the key length fixed
        // however many orgs are passed.
        String data = String.join("|", String.valueOf(modelId), sceneNumber, yearNumber,
                periodNumber, orgNumbers.stream()
                        .sorted()
                        .map(String::valueOf)
                        .collect(Collectors.joining(",")),

                currencyNumbers.stream()
                        .sorted()
                        .map(String::valueOf)
                        .collect(Collectors.joining(",")));

        return "QUERY_MULTI_DIM_LOCK_SCOPE_" + sha256(data);
    }

    public String sha256(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The 32-byte digest becomes a 44-character Base64 string. Every Java platform must
            // support SHA-256, so the checked exception is rethrown unchecked.
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            // 转为Base64字符串
            return Base64.getEncoder().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
