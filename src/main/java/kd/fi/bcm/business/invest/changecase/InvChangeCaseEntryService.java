/*
 * Checks investment change archive schemes that are about to be enabled, both against each other
 * and against schemes already enabled in the same group, and collects one conflict message for
 * each failing scheme. Schemes are loaded through InvestServiceHelper and compared through
 * InvChangeDataCaseScheme. Duplicate rows inside a scheme are checked first, then overlap with any
 * other loaded scheme that shares a scenario id. Scenario ids come from the cache the caller
 * passes in.
 */
package kd.fi.bcm.business.invest.changecase;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.common.Pair;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 投资变动归档方案分录 service
 */
public class InvChangeCaseEntryService {

    /**
     * Scenario pairs per case id, shared with the caller; only the first element of each pair, the
     * scenario id, is read here.
     */
    Map<Long, Set<Pair<Long, String>>> caseScenarioCache;

    private final long modelId;


    public static final String INV_CHANGE_CASE = "invchangecase";

    public static final String SORT = "sort";
    public static final String COMPUTE_TYPE = "computetype";
    public static final String IS_SINGLE_MAP_ENTRY = "issinglemapentry";
    public static final String IS_SRC = "issrc";

    public static final String SELECT_PROPERTIES = String.join(",", INV_CHANGE_CASE, COMPUTE_TYPE, SORT, IS_SINGLE_MAP_ENTRY,
            String.join(".", IS_SINGLE_MAP_ENTRY, "membid"), String.join(".", IS_SINGLE_MAP_ENTRY, "dimid"),
            String.join(".", IS_SINGLE_MAP_ENTRY, "dimnumber"), String.join(".", IS_SINGLE_MAP_ENTRY, "memnumber"),
            String.join(".", IS_SINGLE_MAP_ENTRY, IS_SRC));

    public InvChangeCaseEntryService(long modelId, Map<Long, Set<Pair<Long, String>>> caseScenarioCache) {
        this.caseScenarioCache = caseScenarioCache;
        this.modelId = modelId;
    }

    public StringJoiner enableCheck(Set<Long> checkCaseIds, Set<Long> ableCaseIds, Map<Long, Map<Long, List<DimScope>>>
            case2Scope, Map<Long, DynamicObject> dimId2Dy) {

        Set<Long> allCaseIds = new HashSet<>(checkCaseIds);
        allCaseIds.addAll(ableCaseIds);
        // Both sets are loaded together, so a case being enabled is also compared with other cases
        // being enabled in the same call, not only with those already enabled.
        Map<Long, InvChangeDataCaseScheme> allCaseMap = InvestServiceHelper.queryInvChangeDataCaseSchemes(modelId, allCaseIds);

        // Reduces each case's scenario pairs to plain ids; the lookup has no default, so every id
        // in both sets needs a cache entry.
        Map<Long, Set<Long>> caseScenarioMap = allCaseIds.stream().collect(Collectors.toMap(
                caseId -> caseId, caseId -> caseScenarioCache.get(caseId).stream().map(p -> p.p1).collect(Collectors.toSet())));
        // 检查启用中的是否有规则重复
        StringJoiner msg = new StringJoiner("\n\r");
        for (Long caseId : checkCaseIds) {
            InvChangeDataCaseScheme caseScheme = allCaseMap.get(caseId);
            if (caseScheme == null) {
                continue;
            }
            // A scheme with duplicate rows of its own gets only that message and is not compared
            // with other schemes.
            Pair<Boolean, String> ownerResultPair = caseScheme.checkRepeat();
            if (ownerResultPair != null && ownerResultPair.p1) {
                msg.add(ownerResultPair.p2);
                continue;
            }
            Set<Long> ownerScenarios = caseScenarioMap.getOrDefault(caseId, Collections.emptySet());
            // Only schemes sharing at least one scenario id are compared, and findAny stops at the
            // first conflict, so at most one cross-scheme message is added per case; the other
            // scheme is the receiver, so the message names it first.
            Optional<Pair<Boolean, String>> otherResultPair = allCaseMap.values().stream()
                    .filter(otherCase -> !caseId.equals(otherCase.getPkId()) &&
                            !CollectionUtils.isEmpty(Sets.intersection(ownerScenarios, caseScenarioMap.getOrDefault(otherCase.getPkId(), Collections.emptySet()))))
                    .map(otherCase -> otherCase.checkRepeatWithOtherScheme(caseScheme))
                    .filter(resultPair -> resultPair != null && resultPair.p1).findAny();

            if (otherResultPair.isPresent()) {
                msg.add(otherResultPair.get().p2);
            }
        }
        return msg;
    }

}
