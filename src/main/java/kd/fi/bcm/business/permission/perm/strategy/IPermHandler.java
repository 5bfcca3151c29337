/*
 * Contract for picking the members whose recorded or default permission is among the handler's
 * permissions, once for members given by id and once by number.
 */
package kd.fi.bcm.business.permission.perm.strategy;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * 按权限筛选成员：records 为成员id到权限值的记录，未记录的成员取维度默认权限
 */
public interface IPermHandler {

    Set<Long> getMatchMembers(Long modelId, Long dimensionId, String entityName, Map<Long, Integer> records,
            Collection<Long> memberIds, int defaultPerm);

    Set<String> getMatchMembersByNum(Long modelId, Long dimensionId, String entityName, Map<Long, Integer> records,
            Collection<String> memberNums, int defaultPerm);
}
