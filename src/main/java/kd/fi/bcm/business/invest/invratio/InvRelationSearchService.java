/*
 * Validates annotated DTO fields and narrows sets of organization ids for an operation.
 * getAnnotation2FieldMap groups a DTO class's fields by annotation type, and the check methods use
 * that map. Each check either returns or fills a map from field name to messages, and several
 * messages for one field are joined with a space. The deal* methods and getEffectiveEntity take an
 * id set and apply write permission, period status, submission state or effectiveness rules. The
 * deal* methods remove ids from the caller's set in place and return that same set, while
 * getEffectiveEntity builds a new one. Each filter logs one warning that lists the numbers of the
 * organizations it dropped.
 */
package kd.fi.bcm.business.invest.invratio;

import com.google.common.collect.Lists;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.api.dto.MemberCheckEnum;
import kd.fi.bcm.business.invest.api.validator.EnumRange;
import kd.fi.bcm.business.invest.api.validator.IntRange;
import kd.fi.bcm.business.invest.api.validator.MemberExists;
import kd.fi.bcm.business.invest.api.validator.MemberPerm;
import kd.fi.bcm.business.invest.api.validator.NotNull;
import kd.fi.bcm.business.invest.api.validator.OrgIsLeaf;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 校验类
 *
 */
public class InvRelationSearchService {
    /**
     * Logs the warnings that list organizations removed by the filter methods.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(InvRelationSearchService.class);
    /**
     * 组织是否为叶子节点校验
     *
     * @param dto                DTO
     * @param modelId            体系id
     * @param annotation2FieldMap 注解到字段的映射
     * @param maps               字段名到错误信息的映射
     * @throws IllegalAccessException 非法访问异常
     */
    public static void orgIsLeafCheck(Object dto, Long modelId, Map<Class<? extends Annotation>, List<Field>> annotation2FieldMap,
                                      Map<String, String> maps) throws IllegalAccessException {
        // Unlike the other checks, this one writes into the caller's map instead of returning a
        // new one, and it does nothing for a field when the field value, the map or the model id
        // is null.
        List<Field> fieldList = annotation2FieldMap.getOrDefault(OrgIsLeaf.class, Collections.emptyList());
        for (Field field : fieldList) {
            Object orgId = field.get(dto);
            if (Objects.nonNull(orgId) && Objects.nonNull(maps) && Objects.nonNull(modelId)) {
                IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(modelId, LongUtil.toLong(orgId));
                // An id that does not resolve to a member gives no message here, because the
                // NotFoundTreeNode sentinel is compared by reference; only a resolved leaf member
                // is rejected, with a localized message that asks for a consolidation node.
                if (IDNumberTreeNode.NotFoundTreeNode != entityMember && entityMember.isLeaf()) {
                    String msg = ResManager.loadKDString("请传入合并节点。", "InvRelationSearchService_1", "fi-bcm-business");
                    // Merges with any earlier message for the same field: an existing "A" becomes
                    // "A " followed by this message, and an absent entry becomes this message
                    // alone.
                    maps.compute(field.getName(), (k, v) -> Objects.isNull(v) ? msg : new StringJoiner(" ").add(v).add(msg).toString());
                }
            }
        }
    }
    /**
     * Null和存在检查
     *
     * @param dto                DTO
     * @param modelId            体系id
     * @param annotation2FieldMap 注解到字段的映射
     *
     * @return {@code Map<String, String>}
     *
     */
    public static Map<String, String> nullAndExistsCheck(Object dto, Long modelId, Map<Class<? extends Annotation>, List<Field>> annotation2FieldMap)
            throws IllegalAccessException {
        // NotNull fields are checked first, into a fresh map that the MemberExists results also go
        // into, so one field can carry both messages.
        List<Field> fieldList = annotation2FieldMap.getOrDefault(NotNull.class, Collections.emptyList());
        Map<String, String> maps = new HashMap<>(16);
        for (Field field : fieldList) {
            Object o = field.get(dto);
            if (o == null) {
                String msg = ResManager.loadKDString("不能为空。", "InvRelationSearchService_2", "fi-bcm-business");
                maps.compute(field.getName(), (k, v) -> Objects.isNull(v) ? msg : new StringJoiner(" ").add(v).add(msg).toString());
            }
        }
        // Null values are not skipped here, so the annotation's predicate receives them together
        // with a model id that may itself be null.
        List<Field> memberExistsList = annotation2FieldMap.getOrDefault(MemberExists.class, Collections.emptyList());
        for (Field field : memberExistsList) {
            // The annotation is present, because getAnnotation2FieldMap listed this field under
            // the MemberExists type only when the field declares it.
            MemberExists annotation = field.getAnnotation(MemberExists.class);
            MemberCheckEnum value = annotation.value();
            BiPredicate<Long, Object> predicate = value.getPredicate();
            Object u = field.get(dto);
            boolean exists = predicate.test(modelId, u);
            if (!exists) {
                // The message shows both the raw value that was passed in and the model id.
                String msg = String.format(ResManager.loadKDString("传入成员id“%1$s” 在体系“%2$s”中不存在。", "InvRelationSearchService_3", "fi-bcm-business"), u, modelId);
                maps.compute(field.getName(), (k, v) -> Objects.isNull(v) ? msg : new StringJoiner(" ").add(v).add(msg).toString());
            }
        }
        return maps;
    }
    /**
     * 成员权限检查
     *
     * @param dto                DTO
     * @param modelId            体系id
     * @param annotation2FieldMap 注解到字段的映射
     *
     * @return {@code Map<String, String>}
     *
     */
    public static Map<String, String> memberPermCheck(Object dto, Long modelId, Map<Class<? extends Annotation>, List<Field>> annotation2FieldMap)
            throws IllegalAccessException {
        // Uses the same MemberCheckEnum predicate mechanism as the existence check, selected here
        // by the MemberPerm annotation; a false result means no write permission for the value.
        List<Field> memberPermList = annotation2FieldMap.getOrDefault(MemberPerm.class, Collections.emptyList());
        Map<String, String> maps = new HashMap<>(16);
        for (Field field : memberPermList) {
            MemberPerm annotation = field.getAnnotation(MemberPerm.class);
            MemberCheckEnum value = annotation.value();
            BiPredicate<Long, Object> predicate = value.getPredicate();
            Object u = field.get(dto);
            boolean hasPerm = predicate.test(modelId, u);
            if (!hasPerm) {
                String msg = String.format(ResManager.loadKDString("你无%1$s写入权限", "InvRelationSearchService_4", "fi-bcm-business"), u);
                maps.compute(field.getName(), (k, v) -> Objects.isNull(v) ? msg : new StringJoiner(" ").add(v).add(msg).toString());
            }
        }
        return maps;
    }

    /**
     * 范围校验
     *
     * @param dto                DTO
     * @param annotation2FieldMap 注解到字段的映射
     *
     * @return {@code Map<String, String>}
     *
     */
    public static Map<String, String> rangeCheck(Object dto, Map<Class<? extends Annotation>, List<Field>> annotation2FieldMap)
            throws IllegalAccessException {
        // Bounds are inclusive: with min 1 and max 12, the value 12 passes and 13 produces a
        // message that contains 13, 1 and 12.
        List<Field> intRangeList = annotation2FieldMap.getOrDefault(IntRange.class, Collections.emptyList());
        Map<String, String> maps = new HashMap<>(16);
        for (Field field : intRangeList) {
            IntRange annotation = field.getAnnotation(IntRange.class);
            int min = annotation.min();
            int max = annotation.max();
            // The cast unboxes the field value, so this path requires it to hold an Integer.
            int u = (int) field.get(dto);
            if (u < min || u > max) {
                String msg = String.format(ResManager.loadKDString("传入值“%1$s”超出数值范围[%2$s,%3$s]。", "InvRelationSearchService_5", "fi-bcm-business"), u, min, max);
                maps.compute(field.getName(), (k, v) -> Objects.isNull(v) ? msg : new StringJoiner(" ").add(v).add(msg).toString());
            }
        }
        // The value must equal one of the listed ints: with {0, 1}, the value 2 fails and the
        // message shows "[0, 1]" as built by Arrays.toString.
        List<Field> enumRangeList = annotation2FieldMap.getOrDefault(EnumRange.class, Collections.emptyList());
        for (Field field : enumRangeList) {
            EnumRange annotation = field.getAnnotation(EnumRange.class);
            int[] value = annotation.value();
            int u = (int) field.get(dto);
            // An empty value array rejects every input.
            if (Arrays.stream(value).noneMatch(i -> i == u)) {
                String msg = String.format(ResManager.loadKDString("传入值%1$s超出取值范围%2$s。", "InvRelationSearchService_6", "fi-bcm-business"), u, Arrays.toString(value));
                maps.compute(field.getName(), (k, v) -> Objects.isNull(v) ? msg : new StringJoiner(" ").add(v).add(msg).toString());
            }
        }
        return maps;
    }

    /**
     * 获取注解到字段的映射
     *
     * @param dtoClass DTO类
     *
     * @return {@code Map<Class<? extends Annotation>, List<Field>>}
     *
     */
    public static Map<Class<? extends Annotation>, List<Field>> getAnnotation2FieldMap(Class<?> dtoClass) {
        // getDeclaredFields returns only fields declared on this class, so annotated fields of
        // superclasses are not collected.
        Field[] fields = dtoClass.getDeclaredFields();
        Map<Class<? extends Annotation>, List<Field>> annotation2Field = new HashMap<>(16);
        for (Field field : fields) {
            Annotation[] annotations = field.getDeclaredAnnotations();
            // Opens every field, annotated or not, so that the later field.get calls can read
            // private DTO fields.
            ReflectionUtils.makeAccessible(field);
            for (Annotation annotation : annotations) {
                Class<? extends Annotation> aClass = annotation.annotationType();
                // A field with several annotations is added to the list of each annotation type.
                List<Field> fieldList = annotation2Field.computeIfAbsent(aClass, key -> Lists.newArrayList());
                fieldList.add(field);
            }
        }
        return annotation2Field;
    }

    /**
     * 体系存在校验
     *
     * @param modelId 体系id
     *
     * @return 体系不存在时的错误信息，否则为null
     *
     */
    public static String modelExists(Long modelId) {
        // A null model id returns null, which callers see as no error.
        if (modelId != null) {
            if (!QueryServiceHelper.exists("bcm_model", modelId)) {
                return String.format(ResManager.loadKDString("不存在编码为%1$s的体系。", "InvRelationSearchService_7", "fi-bcm-business"), modelId);
            }
        }
        return null;
    }


    /**
     * 检查体系权限
     *
     * @param modelId     体系id
     * @param entityNum   实体num
     * @param permItemId  权限项id
     *
     * @return boolean
     *
     */
    public static boolean checkModelPermission(long modelId, String entityNum, String permItemId) {
        // Asks the permission service about the current user, the model record, the CM
        // application, the entity number and the permission item.
        int permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "bcm_model", modelId,
                AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.getAppnum()).getId(), entityNum, permItemId);
        // A nonzero result counts as granted; otherwise the user still passes with root permission
        // on the model.
        return permission != 0 || MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), String.valueOf(modelId));
    }

    /**
     * 处理没有权限的组织
     *
     * @param resSet  结果集
     * @param modelId 体系id
     *
     */
    public static Set<Long> dealNoPermOrg(Set<Long> resSet, long modelId) {
        // Filtering happens only when the model is absent from the user's limited model list;
        // otherwise the set is returned unchanged.
        if (!MemberPermHelper.getLimitedModelListByUser().contains(modelId)) {
            Set<Long> writePermissionIds = PermissionServiceImpl.getInstance(modelId).matchWritePermMembers(MemberReader.getDimensionIdByNum(modelId, "Entity"),
                    "bcm_entitymembertree", resSet);
            Set<String> noWritePermSet = new HashSet<>(resSet.size());
            // Mutates the caller's set: every id without write permission is removed, and its
            // member number is collected for a single warning.
            resSet.removeIf(org -> {
                if (!writePermissionIds.contains(org)) {
                    noWritePermSet.add(MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), org).getNumber());
                    return true;
                }
                return false;
            });
            if (!noWritePermSet.isEmpty()) {
                log.warn(String.format(ResManager.loadKDString("执行人无组织成员%s写入权限，请联系管理员。",
                        "InvRelationSearchService_8", "fi-bcm-business"), noWritePermSet));
            }
        }
        return resSet;
    }

    /**
     * 处理期间开启
     *
     * @param modelId  体系id
     * @param resSet   结果集
     * @param scenario 场景
     * @param year     年
     * @param period   期间
     *
     * @return {@code Set<Long>}
     *
     */
    public static Set<Long> dealPeriodOpen(long modelId, Set<Long> resSet, Long scenario, Long year, Long period) {
        // Delegates with a callback that does nothing, so removed organizations are only logged.
        return dealPeriodOpen(modelId, resSet, scenario, year, period,(orgId, orgNum) -> {});
    }

    /**
     * 处理组织提交
     *
     * @param modelId  体系id
     * @param resSet   结果集
     * @param scenario 场景
     * @param year     年
     * @param period   期间
     *
     * @return {@code Set<Long>}
     *
     */
    public static Set<Long> dealOrgSubmit(long modelId, Set<Long> resSet, Long scenario, Long year, Long period) {
        // Statuses are fetched in one batch for the whole set before anything is removed.
        Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(modelId, resSet, scenario, year, period);
        resSet.removeIf(orgId -> {
            McStatus mcStatus = mcStatusMap.get(orgId);
            // An organization with no status entry is kept; it is removed only when its flow
            // reports it as submitted.
            return mcStatus != null && mcStatus.getFlow().isSubmit();
        });
        return resSet;
    }

    /**
     * 处理期间开启
     *
     * @param modelId            体系id
     * @param resSet             结果集
     * @param scenario           场景
     * @param year               年
     * @param period             期间
     * @param dealPeriodNotOpen 期间未开启时的回调
     *
     * @return {@code Set<Long>}
     *
     */
    public static Set<Long> dealPeriodOpen(long modelId, Set<Long> resSet, Long scenario, Long year, Long period,
                                           BiConsumer<Long, String> dealPeriodNotOpen) {
        // When the model's CM012 parameter is off, no period check runs and the set comes back
        // untouched.
        if (!ConfigServiceHelper.getBoolParam(modelId, "CM012")) {
            return resSet;
        }
        Map<Long, String> orgId2Number = new HashMap<>(resSet.size());
        // Ids that do not resolve to an entity member are left out of this map, so their numbers
        // are not sent to the period query.
        resSet.forEach(s -> {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, s);
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                orgId2Number.put(s, node.getNumber());
            }
        });
        Set<String> noOpenSet = new HashSet<>(resSet.size());
        // The query returns the organization numbers whose periods are open, read through the
        // "datastatus" field.
        Set<String> result = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, new HashSet<>(orgId2Number.values()), scenario, year, period, "datastatus");

        resSet.removeIf(orgId -> {
            String orgNum = orgId2Number.get(orgId);
            if (!result.contains(orgNum)) {
                noOpenSet.add(orgNum);
                // The callback runs once for each removed organization, while removeIf is
                // iterating.
                dealPeriodNotOpen.accept(orgId,orgNum);
                return true;
            }
            return false;
        });
        if (!noOpenSet.isEmpty()) {
            log.warn(String.format(ResManager.loadKDString("组织%s数据期间已关闭或未开启，无法进行操作。",
                    "InvRelationSearchService_9", "fi-bcm-business"), noOpenSet));
        }
        return resSet;
    }

    /**
     * 批量选择期间状态打开
     *
     * @param model        体系id
     * @param orgNumbers   组织编码
     * @param scenario     场景
     * @param year         年
     * @param period       期间
     * @param statusField  状态字段
     *
     * @return {@code Set<String>}
     *
     */
    public static Set<String> batchSelectPeriodStatusOpen(Long model, Set<String> orgNumbers, Long scenario, Long year, Long period, String statusField) {
        // With CM012 off, the input set itself is returned, so every number counts as open.
        if (!ConfigServiceHelper.getBoolParam(model, "CM012")) {
            return orgNumbers;
        }
        return PeriodSettingHelper.batchSelectPeriodStatusOpen(model, orgNumbers, scenario, year, period, statusField);
    }


    /**
     * 获取有效实体
     *
     * @param resSet     结果集
     * @param modelId    体系id
     * @param scenarioId 场景id
     * @param yearId     年份id
     * @param periodId   期间id
     * @return 组织id集合
     *
     */
    public static Set<Long> getEffectiveEntity(Set<Long> resSet, long modelId, long scenarioId, long yearId, long periodId) {
        // The year id is resolved to its member number because getResSave filters by year number.
        IDNumberTreeNode fyMember = MemberReader.findFyMemberById(modelId, yearId);
        // 当期有效组织成员
        Set<Long> saveRes = getResSave(modelId, scenarioId, fyMember.getNumber(), periodId);
        Set<Long> res = new HashSet<>();
        Set<String> noEffectiveSet = new HashSet<>();
        Set<String> effectiveSet = new HashSet<>();
        // resSet is only read here; effective ids go into the new set res.
        resSet.forEach(e -> {
            if (saveRes.contains(e)) {
                res.add(e);
                effectiveSet.add(MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), e).getNumber());
            } else {
                noEffectiveSet.add(MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), e).getNumber());
            }
        });
        // Numbers that show up on both sides are dropped from the warning, so only numbers never
        // seen as effective are reported.
        noEffectiveSet.removeAll(effectiveSet);
        if (!noEffectiveSet.isEmpty()) {
            log.warn(String.format(ResManager.loadKDString("组织成员%s在当前财年期间已被处置/禁用，无法执行操作。", "InvRelationSearchService_10", "fi-bcm-business"),noEffectiveSet));
        }
        return res;
    }

    /**
     * 获取有效组织成员
     *
     * @param modelId        体系id
     * @param scenarioId     场景id
     * @param yearNumber     年份成员key
     * @param periodId       期间id
     *
     * @return {@code Set<Long>}
     *
     */
    private static Set<Long> getResSave(long modelId, long scenarioId, String yearNumber, long periodId) {
        Set<Long> res = new HashSet<>();
        final QFilter modelQf = new QFilter("model", "=", modelId);
        // Loads every entity member tree row of the model, ordered by level and then dseq.
        DynamicObjectCollection orgsSave = QueryServiceHelper.query("bcm_entitymembertree",
                getSelector(),
                new QFilter[]{modelQf}, "level, dseq");

        FilterOrgStructParam param = new FilterOrgStructParam(modelId, scenarioId, yearNumber, periodId);
        // Copies the rows into a modifiable list, because filterOrgsByMergeStruct works on this
        // list and the ids left in it after the call form the result.
        List<DynamicObject> orgList = new ArrayList<>(orgsSave.size());
        orgList.addAll(orgsSave);
        EntityVersioningUtil.filterOrgsByMergeStruct(param, orgList);
        orgList.forEach(e -> res.add(e.getLong("id")));
        return res;
    }

    /**
     * 取数selector
     *
     * @return {@code String}
     *
     */
    private static String getSelector() {
        // Columns read for each entity member row; getResSave reads id from the rows it keeps.
        return "id,name,number,member,parent.id,dseq,level,longnumber,"
                + "storageType,share,isleaf";
    }

}
