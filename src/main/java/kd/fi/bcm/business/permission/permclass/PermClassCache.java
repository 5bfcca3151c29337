/*
 * Keeps a user's permission-class results in a page cache and reads them back. cacheNewPermission
 * asks PermClassEntityHelper for the data ids grouped by permission type. It stores each group as
 * a comma-joined string under a per-entity, per-type key, plus a marker key that
 * isExistsPermClassCache tests. getPermissionMap parses a group back, removePermissionCache drops
 * all of an entity's keys, and getPermClassIds bypasses the page cache.
 */
package kd.fi.bcm.business.permission.permclass;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.google.common.collect.ArrayListMultimap;

import kd.bos.context.RequestContext;
import kd.bos.form.IPageCache;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;

/**
 * 权限类结果的页面缓存：按实体记下当前用户在各权限（无权、只读、读写）下的数据id
 */
public class PermClassCache {

    private static final String PREFIX = "permclass_";

    private PermClassCache() {
    }

    private static String key(String entityName, DataTypeEnum type) {
        // Keys look like permclass_<entity>_<type index>, distinct from the marker key
        // permclass_<entity>.
        return PREFIX + entityName + "_" + type.getIndex();
    }

    private static String existsKey(String entityName) {
        return PREFIX + entityName;
    }

    /**
     * Reads the permission classes of the entity for the current user and keeps them in the page
     * cache, replacing what was there.
     */
    public static void cacheNewPermission(IPageCache pageCache, String entityName, String modelId) {
        cacheNewPermission(pageCache, entityName, modelId, RequestContext.get().getUserId());
    }

    public static void cacheNewPermission(IPageCache pageCache, String entityName, String modelId, String userId) {
        ArrayListMultimap<String, Long> permMap = PermClassEntityHelper.getPermissionMap(entityName, modelId, userId);
        for (DataTypeEnum type : DataTypeEnum.values()) {
            StringBuilder ids = new StringBuilder();
            for (Long id : permMap.get(type.getIndex())) {
                if (ids.length() > 0) {
                    ids.append(',');
                }
                ids.append(id);
            }
            // Every type is written, as an empty string when the user has no ids of that type, so
            // stale ids from an earlier call are overwritten.
            pageCache.put(key(entityName, type), ids.toString());
        }
        // The marker is written separately from the groups, so a cached entity whose groups are
        // all empty still counts as cached.
        pageCache.put(existsKey(entityName), entityName);
    }

    public static boolean isExistsPermClassCache(IPageCache pageCache, String entityName) {
        return pageCache.get(existsKey(entityName)) != null;
    }

    /**
     * The ids cached for the permission type; empty when nothing is cached.
     */
    public static List<Long> getPermissionMap(IPageCache pageCache, String entityName, DataTypeEnum type) {
        List<Long> ids = new ArrayList<>(16);
        String value = pageCache.get(key(entityName, type));
        if (value != null && !value.isEmpty()) {
            for (String id : value.split(",")) {
                // Example: "3,7" gives [3, 7]; a missing or empty value gives an empty list.
                ids.add(Long.valueOf(id));
            }
        }
        return ids;
    }

    public static void removePermissionCache(IPageCache pageCache, String entityName) {
        for (DataTypeEnum type : DataTypeEnum.values()) {
            pageCache.remove(key(entityName, type));
        }
        pageCache.remove(existsKey(entityName));
    }

    /**
     * The ids of the entity that the current user has the permission type on, read without a page
     * cache.
     */
    public static Set<Long> getPermClassIds(long modelId, String entityName, DataTypeEnum type) {
        return new HashSet<>(PermClassEntityHelper.getPermissionMap(entityName, String.valueOf(modelId),
                RequestContext.get().getUserId()).get(type.getIndex()));
    }
}
