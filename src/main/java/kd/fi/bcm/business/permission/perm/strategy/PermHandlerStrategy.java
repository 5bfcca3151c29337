/*
 * Picks members for a set of wanted permissions. getStrategy turns the wanted PermEnum values into
 * their integer values. Each member's permission is its value in records, or defaultPerm when
 * absent, and the member matches when that integer is in the set.
 */
package kd.fi.bcm.business.permission.perm.strategy;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;

/**
 * 取得按一组权限筛选成员的处理器
 */
public class PermHandlerStrategy implements IPermHandler {

    private final Set<Integer> permValues = new HashSet<>(4);

    private PermHandlerStrategy(Collection<PermEnum> perms) {
        for (PermEnum perm : perms) {
            permValues.add(perm.getValue());
        }
    }

    /**
     * The handler keeping the members whose permission is one of permEnum.
     */
    public static IPermHandler getStrategy(List<PermEnum> permEnum) {
        // EnumSet.copyOf throws on an empty list, so an empty list is mapped to an empty set,
        // which matches no member; duplicates in the list collapse.
        return new PermHandlerStrategy(permEnum.isEmpty() ? EnumSet.noneOf(PermEnum.class) : EnumSet.copyOf(permEnum));
    }

    private boolean isMatch(Map<Long, Integer> records, Long memberId, int defaultPerm) {
        Integer perm = records.get(memberId);
        // Example: wanted values {1}, records {10 -> 2}, defaultPerm 1: member 10 gets 2 and
        // fails; member 11 has no record, gets 1 and matches.
        return permValues.contains(perm == null ? defaultPerm : perm);
    }

    @Override
    public Set<Long> getMatchMembers(Long modelId, Long dimensionId, String entityName, Map<Long, Integer> records,
            Collection<Long> memberIds, int defaultPerm) {
        Set<Long> matched = new HashSet<>(memberIds.size());
        for (Long memberId : memberIds) {
            if (isMatch(records, memberId, defaultPerm)) {
                matched.add(memberId);
            }
        }
        return matched;
    }

    /**
     * Members given by number; a number that names no member of the dimension is not matched.
     */
    @Override
    public Set<String> getMatchMembersByNum(Long modelId, Long dimensionId, String entityName,
            Map<Long, Integer> records, Collection<String> memberNums, int defaultPerm) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        String dimNum = MemberReader.getDimensionNumById(dimensionId);
        Set<String> matched = new HashSet<>(memberNums.size());
        for (String number : memberNums) {
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dimNum, number);
            // Each number is resolved through the model's member cache; the matched numbers are
            // returned as given, not as ids.
            if (node != IDNumberTreeNode.NotFoundTreeNode && isMatch(records, node.getId(), defaultPerm)) {
                matched.add(number);
            }
        }
        return matched;
    }
}
