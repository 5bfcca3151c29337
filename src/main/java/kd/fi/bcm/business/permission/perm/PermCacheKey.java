/*
 * Constant prefixes for the caches of member permission data, shared so that writers and readers
 * build the same keys.
 */
package kd.fi.bcm.business.permission.perm;

/**
 * 成员权限相关缓存键的前缀
 */
public final class PermCacheKey {

    /**
     * The only prefix ending in an underscore, so a suffix appended to it stays separated.
     */
    public static final String PERM_HANDLER_SERVICE = "permHandlerService_";
    public static final String GET_DIM_PERM_SET = "getDimPermSet";
    public static final String PERM_RECORD = "permRecord";
    public static final String GET_FILTERS_INCLUDE_IDS = "getFiltersIncludeIds";
    public static final String EXISTS_NO_PERM_MEMBER = "existsNoPermMember";
    public static final String MATCH_PERM = "matchPerm";
    public static final String GET_FILTERS = "getFilters";
    public static final String GET_MATCH_MEMBERS = "getMatchMembers";
    public static final String CHECK_ADMIN = "checkAdmin";
    public static final String DEFAULT_PERM = "defaultPerm";
    public static final String DISTRIBUTE_MEMBER_PERM = "distributeMemberPerm";
    public static final String MODEL_ENTITY_PERM_CLASS = "modelEntityPermClass";
    public static final String MODEL_ENTITY_PERM_CLASS_BY_QUERY = "modelEntityPermClassByQuery";
    /**
     * Each value must stay unique among these constants, or two caches would read each other's
     * entries.
     */
    public static final String PERM_CLASS_DB = "permClassDb";

    private PermCacheKey() {
    }
}
