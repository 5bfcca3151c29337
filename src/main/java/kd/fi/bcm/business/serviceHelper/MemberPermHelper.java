/*
 * Answers member-level permission and model-administrator questions for the current or a given
 * user, mostly as stateless static wrappers that build a new MemberPermSpreadLogic on each call
 * and delegate to it. Other methods query bcm_modelperm directly, matching rows whose entry users
 * include the user id or any of the user's group ids from UserDistributeServiceHelper. Results
 * keyed by permission value are turned into per-member maps or merged id sets. ThreadCache
 * memoizes admin checks, isolated model sets, the CM021 flag and CM021 exception orgs for the
 * current thread. Entity checks throw KDBizException when read-write permission is missing.
 */
package kd.fi.bcm.business.serviceHelper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;
import kd.fi.bcm.business.permission.perm.PermPackageList;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.ICache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.ParamCheck;
import kd.fi.bcm.fel.common.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 成员级权限及模型管理员权限相关接口，权限计算委托给MemberPermSpreadLogic
 */
public class MemberPermHelper {

    /**
     * Field-path constants for permission queries; in this class only NUMBER is read, as the
     * single selected field when member ids are turned into member numbers.
     */
    public static final String NUMBER = "number";
    public static final String ID = "id";
    public static final String USERS = "users";
    public static final String USERS_ID = "users.id";
    public static final String USERTYPE = "usertype";
    public static final String USERS_NUMBER = "users.number";
    public static final String USERNAME = "username";
    public static final String MODEL_ID = "model.id";
    public static final String MODEL_SHOWNUMBER = "model.shownumber";
    public static final String DIMENSION = "dimension";
    public static final String DIMENSION_ID = "dimension.id";
    public static final String DIMENSION_NUMBER = "dimension.number";
    public static final String MEMBER = "member";
    public static final String MEMBERTYPE = "membertype";
    public static final String MEMBER_ID = "member.id";
    public static final String MEMBER_NUMBER = "member.number";
    public static final String MEMBERNAME = "membername";
    public static final String RANGE = "range";
    public static final String PERMISSION = "permission";
    public static final String ISCUSTOMPROP = "iscustomprop";
    public static final String CM021_SYNCRPTCOMMIT = "syncrptcommit";

    /**
     * Looks up the platform PermissionService through ServiceFactory on every call and keeps no
     * reference; only getRolesByUIdMId uses it.
     */
    private static PermissionService getService() {
        return ServiceFactory.getService(PermissionService.class);
    }

    /**
     * 根据当前用户，获取其维度下所有无权限的成员id
     *
     * @param dimensionId
     * @return
     */
    @Deprecated
    public static Set<Long> getNoPermMembers(Object dimensionId) {

        // A new spread-logic instance per call means this helper keeps no permission state between
        // calls; any caching happens inside the delegate or in ThreadCache.
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();

        return mp.getNoPermtMembers(dimensionId);
    }

    /**
     * 获取当前用户所有属于当前模型的无权限的成员id集合
     *
     * @param dimensionType 维度类型
     * @param modelId 模型id
     * @return
     */
    @Deprecated
    public static Set<Long> getNoPermMembers(String dimensionType, Object modelId) {

        // Same delegation as the dimension-id overload, but the delegate works from a dimension
        // type and a model instead of a dimension id.
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();

        return mp.getNoPermtMembers(dimensionType, modelId);
    }

    /**
     * 获取当前用户在模型下无权限的成员编码
     *
     * @param dimensionType 维度
     * @param modelId 模型id
     * @return
     */
    @Deprecated
    public static Set<String> getNoPermMemberNums(String dimensionType, Object modelId) {
        // The dimension type number is mapped to its member entity name through DimEntityNumEnum,
        // and that name is used twice: once to get the no-permission ids and once as the entity to
        // query for their numbers.
        Set<Long> ids = getNoPermMembers(DimEntityNumEnum.getEntieyNumByNumber(dimensionType), modelId);
        QFilter idFilter = new QFilter("id", "in", ids);
        DynamicObjectCollection doc = QueryServiceHelper.query(DimEntityNumEnum.getEntieyNumByNumber(dimensionType), NUMBER, new QFilter[]{idFilter});
        // Duplicate numbers collapse because the result is collected into a Set.
        return doc.stream().map(d -> d.getString(NUMBER)).collect(Collectors.toSet());
    }

    /**
     * 获取当前用户在维度下无权限的成员编码
     *
     * @param entityName
     * @param dimId
     * @param modelId
     * @return
     */
    public static Set<String> getNoPermMemberNums(String entityName, long dimId, Object modelId) {

        // The id set comes from Map.get in getNoPermissionIds, so the emptiness check also covers
        // the case where the NOPERM bucket is missing, and returns before any query runs.
        Set<Long> ids = getNoPermissionIds(entityName, dimId, modelId);
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptySet();
        }

        // The member numbers are read from the database with an id in-filter on the given entity;
        // getNoPermMemberNumCaches gives the same result from the member cache.
        QFilter idFilter = new QFilter("id", "in", ids);
        DynamicObjectCollection doc = QueryServiceHelper.query(entityName, NUMBER, new QFilter[]{idFilter});
        return doc.stream().map(d -> d.getString(NUMBER)).collect(Collectors.toSet());
    }


    /**
     * 同上，处理逻辑改为在缓存中转换
     *
     * @param entityName
     * @param dimId
     * @param modelId
     * @return
     */
    public static Set<String> getNoPermMemberNumCaches(String entityName, long dimId, Object modelId) {

        // Same no-permission ids as getNoPermMemberNums; only the id-to-number conversion differs.
        Set<Long> ids =    getNoPermissionIds(entityName, dimId, modelId);
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptySet();
        }

        // modelId is cast to Long, so a caller passing any other type (for example a String id)
        // gets a ClassCastException here. The ids are copied into a list because the cache reader
        // takes a List.
        Set<String> noPerms = MemberReader.change2MemberNumsById((Long) modelId, entityName, Lists.newArrayList(ids));//改正为缓存模式获取
        return noPerms;
    }

    /**
     * 获取当前用户所有只读的成员id集合，包括没权限
     *
     * @param dimensionType
     * @param modelId
     * @return
     */
    @Deprecated
    public static Set<Long> getNoPermReadOnlyMembers(String dimensionType, Object modelId) {

        // Per its contract the delegate's result includes members with no permission as well as
        // read-only ones.
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();

        return mp.getNoPermtReanOnlyMembers(dimensionType, modelId);
    }

    /**
     * 获取当前用户所有无权限的成员id集合
     *
     * @param dimensionType
     * @param modelId
     */
    @Deprecated
    public static Set<Long> getNoPermMembersIds(String dimensionType, Object modelId) {

        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();

        return mp.getNoPermtMembersIds(dimensionType,modelId);
    }

    /**
     * 获取合并报表单值快查成员权限
     *
     * @param entityName   实体
     * @param modelid  (合并）模型
     * @param queryNodes         查询参数
     */
    @Deprecated
    public static Map<Long, Integer> getCslSchemePermission(String entityName,Long modelid, DynamicObjectCollection queryNodes) {
        // Quick-lookup permissions for a consolidation scheme; queryNodes is passed through
        // unchanged and the map is member id to permission value.
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();

        return mp.getCslMemberPermission(entityName,modelid, queryNodes);

    }

    /**
     * 获取成员权限
     *
     * @param entityName
     * @param dimensionId
     * @param modelid
     * @return
     */
    @Deprecated
    public static Map<Long, Integer> getMemberPermission(String entityName, long dimensionId, Object modelid) {
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();

        // All PermEnum values are requested for the current user, so every member the delegate
        // classifies ends up in the flattened id-to-value map.
        return permMapTransform( mp.getCommonPermissions(entityName, dimensionId,modelid, Arrays.asList(PermEnum.values()), RequestContext.get().getCurrUserId()));

    }

    /**
     * Inverts a permission-value-to-member-ids map into member id to value. Example: {1:[5,6],
     * 3:[7]} becomes {5:1, 6:1, 7:3}. If an id appears under two values, the value iterated last
     * wins, and HashMap iteration order is not fixed.
     */
    private static Map<Long, Integer> permMapTransform(Map<Integer, Set<Long>> commonPermissions) {
       Map<Long, Integer> map = Maps.newHashMap();
       for (Map.Entry<Integer, Set<Long>> entry : commonPermissions.entrySet()) {
           Set<Long> memberIds = entry.getValue();
           // Empty or null buckets are skipped so forEach is never called on a null set.
           if(CollectionUtils.isEmpty(memberIds)){continue;};
           memberIds.forEach(t->{
               map.put(t, entry.getKey());
           });
       }
        return map;
    }

    /**
     * 获取成员权限
     *
     * @param entityName
     * @param dimensionId 维度id
     * @param modelid     模型id
     * @param loginuserId 登录人id
     * @return
     */
    @Deprecated
    public static Map<Long, Integer> getMemberPermission(String entityName, long dimensionId, Object modelid, Long loginuserId) {
        // Identical to the overload above except that the user comes from the argument rather than
        // RequestContext, which lets callers evaluate another user's permissions.
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
        return permMapTransform( mp.getCommonPermissions(entityName, dimensionId,modelid, Arrays.asList(PermEnum.values()), loginuserId));

    }


    /**
     * 用户在批量实体成员上的权限
     *
     * @param modelId   模型Id
     * @param numbers   实体编码列表
     * @return 有权限的实体集合Key=read:只读  Key=write:读写
     */
    @SDKMark
    public static Map<String, Set<Long>> getHasEntityPermByNumber(Long modelId, List<String> numbers) {

        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();

        // The entity name and dimension number are fixed to the entity member tree and the ENTITY
        // dimension, so this only answers for entity members looked up by number.
        return mp.getHasPermByNumber(modelId, "bcm_entitymembertree", DimTypesEnum.ENTITY.getNumber(), numbers);

    }

    /**
     * 获取维度默认权限
     *
     * @param dimensionId  基础成员id
     * @return
     */
    public static int getDefaultPermValue(long dimensionId) {
        // Default permission value configured on the dimension, which the delegate returns as an
        // int.
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();

        return mp.getDefaultPermValue(dimensionId);

    }
    /**
     * 判断成员是否有权限
     * @param memberId  成员ID
     * @param perms  成员权限
     * @param relationMap   父子关系
     * @return 有或者无
     */
    public static boolean memberCanShow(Object memberId,PermPackageList perms,Map<Long,List<Long>> relationMap) {
        // relationMap is the parent-to-children id map that BuildPCRelation or
        // getPCRelationByEntity produce; the delegate uses it together with perms to decide
        // visibility.
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();

        return mp.memberCanShow(memberId,perms,relationMap);

    }
    /**
     * Builds the parent-to-children id map from queried member rows; the overload below builds it
     * from tree maps of strings.
     */
    public static Map<Long,List<Long>> BuildPCRelation(DynamicObjectCollection doc) {
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();

        return mp.BuildPCRelation(doc);
    }
    public static Map<Long,List<Long>> BuildPCRelation(List<Map<String,String>> treeList) {
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();

        return mp.BuildPCRelation(treeList);
    }
    /**
     * Loads the parent-child relation for a dimension directly from the given member entity
     * instead of from rows the caller already holds.
     */
    public static  Map<Long,List<Long>> getPCRelationByEntity(String entityName, Object dimensionId) {
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();

        return mp.getPCRelationByEntity(entityName,dimensionId);
    }


    /**
     * Appends to the control's QFilter list so its F7 lookup only offers models the current user
     * administers, computed without an application restriction.
     */
    public static void addModelPermFilter(String filterField,BasedataEdit control) {
       control.getQFilters().add(getModelPermFilter(filterField));
    }

    /**
     * 获取指定成员的权限
     *
     * @param modelId   模型Id
     * @param memberId  成员Id
     * @param dimensionId     维度Id
     * @param entityName    实体
     * @return  权限值
     */
    @Deprecated
    public static PermEnum getPermByMemberId(String entityName, Object modelId, long memberId, long dimensionId) {
        // Wraps the single id in a set and reads its entry back; the result is null when the
        // delegate returns no entry for that id.
        return getPermByMemberIds(entityName, modelId, Sets.newHashSet(new Long[]{memberId}), dimensionId).get(memberId);
    }

    /**
     * 获取指定成员的权限
     *
     * @param modelId       模型
     * @param memberIds     固定成员
     * @param dimensionId         维度ID
     * @param entityName    实体
     * @return  权限值
     */
    @Deprecated
    public static Map<Long, PermEnum> getPermByMemberIds(String entityName, Object modelId, Set<Long> memberIds, long dimensionId) {
        // Throws through ParamCheck on a blank entity name, null modelId or empty member set;
        // dimensionId is boxed from a long, so its null check always passes.
        checkParam(entityName, modelId, dimensionId, memberIds);

        // 当前用户是模型管理员时全部可读写
        boolean isAdmin = ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), String.valueOf(modelId));
        if (isAdmin) {
            // Admins skip spread logic entirely: each requested id is mapped to READWRITE, sized
            // up front to the number of ids.
            Map<Long, PermEnum> map = Maps.newHashMapWithExpectedSize(memberIds.size());
            for (Long memberId : memberIds) {
                map.put(memberId, PermEnum.READWRITE);
            }
            return map;
        }

        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();

        return mp.getPermByMemberIds(entityName, modelId, memberIds, dimensionId);
    }


    /**
     * 获取隐藏的成员Id
     *
     * @param entityName    实体名称
     * @param dimensionId   维度Id
     * @param modelId       模型Id
     * @return
     */
    public static Set<Long>  getNoPermissionIds(String entityName,long dimensionId, Object modelId) {

        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();

        // Only NOPERM is requested and only its bucket is returned, so the result is null when the
        // delegate leaves that key out of the map.
        return mp.getCommonPermissions(entityName,dimensionId, modelId, Collections.singletonList(PermEnum.NOPERM), RequestContext.get().getCurrUserId()).get(PermEnum.NOPERM.getValue());
    }

    /**
     * 获取有只读权限的成员Id
     *
     * @param entityName    实体名称
     * @param dimensionId   维度Id
     * @param modelId       模型Id
     * @return
     */
    public static Set<Long>  getReadPermissionIds(String entityName,long dimensionId, Object modelId) {

        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();

        // Same pattern as getNoPermissionIds, reading the READONLY bucket; null is possible when
        // that bucket is absent.
        return mp.getCommonPermissions(entityName,dimensionId, modelId, Collections.singletonList(PermEnum.READONLY), RequestContext.get().getCurrUserId()).get(PermEnum.READONLY.getValue());
    }

    /**
     * 获取有可编辑权限的成员Id
     *
     * @param entityName    实体名称
     * @param dimensionId   维度Id
     * @param modelId       模型Id
     * @return
     */
    @Deprecated
    public static Set<Long>  getWritePermissionIds(String entityName,long dimensionId, Object modelId) {

        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();

        // Same pattern for the READWRITE bucket.
        return mp.getCommonPermissions(entityName,dimensionId,modelId, Collections.singletonList(PermEnum.READWRITE), RequestContext.get().getCurrUserId()).get(PermEnum.READWRITE.getValue());
    }

    /**
     * 获取有只读或可编辑权限的成员及其权限值
     *
     * @param entityName    实体名称
     * @param dimensionId   维度Id
     * @param modelId       模型Id
     * @return
     */
    @Deprecated
    public static Map<Long,Integer>  getReadAndWritePermission(String entityName,long dimensionId, Object modelId) {

        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();

        // Requesting both READONLY and READWRITE and inverting the result yields only members the
        // user can at least see, each with its own level.
        Map<Integer, Set<Long>> commonPermissions = mp.getCommonPermissions(entityName, dimensionId,modelId, Arrays.asList(PermEnum.READONLY, PermEnum.READWRITE), RequestContext.get().getCurrUserId());
        return permMapTransform(commonPermissions);

    }
    /**
     * Counterpart of getReadAndWritePermission for the NOPERM and READONLY buckets, giving every
     * member the user cannot edit with its value.
     */
    @Deprecated
    public static Map<Long,Integer>  getNoPermAndReadPermission(String entityName,long dimensionId, Object modelId) {

        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();

        Map<Integer, Set<Long>> commonPermissions = mp.getCommonPermissions(entityName, dimensionId,modelId, Arrays.asList(PermEnum.NOPERM, PermEnum.READONLY), RequestContext.get().getCurrUserId());
        return permMapTransform(commonPermissions);

    }


    /**
     * 获取有只读或可编辑权限的成员Id
     *
     * @param entityName    实体名称
     * @param dimensionId   维度Id
     * @param modelId       模型Id
     * @return
     */
    @Deprecated
    public static Set<Long>  getReadAndWritePermissionIds(String entityName,long dimensionId, Object modelId) {

        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();

        Map<Integer, Set<Long>> commonPermissions = mp.getCommonPermissions(entityName, dimensionId,modelId, Arrays.asList(PermEnum.READONLY, PermEnum.READWRITE), RequestContext.get().getCurrUserId());
        // Unlike the map variant, the permission level is discarded and only the union of visible
        // ids is kept.
        return permMapTransformSet(commonPermissions);
    }

    /**
     * Merges every value set into one HashSet; duplicates collapse. Each value must be non-null,
     * because HashSet.addAll throws NullPointerException on a null collection.
     */
    private static Set<Long> permMapTransformSet(Map<Integer, Set<Long>> commonPermissions) {

        Set<Long> returnSet= Sets.newHashSet();
        for (Set<Long> value : commonPermissions.values()) {
            returnSet.addAll(value);
        }
        return returnSet;
    }

    /**
     * Precondition gate for getPermByMemberIds; every failed check throws from ParamCheck before
     * any permission lookup.
     */
    private static void checkParam(String entityName, Object modelId, Long dimensionId, Set<Long> memberIds) {
        ParamCheck.checkNotBlank(entityName);
        ParamCheck.checkNotNull(modelId);
        ParamCheck.checkNotNull(dimensionId);
        ParamCheck.checkNotEmpty(memberIds);
    }

    /**
     * 生成功能管理员/模型管理员基础数据F7过滤
     * @param filterField 基础数据字段，参考字段上的值“id”、"model.id"
     */
    public static QFilter getModelPermFilter(String filterField) {
        // Builds an in-filter over the model ids of every application the current user
        // administers; filterField selects which field is matched, such as id or model.id.
        return new QFilter(filterField, "in", getLimitedModelListByUser());
    }

    /**
     *清除缓存
     * @param keys 缓存key值前缀
     */
    public static void clearPermCache(CacheTypeEnum cacheEnum, Set<String> keys) {
        // Each key is a prefix, so every cached entry whose key starts with it is invalidated; an
        // empty key set leaves the cache untouched.
        ICache cache = GlobalCacheServiceHelper.getCache(cacheEnum);
        for (String key : keys) {
            cache.invalidateStartsWithKey(key);
        }
    }



    /**
     * 生成功能管理员/模型管理员基础数据F7过滤
     * @param filterField 基础数据字段，参考字段上的值“id”、"model.id"
     */
    public static QFilter getModelPermFilter(String filterField,String formId,ApplicationTypeEnum application) {
        // Only the two model-permission manager forms pass true, asking the model lookup to also
        // check the function-manager role; every other form passes false.
        if("bcm_modelperm_manager".equals(formId) || "report_modelperm_manager".equals(formId)){
            return new QFilter(filterField, "in", getLimitedModelListByUser(application,true));
        }else {
            return new QFilter(filterField, "in", getLimitedModelListByUser(application,false));
        }
    }

    /**
     * Wraps a single filter into the array form that QueryServiceHelper.query takes.
     */
    private static QFilter[] getRptModelQFilter(QFilter filter) {
        return new QFilter[]{filter};
    }



    /**
     * 获取用户模型管理员拥有的模型集，当前登录人
     * @return
     */
    @SdkDeprecated
    public static Set<Long> getLimitedModelListByUser() {
        // No application is passed, so the application choice is left to the delegate with the
        // null value.
        return getLimitedModelListByUser(null);
    }

    /**
     * 根据应用获取用户模型管理员拥有的模型集，当前登录人
     * @return
     */
    public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application) {
        // Ordinary callers do not ask for the function-manager check.
        return getLimitedModelListByUser(application,false);
    }

    /**
     * 根据formId获取用户模型管理员拥有的模型集，当前登录人
     * @return
     */
    public static Set<Long> getLimitedModelListByUser(String formId,ApplicationTypeEnum application) {
        // Same form-id rule as getModelPermFilter with a form id: only the two manager forms turn
        // the manager check on.
        if ("bcm_modelperm_manager".equals(formId) || "report_modelperm_manager".equals(formId)) {
            return getLimitedModelListByUser(application, true);
        }else {
            return getLimitedModelListByUser(application, false);
        }
    }

    /**
     * 获取用户模型管理员拥有的模型集
     * @param application
     * @param ifCheckManager 是否校验功能管理员
     * @return
     */
    public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application, Boolean ifCheckManager) {
        MemberPermSpreadLogic memberPermSpreadLogic = new MemberPermSpreadLogic();
        // The third argument is fixed at true for every caller of this helper.
        return memberPermSpreadLogic.getLimitedModelListByUser(application, ifCheckManager,true);
    }


    /**
     * 判断是否功能管理员
     * @param application
     * @param formId
     */
    public static boolean isManager(ApplicationTypeEnum application, String formId) {
        // Any other form id returns false without consulting the delegate, so only the two manager
        // forms can report a function manager.
        if ("bcm_modelperm_manager".equals(formId) || "report_modelperm_manager".equals(formId)) {
            return isManager(application);
        }else{
            return false;
        }
    }


    /**
     * 判断是否功能管理员
     * @param application
     */
    public static boolean isManager(ApplicationTypeEnum application) {
        MemberPermSpreadLogic memberPermSpreadLogic = new MemberPermSpreadLogic();
        return memberPermSpreadLogic.isManager(application);
    }


    /**
     * 获取用户模型管理员絕對隔離的模型集，當前用戶
     * @return
     */
    public static Set<Long> getLimitedCompleteIsolationModelListByUser(ApplicationTypeEnum application) {
        RequestContext tx = RequestContext.get();
        // The id comes from getUserId as a string and is parsed, so a non-numeric id throws
        // NumberFormatException before the cache is consulted.
        long userId = Long.parseLong(tx.getUserId());
        // Memoized per thread under "isolate_model_" plus user id plus the enum's string, for
        // example isolate_model_7RPT; a null application adds "null" to the key.
        return (Set<Long>) ThreadCache.get("isolate_model_" + userId + application, () -> {
            //需要权限
            Set<Long> modelIds = new HashSet<>();
            // The user id is added to its own group ids so rows granted directly to the user and
            // rows granted to any of its groups both match.
            Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
            groupIds.add(userId);

            QFilter filter = new QFilter("modelpermentry.eusers", "in", groupIds.toArray());
            if(application != null){
                // RPT matches RPT and PUB models; unlike the userId overload below, CM models are
                // not included here.
                if (application == ApplicationTypeEnum.RPT) {
                    filter.and(new QFilter("model.reporttype", "in", new String[]{ApplicationTypeEnum.RPT.index, ApplicationTypeEnum.PUB.index}));
                } else if (application == ApplicationTypeEnum.BGBD) {
                    QFilter bgbd = new QFilter("model.reporttype", "=", ApplicationTypeEnum.EB.index);
                    bgbd.or("model.reporttype", "=", ApplicationTypeEnum.BGMD.index);
                    filter.and(bgbd);
                } else {
                    // Any other application must match its own reporttype index exactly.
                    filter.and(new QFilter("model.reporttype", "=", application.index));
                }
            }

            QFilter[] filters = getRptModelQFilter(filter);

            DynamicObjectCollection dys = QueryServiceHelper.query("bcm_modelperm", "model.id", filters);
            // When no row matches, the empty HashSet created above is returned rather than null.
            if (!CollectionUtils.isEmpty(dys)) {
                modelIds = dys.stream().map(dy -> dy.getLong("model.id")).collect(Collectors.toSet());
            }
            return modelIds;
        });
    }

    /**
     * 获取用户模型管理员拥有的模型集
     * @return
     */
    public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application,String userId) {
        RequestContext.get();
        Set<Long> modelIds = new HashSet<>();

        // The result of this overload is not memoized; every call clears the "usergroup" entry and
        // queries again.
        ThreadCache.remove("usergroup");
        // userId must be a numeric string; parsing throws NumberFormatException otherwise, and it
        // is parsed again to add the user to its own groups.
        Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(Long.parseLong(userId));
        groupIds.add(Long.valueOf(userId));


        QFilter filter = new QFilter("modelpermentry.eusers", "in", groupIds.toArray());

        if(application != null){
            if (application == ApplicationTypeEnum.RPT) {
                // In this overload RPT also covers CM models besides RPT and PUB.
                filter.and(new QFilter("model.reporttype", "in", new String[]{ApplicationTypeEnum.RPT.index, ApplicationTypeEnum.CM.index, ApplicationTypeEnum.PUB.index}));
            } else if (application == ApplicationTypeEnum.BGBD) {
                QFilter bgbd = new QFilter("model.reporttype", "=", ApplicationTypeEnum.EB.index);
                bgbd.or("model.reporttype", "=", ApplicationTypeEnum.BGMD.index);
                filter.and(bgbd);
            } else {
                filter.and(new QFilter("model.reporttype", "=", application.index));
            }
        }
        QFilter[] filters = getRptModelQFilter(filter);

        // The model field is read as a long id; duplicate model rows collapse in the set.
        QueryServiceHelper.query("bcm_modelperm", "model", filters).forEach(p ->
                modelIds.add(p.getLong("model"))
        );
        return modelIds;
    }

    /**
     * 是否本模型管理员
     *
     * @param modelId
     * @return
     */
    @SDKMark
    public static boolean isModelManager(Long modelId) {
        // Checks the current user across all applications; isModelAdmin performs the same check.
        Set<Long> ids = getLimitedModelListByUser();
        return ids.contains(modelId);
    }


    /**
     * 生成唯一key
     * @param strings
     * @return
     */
    public static String genUniqueLongKey(Long... strings) {
        // Joins the values with commas, for example (1, 22, 3) gives "1,22,3". At least one value
        // is required, since the first element is read unconditionally; a null element is appended
        // as "null".
        StringBuilder key = new StringBuilder();
        key.append(strings[0]);
        for (int i = 1; i < strings.length; i++) {
            key.append(',');
            key.append(strings[i]);
        }
        return key.toString();
    }

    /**
     * 判断用户对业务模型是否有管理员权限
     * @return
     */
    @SdkDeprecated
    public static boolean ifUserHasRootPermByModel(long userId, String modelId) {

        // Cached per thread under modelId-userId-check_admin, for example model "100" and user 7
        // give "100-7-check_admin". Joiner throws NullPointerException if modelId is null.
        return (boolean) ThreadCache.get(Joiner.on('-').join(modelId,userId,"check_admin"), () -> ifUserHasRootPermByModelFromDb(userId, modelId));

    }


    /**
     * 判断用户是否对模型有管理员权限
     * @return
     */
    public static Set<Long>  checkUsersIsAdmin(Set<Long>  userId, long modelId) {

        // The key embeds the set's toString, for example "100-[7, 8]-check_admin_by_users", so two
        // sets share an entry only when their string forms match; the cached value is the
        // delegate's subset of ids.
        return (Set<Long>) ThreadCache.get(Joiner.on('-').join(modelId,userId,"check_admin_by_users"), () -> checkUsersIsAdminFromDb(userId, modelId));

    }


    private static boolean ifUserHasRootPermByModelFromDb(long userId, String modelId) {
        MemberPermSpreadLogic memberPermSpreadLogic = new MemberPermSpreadLogic();
        return memberPermSpreadLogic.ifUserHasRootPermByModelFromDb(userId, modelId);
    }

    private static Set<Long> checkUsersIsAdminFromDb(Set<Long> userIds, long modelId) {

        MemberPermSpreadLogic memberPermSpreadLogic = new MemberPermSpreadLogic();
        return memberPermSpreadLogic.checkUsersIsAdmin(userIds, modelId);
    }

    public static Set<Long> getManagersByModel(Long modelId){
        Set<Long> userIds = new HashSet<>();
        Set<Long> userGroup = new HashSet<>();
        // Reads every entry of the model's permission row with its entry type, so both direct
        // users and user groups are returned.
        DynamicObjectCollection dyc = QueryServiceHelper.query("bcm_modelperm",
                "modelpermentry.eusers as user,modelpermentry.etype as usertype",
                new QFilter[]{new QFilter("model", "=", modelId)});
        dyc.forEach(obj->{
            userIds.add(obj.getLong("user"));
            // Any entry whose type is not bos_user is treated as a user group; its id stays in the
            // result and is also expanded below. usertype must be non-null, as equals is called on
            // it.
            if (!obj.getString("usertype").equals("bos_user")){
                userGroup.add(obj.getLong("user"));
            }
        });
        // Only queries group membership when at least one group entry exists, so pure user lists
        // cost one query.
        if (!userGroup.isEmpty()){
            // Adds every staff member of the collected groups, so the result holds direct users,
            // group ids and group members together.
            DynamicObjectCollection dyc2 = QueryServiceHelper.query("bos_usergroupstaff",
                    "user", new QFilter[]{new QFilter("usergroup", "in", userGroup)});
            dyc2.forEach(obj->{
                userIds.add(obj.getLong("user"));
            });
        }
        return userIds;
    }

    /**
     *  判断当前操作人在当前业务模型下，是否有实体成员的读写权限
     *  若开启CM021参数，且实体成员有父节点（非Entity）且不在例外组织中，则校验父节点上的读写权限
     *  否则校验实体成员本身的读写权限
     * @param pid 父节点id
     * @param orgId 实体成员id
     * @param modelId 模型id
     * @param dimensionId 实体维度id
     */
    @SDKMark(description = "")
    public static void checkEntityMemberPerm(long pid, long orgId, long modelId, long dimensionId) {
        // Passing null for both known values forces both permissions to be looked up rather than
        // taken from the caller.
        boolean hasPerm = checkHasEntityMemberPerm(pid, orgId, modelId, dimensionId, null, null);
        if (!hasPerm){
            throw new KDBizException(ResManager.loadKDString("您没有此操作权限！","MemberPermHelper_0",
                    "fi-bcm-business",new Object[0]));
        }
    }

    /**
     *  判断当前操作人在当前业务模型下，是否有实体成员的读写权限
     *  若开启CM021参数，且实体成员有父节点（非Entity）且不在例外组织中，则校验父节点上的读写权限
     *  否则校验实体成员本身的读写权限
     * @param pid 父节点id
     * @param orgId 实体成员id
     * @param modelId 模型id
     * @param dimensionId 实体维度id
     * @param orgPerm 当前成员的读写权限数值
     * @param pOrgPerm 父成员的读写权限数值
     */
    public static void checkEntityMemberPerm(long pid, long orgId, long modelId, long dimensionId,Integer orgPerm,Integer pOrgPerm) {
        // Callers that already hold the member and parent permission values pass them in to skip
        // the lookups; a null value falls back to querying.
        boolean hasPerm = checkHasEntityMemberPerm(pid, orgId, modelId, dimensionId, orgPerm, pOrgPerm);
        if (!hasPerm){
            throw new KDBizException(ResManager.loadKDString("您没有此操作权限！","MemberPermHelper_0",
                    "fi-bcm-business",new Object[0]));
        }
    }

    private static Boolean checkHasEntityMemberPerm(long pid, long orgId, long modelId, long dimensionId,Integer orgPerm,Integer pOrgPerm){
        // The CM021 flag is memoized per model for the thread under "CM021_" plus the model id; a
        // null result would fail when unboxed in the if below.
        Boolean boolParam = (Boolean)ThreadCache.get("CM021_" + modelId, () -> {
            return ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), ConfigEnum.CM021.getNumber());
        });
        Set<String> exceptOrgs  = new HashSet<>(8);
        if(boolParam){
            // Exception orgs are only loaded when CM021 is on; otherwise the empty set stays and
            // is never consulted.
            exceptOrgs =  getExceptOrgs(modelId);
        }
        String parentNumber = null;
        // Both the member and its parent are resolved through the cached entity tree of the model
        // to get their numbers.
        String orgNumber = MemberReader.findEntityMemberById(Long.valueOf(modelId), Long.valueOf(orgId)).getNumber();
        // A pid of 0 means no parent; parentNumber stays null, which later forces the member's own
        // permission to be checked.
        if (pid != 0){
           parentNumber = MemberReader.findEntityMemberById(Long.valueOf(modelId), Long.valueOf(pid)).getNumber();
        }

        // The parent's permission decides only when all hold: a parent exists, it is not the root
        // "Entity", CM021 is on, and the member's number is not an exception. Example: CM021 on,
        // parent P1, member A not excepted, pOrgPerm given, so the result is whether pOrgPerm
        // equals READWRITE's value.
        if (StringUtils.isNotEmpty(parentNumber) && !"Entity".equals(parentNumber) && (boolParam)
                && !exceptOrgs.contains(orgNumber)){
            // CM021参数开启且此实体不在例外设置中，校验父节点上的读写权限
            if(pOrgPerm==null){
                return checkMemberHasperm(DimEntityNumEnum.ENTITY.getEntityNum(), pid, modelId, dimensionId);
            }else{
                return pOrgPerm==PermEnum.READWRITE.getValue();
            }

        } else {
            if(orgPerm==null){
                // Own-member check: either the parent rule does not apply or the member is an
                // exception org.
                return checkMemberHasperm(DimEntityNumEnum.ENTITY.getEntityNum(), orgId, modelId, dimensionId);
            }else{
                return orgPerm==PermEnum.READWRITE.getValue();
            }


        }
    }

    public static Set<String> getExceptOrgs(Long modelId){
       // Memoized per thread under the model id followed by "exceptOrgs", for example
       // "100exceptOrgs"; the configNum overload uses a different key, so the two never share an
       // entry.
       return  (Set<String>) ThreadCache.get(modelId+"exceptOrgs",()->{
            Set<String> allEntityNumberSet = new HashSet<>(16);
            // Reads the entryentity rows of the CM021 parameter; when it is absent the empty set
            // is cached and returned.
            JSONArray entryentity= (JSONArray)ParamSettingServiceHelper.getJsonChildKey(modelId,"CM021","entryentity");
            if(entryentity!=null){
                entryentity.forEach(e->{
                    JSONObject p = (JSONObject)e;
                    // Each row names an entity member by id and a range value; the range expands
                    // that member into a set of member numbers, such as the member and its
                    // descendants, using the member-permission detail type.
                    IDNumberTreeNode entity = MemberReader.findEntityMemberById(modelId, p.getLong("entity"));
                    Set<String> entitySet = QueryMemberDetailsHelper.queryMemberNumbersByRange("bcm_entitymembertree",
                            entity.getId(),entity.getNumber(),p.getInteger("rangevalue"),String.valueOf(modelId), DetailTypeEnum.MEMBERPERM);
                    // The union over all rows is the exception set, so overlapping ranges simply
                    // merge.
                    allEntityNumberSet.addAll(entitySet);
                });
            }
            return allEntityNumberSet;
        });
    }

    public static Set<String> getExceptOrgs(Long modelId,String configNum){
        // Same expansion for any parameter number; the key includes it, for example
        // "100CM021exceptOrgs", keeping each parameter's exceptions apart.
        return  (Set<String>) ThreadCache.get(modelId+configNum+"exceptOrgs",()->{
            Set<String> allEntityNumberSet = new HashSet<>(16);
            JSONArray entryentity= (JSONArray)ParamSettingServiceHelper.getJsonChildKey(modelId,configNum,"entryentity");
            if(entryentity!=null){
                entryentity.forEach(e->{
                    JSONObject p = (JSONObject)e;
                    IDNumberTreeNode entity = MemberReader.findEntityMemberById(modelId, p.getLong("entity"));
                    Set<String> entitySet = QueryMemberDetailsHelper.queryMemberNumbersByRange("bcm_entitymembertree",
                            entity.getId(),entity.getNumber(),p.getInteger("rangevalue"),String.valueOf(modelId), DetailTypeEnum.MEMBERPERM);
                    allEntityNumberSet.addAll(entitySet);
                });
            }
            return allEntityNumberSet;
        });
    }

    /**
     * 判断用户是否对该成员有编辑权限，只适用于判断固定成员
     *
     * @param entityName 实体名称
     * @param entityId 成员id
     * @param modelId 模型id
     * @param dimensionId 维度id
     * @return
     */
    @Deprecated
    public static Boolean checkMemberHasperm(String entityName, long entityId, long modelId, long dimensionId) {
        // Asks the per-model permission service whether the single member is fully writable in the
        // dimension; only a write permission returns true.
        return PermissionServiceImpl.getInstance(modelId).isAllWritePerm(dimensionId,entityName,Collections.singletonList(entityId));

    }

    /**
     * 是否模型管理员
     *
     * @param modelId 模型
     * @return 是或否
     */
    public static boolean isModelAdmin(Long modelId) {
        // Same set and test as isModelManager: true when the current user administers the model in
        // any application.
        Set<Long> modelIds = getLimitedModelListByUser();
        return modelIds.contains(modelId);
    }

    /**
     * 是否预算管理分析模型管理员
     *
     * @param modelId 模型
     * @return 是或否
     */
    public static boolean isFidmModelAdmin(Long modelId,String app) {

        //不区分模型管理员
        return isDiscModelAdmin(modelId,app);

    }
    /**
     * Super-admin test for the given application type, decided entirely by the delegate.
     */
    public static boolean isDiscModelSuperAdmin(String appType){
        MemberPermSpreadLogic memberPermSpreadLogic = new MemberPermSpreadLogic();
        return  memberPermSpreadLogic.getFidmModelSuperAdmin(appType);
    }
    /**
     * 获取预算管理分析模型管理员所拥有的模型
     * @return 模型集
     */
    public static Set<Long> getFidmModelAdmin() {
        // FIDM models the current user administers, taken from the generic application lookup.
        return getDisModelAdmin(ApplicationTypeEnum.FIDM.getAppnum());
    }

    /**
     * 判断当前应用管理员是否模型级别管理员
     * @param modelId
     * @param appType
     * @return
     */
    public static boolean isDiscModelAdmin(Long modelId,String appType){
        // Matches admin rows for the current user or any of its groups within the given
        // application and model; any matching row makes the user an admin.
        long userId = RequestContext.get().getCurrUserId();
        Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
        groupIds.add(userId);

        QFilter userFilter = new QFilter("modelpermentry.eusers", "in", groupIds.toArray());
        userFilter.and(new QFilter("app", "=", appType));
        QFilter modelFilter = new QFilter("fidmmodel.id", "=", modelId);
        MemberPermSpreadLogic memberPermSpreadLogic = new MemberPermSpreadLogic();
        return memberPermSpreadLogic.getFidmModelAdmin(new QFilter[]{userFilter, modelFilter}).size() > 0;
    }

    /**
     * Same user and group matching as isDiscModelAdmin but without the model filter, so every
     * administered model of the application is collected.
     */
    public static Set<Long> getDisModelAdmin(String appNumber){
        long userId = RequestContext.get().getCurrUserId();
        Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
        groupIds.add(userId);

        QFilter userFilter = new QFilter("modelpermentry.eusers", "in", groupIds.toArray());
        userFilter.and(new QFilter("app", "=", appNumber));
        MemberPermSpreadLogic memberPermSpreadLogic = new MemberPermSpreadLogic();
        // Rows whose fidmmodel.id reads as 0 are dropped before the ids are collected into a set.
        return  memberPermSpreadLogic.getFidmModelAdmin(new QFilter[]{userFilter}).stream().filter(t -> t.getLong("fidmmodel.id") != 0).map(t -> t.getLong("fidmmodel.id")).collect(Collectors.toSet());
    }
    /**
     * 获取模型对应的模型管理员
     * @param modelIds
     * @param appType
     * @return
     */
    public static DynamicObjectCollection getDiscModelAdmin(Set<Long> modelIds,String appType){
        // Returns the admin rows for the given models and application as the delegate queries
        // them.
        MemberPermSpreadLogic memberPermSpreadLogic = new MemberPermSpreadLogic();
        return memberPermSpreadLogic.getDiscModelAdmin(modelIds,appType);
    }


   /**
    * Role numbers the platform permission service assigns to the user in the model.
    */
   public static Set<String> getRolesByUIdMId(Long pUserId ,Long pModelId){
        return getService().getRoles(pUserId,pModelId);
       }
}
