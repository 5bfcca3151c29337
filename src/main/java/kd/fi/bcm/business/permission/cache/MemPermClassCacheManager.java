/*
 * Answers, for one model, which permission a member of a dimension gets from the current user's
 * permission classes. The first lookup in a dimension reads all its permission classes through
 * PermClassEntityHelper into a member-id map. Later lookups in that dimension reuse this map for
 * the life of the instance.
 */
package kd.fi.bcm.business.permission.cache;

import java.util.HashMap;
import java.util.Map;

import com.google.common.collect.ArrayListMultimap;

import kd.bos.context.RequestContext;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;

/**
 * 成员权限类缓存：当前用户经权限类得到的各维度成员权限，按维度读取一次
 */
public class MemPermClassCacheManager {

    private final Long modelId;

    /** dimension number -> member id -> permission */
    private final Map<String, Map<Long, PermEnum>> cache = new HashMap<>(8);

    public MemPermClassCacheManager(Long modelId) {
        this.modelId = modelId;
    }

    /**
     * The permission the member of the dimension gets through its permission class, or null when
     * the member has none.
     */
    public PermEnum getMemPermClassType(String dimNumber, String memberNumber) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dimNumber, memberNumber);
        // An unknown member number returns null before any load, so it never fills the cache.
        if (node == IDNumberTreeNode.NotFoundTreeNode) {
            return null;
        }
        Map<Long, PermEnum> perms = cache.computeIfAbsent(dimNumber, k -> load(modelNum, dimNumber));
        return perms.get(node.getId());
    }

    private Map<Long, PermEnum> load(String modelNum, String dimNumber) {
        String entityName = MemberReader.getEntityNumberByDim(modelNum, dimNumber);
        Map<Long, PermEnum> perms = new HashMap<>(16);
        if (entityName == null) {
            // A dimension with no entity caches an empty map, so all its members then give null.
            return perms;
        }
        ArrayListMultimap<String, Long> permMap = PermClassEntityHelper.getPermissionMap(entityName,
                String.valueOf(modelId), RequestContext.get().getUserId());
        // a member under several classes keeps the strictest
        permMap.get(DataTypeEnum.WRITEIN.getIndex()).forEach(id -> perms.put(id, PermEnum.READWRITE));
        permMap.get(DataTypeEnum.READ.getIndex()).forEach(id -> perms.put(id, PermEnum.READONLY));
        permMap.get(DataTypeEnum.NO.getIndex()).forEach(id -> perms.put(id, PermEnum.NOPERM));
        return perms;
    }
}
