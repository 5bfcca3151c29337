/*
 * Declares the permission queries on dimension members of a model. They cover checks over a whole
 * collection of member ids, matching that returns the subset of ids or numbers in a given
 * permission state, QFilter builders for member queries, per-member checks, and lookups of
 * permission packages by model or organisation version. Most member-level methods come in five
 * variants that differ only in the permission state tested: none, read, write, read or write, and
 * none or read. Callers such as TemplateFloatUtil obtain an instance per model id through
 * PermissionServiceImpl.getInstance.
 */
package kd.fi.bcm.business.permission.perm;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * <p>
 *  功能: 权限主入口
 * </p>
 */
public interface PermissionService {
    /**
     * Takes the dimension id, the entity number of the dimension's member table and a collection
     * of member ids; the boolean methods down to isAllNoOrReadPerm share this shape and answer for
     * the whole collection at once.
     */
    boolean isAllNoPerm(Long dimensionId, String entityNumber, Collection<Long> memberIds);

    boolean isAllReadPerm(Long dimensionId, String entityNumber, Collection<Long> memberIds);

    boolean isAllWritePerm(Long dimensionId, String entityNumber, Collection<Long> memberIds);

    boolean isAllReadOrWritePerm(Long dimensionId, String entityNumber, Collection<Long> memberIds);

    boolean isAllNoOrReadPerm(Long dimensionId, String entityNumber, Collection<Long> memberIds);

    /**
     * The match methods return the ids out of memberIds that are in the named state, so a caller
     * can split a collection instead of testing it as a whole.
     */
    Set<Long> matchNoPermMembers(Long dimensionId, String entityNumber, Collection<Long> memberIds);

    Set<Long> matchReadPermMembers(Long dimensionId, String entityNumber, Collection<Long> memberIds);

    Set<Long> matchWritePermMembers(Long dimensionId, String entityNumber, Collection<Long> memberIds);

    Set<Long> matchReadOrWritePermMembers(Long dimensionId, String entityNumber, Collection<Long> memberIds);

    Set<Long> matchNoOrReadPermMembers(Long dimensionId, String entityNumber, Collection<Long> memberIds);

    /**
     * The last argument names the field the filter is built on; TemplateFloatUtil passes "id" to
     * getWritePermFilter and ANDs the result onto its member query.
     */
    QFilter getNoPermFilter(Long dimensionId, String entityNumber, String dimNameOrNumber);

    QFilter getReadPermFilter(Long dimensionId, String entityNumber, String dimNameOrNumber);

    QFilter getWritePermFilter(Long dimensionId, String entityNumber, String dimNameOrNumber);

    QFilter getReadOrWritePermFilter(Long dimensionId, String entityNumber, String dimNameOrNumber);

    /**
     * Takes an explicit set of ids instead of a field name.
     */
    QFilter getHasPermFilterIncludeIds(Long dimensionId, String entityNumber, Set<Long> includeIds);

    QFilter getNoOrReadPermFilter(Long dimensionId, String entityNumber, String dimNameOrNumber);

    /**
     * Number-keyed counterparts of the match methods above, taking and returning member numbers
     * instead of ids.
     */
    Set<String> matchNoPermMembersByNum(Long dimensionId, String entityNumber, Collection<String> memberNumbers);

    Set<String> matchReadPermMembersByNum(Long dimensionId, String entityNumber, Collection<String> memberNumbers);

    Set<String> matchWritePermMembersByNum(Long dimensionId, String entityNumber, Collection<String> memberNumbers);

    Set<String> matchReadOrWritePermMembersByNum(Long dimensionId, String entityNumber, Collection<String> memberNumbers);

    Set<String> matchNoOrReadPermMembersByNum(Long dimensionId, String entityNumber, Collection<String> memberNumbers);

    boolean existsNoPermMember(Long dimensionId);

    boolean isAdmin();

    //判断其有没有权限 ------
    boolean hasWritePerm(Long memberModelId, Long memberId);

    boolean hasReadPerm(Long memberModelId, Long memberId);

    boolean hasNoPerm(Long memberModelId, Long memberId);

    boolean hasNoOrReadPerm(Long memberModelId, Long memberId);

    boolean hasWriteOrReadPerm(Long memberModelId, Long memberId);

    //获取权限端集合
    PermPackageList getDimPermSet(Long modelId);

    //---------组织权限场景获取权限端集合----------
    PermPackageList getOrgPermByVersion(Long modelId, Long dimMember, Long version);

    /**
     * Overload that identifies the model, member and version by number rather than by id.
     */
    PermPackageList getOrgPermByVersion(String modelNum, String dimMember, String version);

    //用于判断成员是否可显示
    boolean memberCanShow(Long modelId, Long dimMemberId, Map<Long, List<Long>> versionTreeMap);

}
