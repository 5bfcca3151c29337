/*
 * Resolves the user groups of one or more users. The groups they sit in directly, read from
 * bos_usergroupstaff, are widened through PermClassEntityHelper.getRelGroupIds to the groups on
 * their inheritance chain, and the ids come back as numbers.
 */
package kd.fi.bcm.business.permission;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;

/**
 * 用户所属的用户组：直接所在的组（bos_usergroupstaff）及其继承关系上的组
 */
public class UserDistributeServiceHelper {

    private UserDistributeServiceHelper() {
    }

    public static Set<Long> queryAllGroupByUserId(Long userId) {
        return queryAllGroupByUserId(Collections.singleton(userId));
    }

    public static Set<Long> queryAllGroupByUserId(Collection<Long> userIds) {
        Set<Long> groupIds = new HashSet<>(16);
        // Null or empty input returns an empty set without querying.
        if (userIds == null || userIds.isEmpty()) {
            return groupIds;
        }
        Set<String> direct = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bos_usergroupstaff", "usergroup.id",
                new QFilter[]{new QFilter("user", "in", userIds)})) {
            direct.add(row.getString("usergroup.id"));
        }
        // With no direct group there is nothing to widen, so the relation lookup is skipped.
        if (direct.isEmpty()) {
            return groupIds;
        }
        for (String id : PermClassEntityHelper.getRelGroupIds(direct)) {
            // Each related id must be numeric text, or Long.valueOf throws NumberFormatException.
            groupIds.add(Long.valueOf(id));
        }
        return groupIds;
    }
}
