/*
 * Builds and caches the configured member permission items and the dimension's default permission
 * for one user and one dimension, then answers per-member permission lookups from them. The
 * constructor loads the rows from the thread cache under DIM_PERM_CACHE_FREFIX plus the dim id
 * when present, and otherwise from MemberPermSpreadLogic. It then fills in long numbers for
 * non-custom items in one batch load and reads the default. A lookup scans permission types in an
 * order set by the model's isPermissionPrioritySort parameter and returns the type of the first
 * item whose range strategy matches the member. The result is memoized per member number, and
 * resolving a number to an id is cached per thread.
 */
package kd.fi.bcm.business.permission.cache;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.permission.strategy.PermControlStrategy;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermSpreadLogic;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * <strong style="color:red;">
 * 配置的成员权限控制信息
 * </strong>
 * <p>
 * Used to store a collection of permission
 * configuration information for operations
 */
public class MembPermCacheItem implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final String DIM_PERM_CACHE_FREFIX = "dimperm_";

    /**
     * Keyed by member number alone, which works because each instance serves one dimension. Both
     * lookup methods share it.
     */
    private Map<String, PermInfo<String>> cache = Maps.newHashMapWithExpectedSize(16);

    /**
     * 全部的权益设置.
     */
    private MembPermItemList perms = new MembPermItemList();

    private PermEnum dimDefaultPermType;
    /**
     * Shared by every instance on the same thread. Keys combine entity, model, dimension and
     * number, so equal numbers in different dimensions do not collide.
     */
    private static ThreadLocal<Map<String, Long>> memberCache = ThreadLocal.withInitial(WeakHashMap::new);


    public MembPermCacheItem(Object modelId, Object dimId) {
        this(modelId, dimId, Long.parseLong(RequestContext.get().getUserId()));
    }

    public MembPermCacheItem(Object modelId, Object dimId, long userId) {
        autowireHasDispPerm(modelId, dimId, userId);
    }

    private void autowireHasDispPerm(Object modelId, Object dimId, long userId) {
        MemberPermSpreadLogic logic = new MemberPermSpreadLogic();
        DynamicObject[] disp = null;
        // A list put into the thread cache for this dimension takes the place of a permission
        // query.
        List<DynamicObject> ps = (List<DynamicObject>) ThreadCache.get(DIM_PERM_CACHE_FREFIX + dimId);
        if (ps != null) {
            disp = ps.toArray(new DynamicObject[0]);
        }
        if (disp == null) {
            disp = logic.getUserDispPerms(dimId, userId);
        }
        Arrays.asList(disp).forEach(p -> {
            // The long number is taken from the row only for custom properties. Other items get
            // theirs in initLongNumber.
            boolean isCus = p.getBoolean("iscustomprop");
            perms.add(new MembPermItem(p.getString("membertype"),
                    p.getLong("member.id"), isCus ? p.getString("member.longnumber") : null,
                    p.getString("member.number"),
                    RangeEnum.getRangeByVal(p.getInt("range")),
                    PermEnum.getPermTypeByVal(p.getInt("permission")), isCus, modelId));
        });
        // Must run after perms is filled, because it reads every item's id.
        initLongNumber();
        this.dimDefaultPermType = PermEnum.getPermTypeByVal(logic.getDefaultPermValue(
                Long.parseLong(modelId.toString()), Long.parseLong(dimId.toString())));
    }

    private void initLongNumber() {
        List<Object> mIds = Lists.newArrayListWithCapacity(perms.size());
        perms.iterator().forEachRemaining(p -> {
            if (!p.isCustom())
                mIds.add(p.getmId());
        });
        if (!mIds.isEmpty()) {
            // Every non-custom id is loaded from the first item's entity in a single call.
            Map<Object, DynamicObject> collMap = BusinessDataServiceHelper.loadFromCache(perms.first().getEntityNum(), "id,longnumber",
                    new QFilter[]{new QFilter("id", "in", mIds.toArray())});
            Map<Object, String> map = new HashMap<>();
            collMap.forEach((k, v) -> {
                map.put(v.get("id"), v.getString("longnumber"));
            });
            perms.iterator().forEachRemaining(p -> {
                // Ids absent from the loaded map get a null long number.
                if (!p.isCustom())
                    p.setLongNumber(map.get(p.getmId()));
            });
        }
    }

    public PermEnum getDimDefaultPermType() {
        return dimDefaultPermType;
    }

    public PermEnum getMembPermControlType(Object modelId, String dimNum, String mNum) {
        // A hit returns the memoized type without checking the priority setting again.
        PermInfo<String> permInfo = cache.get(mNum);
        if (null != permInfo) {
            return permInfo.permType;
        }

        //When no configuration is hit, the default permission is processed by configuration
        PermEnum[] permEnums = {PermEnum.NOPERM, PermEnum.READONLY, PermEnum.READWRITE};
        // By default NOPERM items are checked first, so a member covered by both a NOPERM and a
        // READWRITE item resolves to NOPERM. With isPermissionPrioritySort on, READWRITE wins.
        if (ConfigServiceHelper.getBoolParam(Long.valueOf(Long.parseLong(modelId.toString())), "isPermissionPrioritySort")) {
            permEnums = new PermEnum[]{PermEnum.READWRITE, PermEnum.READONLY, PermEnum.NOPERM};
        }
        PermEnum type = handlePermControl(dimNum, mNum, permEnums);
        // When no item matches, the dimension default is both returned and memoized.
        if (type == null) {
            type = dimDefaultPermType;
        }
        cache.put(mNum, new PermInfo<>(mNum, type));
        return type;
    }

    /**
     * Unlike getMembPermControlType, this returns null when nothing matches and memoizes nothing.
     * A default already memoized for mNum by the other method is still returned here instead of
     * null.
     */
    public PermEnum getMemPermControlTypeAllowNull(Object modelId, String dimNum, String mNum) {
        PermInfo<String> permInfo = cache.get(mNum);
        if (null != permInfo) {
            return permInfo.permType;
        }

        //When no configuration is hit, the default permission is processed by configuration
        PermEnum[] permEnums = {PermEnum.NOPERM, PermEnum.READONLY, PermEnum.READWRITE};
        if (ConfigServiceHelper.getBoolParam(Long.valueOf(Long.parseLong(modelId.toString())), "isPermissionPrioritySort")) {
            permEnums = new PermEnum[]{PermEnum.READWRITE, PermEnum.READONLY, PermEnum.NOPERM};
        }
        PermEnum type = handlePermControl(dimNum, mNum, permEnums);
        if (type != null) {
            cache.put(mNum, new PermInfo<>(mNum, type));
        }
        return type;
    }

    /**
     * 处理权限判断.
     *
     * @param dimnum    维度编码.
     * @param mNum      成员编码.
     * @param permTypes .
     * @return
     */
    private PermEnum handlePermControl(String dimnum, String mNum, PermEnum... permTypes) {
        // choose the first matched range,
        // scanning permission types in the given order
        for (PermEnum type : permTypes) {
            // Within one permission type, the first item whose strategy matches decides the
            // result.
            for (MembPermItem item : perms.searchPermItemByPermType(type)) {
                // The member id is resolved per item because the cache key includes that item's
                // entity and model.
                if (PermControlStrategy.getStrategy(item.getRange()).isMatchPermission(item, getIdByNumber(dimnum, mNum, item))) {
                    return item.getPermType();
                }
            }
        }
        return null;
    }

    private Long getIdByNumber(String dimnum, String number, MembPermItem item) {
        // The key includes the model and dimnum. For custom items, modelId must be a Long for the cast. Any failure
        // is rethrown with this item's text.
        return memberCache.get().computeIfAbsent(item.getEntityNum() + "|" + item.getModelId() + "|" + dimnum + "|" + number, key -> {
            try {
                // Custom items are resolved by number and dimension id in their own entity, and
                // other items through MemberReader by model number, dimension and number.
                if(item.isCustom()){
                    long modelID = (Long) item.getModelId();
                    long dimId = MemberReader.getDimensionIdByNum(modelID, dimnum);
                    QFBuilder qf = new QFBuilder()
                            .add("number", "=", number)
                            .add("dimension.id", "=", dimId);
                    return BusinessDataServiceHelper.loadSingleFromCache(item.getEntityNum(),
                            "id", qf.toArray()).getLong("id");
                }
                return MemberReader.findMemberByNumber(MemberReader.findModelNumberById(item.getModelId()), dimnum, number).getId();
            } catch (Throwable t) {
                throw new RuntimeException(String.format("item:%s\n%s",item.toString() , ThrowableHelper.toString(t)));
            }
        });
    }

    /**
     * 存储权限的key-value数组
     * <p>
     * contain the key and permission type
     *
     * @param <T>
     */
    static class PermInfo<T> implements Serializable {
        private static final long serialVersionUID = 1L;
        private T key;
        /**
         * The READWRITE default is always replaced, because the only constructor assigns the type.
         */
        private PermEnum permType = PermEnum.READWRITE;

        PermInfo(T key, PermEnum permType) {
            this.key = key;
            this.permType = permType;
        }

        /**
         * Hash and equality use the key only, so two entries for the same member compare equal
         * whatever their types.
         */
        @Override
        public int hashCode() {
            return key.hashCode();
        }

        @Override
        public boolean equals(Object t) {
            if (t == null) {
                return false;
            }
            PermInfo p = (PermInfo) t;
            return key.equals(p.key);
        }

    }

    /**
     * Returns the field itself, which the manager searches directly.
     */
    public MembPermItemList getPerms() {
        return perms;
    }
}
