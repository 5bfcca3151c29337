/*
 * Stores and reads link records in bcm_permclass_entity that tie an entity row (entity name plus
 * entity id, scoped by a model field) to a permission class, and works out what data access a user
 * has under those classes from bcm_auth_info. The save methods share one pattern: find the
 * existing link, delete it when the incoming class is empty, otherwise reuse the link or create a
 * new one, set the class, and save. Access resolution combines the user's own bcm_auth_info row
 * with the rows of the user's groups and every ancestor group, and keeps the smallest data_auth
 * code; PermClassEnum maps "1", "2" and "3" to no permission, read only and read write. The model
 * field name is passed in ("model", "fidmmodel" or "model.id"). An optional app filter admits
 * classes of the given app number plus "bcm", except for the FAR app. Several lookups are memoised
 * per thread through ThreadCache, keyed on their arguments.
 */
package kd.fi.bcm.business.permission.permclass;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.log.DataPermLogHelper;
import kd.fi.bcm.business.permission.perm.PermCacheKey;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.Permission.UserTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 权限分配帮助类
 */
@SdkDeprecated
public class PermClassEntityHelper {
    /**
     * Used to report how many link rows deleteEntities removed, and failures while writing the
     * permission log.
     */
    private static final Log LOGGER = LogFactory.getLog(PermClassEntityHelper.class);
    /**
     * Field name of the permission-class reference on a bcm_permclass_entity record, used when
     * savePermClassForExcelInput sets the class object.
     */
    public static final String PERM_CLASS = "permclass";

    /**
     * Model field name that, when passed as modelSign to setPermClassFilter, switches it to the
     * app-aware branch. getDiscPermissionMap-style lookups also pass it to getDataPermission as
     * the model field of bcm_auth_info.
     */
    public static final String FIDMMODL = "fidmmodel";
    /**
     * 根据模型ID设置基础字段过滤器
     * @param basedataEdit
     * @param modelId
     */
    public static void setPermClassFilter(BasedataEdit basedataEdit, Object modelId) {
        // Passes "model" and an empty app type, so the listener takes the non-app branch and
        // checks root permission through ifUserHasRootPermByModel.
        setPermClassFilter(basedataEdit, modelId, "model", "");
    }

    /**
     * 根据模型ID设置基础字段过滤器
     * @param basedataEdit
     * @param modelId
     */
    public static void setPermClassFilter(BasedataEdit basedataEdit, Object modelId, String modelSign, String appType) {
        // The filter is rebuilt inside the listener each time the selector opens. The admin check
        // and the write-permitted class set therefore reflect the state at selection time, not at
        // registration.
        basedataEdit.addBeforeF7SelectListener((BeforeF7SelectEvent v) -> {
            // modelSign is the model field on the class records being offered. The model id is
            // converted to a long, so a String or Long id both work here.
            QFilter qFilter = new QFilter(modelSign, QCP.equals, ConvertUtil.convertObjToLong(modelId));
            boolean adminUserBol;
            // In the app-aware branch the offered classes are also limited to those whose app
            // equals appType, and admin status comes from the app-specific model admin check.
            if (StringUtil.equals(FIDMMODL, modelSign)) {
                qFilter.and(new QFilter("app",QCP.equals,appType));
                adminUserBol = MemberPermHelper.isDiscModelAdmin(LongUtil.toLong(modelId),appType);
            }else {
                // The user id from the request context is parsed with Long.parseLong, so a
                // non-numeric id throws NumberFormatException before any filtering.
                adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(
                    Long.parseLong(RequestContext.get().getUserId()),modelId.toString());
            }
            // Admins see every class of the model. Other users see only the classes on which they,
            // or one of their groups, hold write access.
            if (!adminUserBol) {
                Set<Long> ids = getWriteDataPermission(modelId.toString(),modelSign,appType);
                if (CollectionUtils.isEmpty(ids)) {
                    // No class record has id 0, so an empty write set turns into a filter that
                    // matches nothing. The selector shows an empty list rather than every class of
                    // the model.
                    qFilter.and("id", QCP.equals, 0);
                } else {
                    qFilter.and("id", QCP.in, ids);
                }
            }
            v.getCustomQFilters().add(qFilter);
        });
    }

    /**
     * 加载权限类
     *
     * @param dataModel
     * @param modelId
     */
    public static void loadPermClass(IDataModel dataModel, Object modelId, boolean shareStorage) {
        // A form row with no primary key has no stored link, so nothing is loaded and the
        // permclass field keeps its current value.
        if (dataModel.getDataEntity().getPkValue() != null) {
            DynamicObject dyn;
            if (shareStorage) {
                // A shared-storage member stores its class on the link of its base member, so the
                // lookup is redirected there. Other members use their own pk.
                dyn = getBasePermissionClassEntity(dataModel, modelId);
            } else {
                dyn = getPermissionClassEntity(dataModel, modelId);
            }
            if (dyn != null) {
                // The field is only set when a link exists. When there is none, the form value is
                // left untouched rather than cleared.
                dataModel.setValue("permclass", dyn.get("permclass.id"));
            }
        }
    }

    public static DynamicObject getBasePermissionClassEntity(IDataModel dataModel, Object modelId) {
        // The pk is cast to Long, so the form's entity must use a Long key. The entity type name
        // selects which member table the base member is resolved in.
        Long baseMemberId = QueryMemberDetailsHelper.getBaseMemberId((Long) dataModel.getDataEntity().getPkValue(), dataModel.getDataEntityType().getName());
        QFBuilder range = new QFBuilder("model", QCP.equals, LongUtil.toLong(modelId))
                .add("entityid", QCP.equals, baseMemberId).and("entityname", QCP.equals, dataModel.getDataEntityType().getName());
        // loadSingle returns null when no link matches, and callers treat that as "no class
        // assigned".
        return BusinessDataServiceHelper.loadSingle("bcm_permclass_entity", "permclass.id,entityname,permclass", range.toArray());
    }

    /**
     * Unlike the base variants, this uses the given pk as it is, with no base-member resolution
     * and no app filter.
     */
    public static DynamicObject getPermissionClass(String entityName, long modelId, long pkId) {
        QFBuilder filter = new QFBuilder("model", QCP.equals, modelId)
                .add("entityid", QCP.equals, pkId)
                .and("entityname", QCP.equals, entityName);
        return BusinessDataServiceHelper.loadSingle("bcm_permclass_entity", "permclass.id,entityname,permclass", filter.toArray());
    }

    /**
     * Same lookup as the form-based variant, for callers that hold only the entity type name and
     * id. The model id is used without conversion.
     */
    public static DynamicObject getBasePermissionClassEntity(String dataEntityTypeName, Long entityId, Object modelId) {
        Long baseMemberId = QueryMemberDetailsHelper.getBaseMemberId(entityId, dataEntityTypeName);
        QFBuilder range = new QFBuilder("model", QCP.equals, modelId)
                .add("entityid", QCP.equals, baseMemberId).and("entityname", QCP.equals, dataEntityTypeName);
        return BusinessDataServiceHelper.loadSingle("bcm_permclass_entity", "permclass.id,entityname,permclass", range.toArray());
    }

    /**
     * 保存权限分配记录到数据库
     *
     * @param entityName
     * @param entityId
     * @param modelId
     * @param permClass
     */
    public static void savePermClass(String entityName, Object entityId, Object modelId, Object permClass) {
        // A null class is treated as clearing the assignment. Every link matching entity id, model
        // and entity name is deleted in one call, and nothing is created.
        if (permClass == null) {
            QFBuilder qfBuilder = new QFBuilder("entityid", QCP.equals, entityId);
            qfBuilder.add("model", QCP.equals, modelId).add("entityname", QCP.equals, entityName);
            DeleteServiceHelper.delete("bcm_permclass_entity", qfBuilder.toArray());
            return;
        }
        // The entity id is converted through its string form to Long. The lookup uses the "model"
        // field with no app filter, so any existing link of that model is reused.
        DynamicObject permClassDy = getPermissionClassEntity(entityName, Long.valueOf(entityId.toString()), modelId);
        if (permClassDy == null) {
            permClassDy = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
            permClassDy.set("entityname", entityName);
            permClassDy.set("entityid", entityId);
            permClassDy.set("model", modelId);
        }
        // Both a reused and a freshly created link get the new class here, so one save covers
        // insert and update.
        permClassDy.set("permclass", permClass);
        SaveServiceHelper.save(new DynamicObject[]{permClassDy});
    }

    /**
     * 保存权限分配记录到数据库
     *
     * @param dataModel
     * @param modelId
     */
    public static void savePermClass(IDataModel dataModel, Object modelId, OperationStatus status) {
        DynamicObject dyn;
        // For shared-storage members the link is keyed by the base member id, not by the row's own
        // pk. Creating it here with that key means a later save updates the base record.
        if (StorageTypeEnum.SHARE.index.equals(dataModel.getValue("storagetype"))) {
            dyn = getBasePermissionClassEntity(dataModel, modelId);
            if (dyn == null) {
                dyn = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");

                dyn.set("entityname", dataModel.getDataEntityType().getName());
                dyn.set("model", modelId);
                Long baseMemberId = QueryMemberDetailsHelper.getBaseMemberId((Long) dataModel.getDataEntity().getPkValue(), dataModel.getDataEntityType().getName());
                dyn.set("entityid", baseMemberId);
            }
        } else {
            // Non-shared members look up the link stored under their own pk. It may be null, which
            // is handled below.
            dyn = getPermissionClassEntity(dataModel, modelId);
        }
        if (dataModel.getValue("permclass") != null) {
            // Outside EDIT a fresh record keyed by the entity's own pk replaces what was found
            // above, except for shared-storage members, whose base-member record is kept. In EDIT
            // the found record is updated in place.
            if (dyn == null || (status != OperationStatus.EDIT
                    && !StorageTypeEnum.SHARE.index.equals(dataModel.getValue("storagetype")))) {
                dyn = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
                dyn.set("entityname", dataModel.getDataEntityType().getName());
                dyn.set("model", modelId);
                dyn.set("entityid", dataModel.getDataEntity().getPkValue());
            }
            dyn.set("permclass", dataModel.getValue("permclass"));
            SaveServiceHelper.save(new DynamicObject[]{dyn});
        } else if (dyn != null) {
            // Clearing the permclass field removes the existing link. When there is none, nothing
            // happens.
            DeleteServiceHelper.delete(dyn.getDynamicObjectType(), new Object[]{dyn.getPkValue()});
        }
    }

    /**
     * Each id gets a freshly created link carrying the form's current class; existing links are
     * not looked up here. When the form's permclass is null, nothing is saved or deleted.
     */
    public static void saveBatchPermClass(IDataModel dataModel, String entityName, List<Long> entityIds, Long modelId, String modelSign) {
        // 定义保存数据
        List<DynamicObject> permEntityList = new ArrayList<>(entityIds.size());
        if (dataModel.getValue("permclass") != null) {
            for (Long entityId : entityIds) {
                DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
                dyn.set("entityname", entityName);
                dyn.set(modelSign, modelId);
                dyn.set("entityid", entityId);
                dyn.set("permclass", dataModel.getValue("permclass"));
                permEntityList.add(dyn);
            }
            // 批量保存
            SaveServiceHelper.save(permEntityList.toArray(new DynamicObject[entityIds.size()]));
        }
    }

    public static void savePermClass(IDataModel dataModel, String entityName, Long entityId, Object modelId, OperationStatus status,String modelSign) {
       // Delegates with the FIDM app number, so the lookup only matches links whose class belongs
       // to that app or to "bcm".
       saveDiscPermClass(dataModel, entityName,entityId, modelId,status, modelSign, ApplicationTypeEnum.FIDM.getAppnum());
    }

    /**
     * Outside EDIT status a new link is always created, even when one was found. In EDIT the found
     * link is updated, and a new one is created only when none exists.
     */
    public static void saveDiscPermClass(IDataModel dataModel, String entityName, Long entityId, Object modelId, OperationStatus status,String modelSign,String appType) {
        // Lookup is by entity name, entity id and the given model field, with an optional app
        // filter on the linked class.
        DynamicObject dyn = getDiscPermissionClassEntity(entityName,entityId,modelId,modelSign,appType);
        if (dataModel.getValue("permclass") != null) {
            if (status != OperationStatus.EDIT || dyn == null) {
                dyn = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
                dyn.set("entityname", entityName);
                dyn.set(modelSign, modelId);
                dyn.set("entityid", entityId);
            }
            dyn.set("permclass", dataModel.getValue("permclass"));
            SaveServiceHelper.save(new DynamicObject[]{dyn});
        } else if (dyn != null) {
            // Clearing the form's permclass deletes the matched link. When no link matched,
            // nothing changes.
            DeleteServiceHelper.delete(dyn.getDynamicObjectType(), new Object[]{dyn.getPkValue()});
        }
    }

    public static void savePermClass(IDataModel dataModel, String entityName, Long entityId, Object modelId, OperationStatus status) {
        // Delegates with the "model" field and an empty app type, which skips the app filter in
        // the lookup.
        saveDiscPermClass(dataModel,entityName, entityId,  modelId,  status, "model", "");
    }

    public static DynamicObject getPermissionClassEntity(IDataModel dataModel, Object modelId) {
        // The key combines model, the form entity's own pk and its entity type name. There is no
        // base-member resolution, unlike getBasePermissionClassEntity.
        QFBuilder range = new QFBuilder("model", QCP.equals, LongUtil.toLong(modelId))
                .add("entityid", QCP.equals, dataModel.getDataEntity().getPkValue())
                .and("entityname", QCP.equals, dataModel.getDataEntityType().getName());
        return BusinessDataServiceHelper.loadSingle("bcm_permclass_entity", "permclass.id,entityname,permclass", range.toArray());
    }

    public static DynamicObject getDiscPermissionClassEntity(String name, Long entityId, Object modelId,String modelSign,String appType) {
        QFBuilder range = new QFBuilder(modelSign, QCP.equals, modelId)
                .add("entityid", QCP.equals, entityId)
                .and("entityname", QCP.equals, name);

        // When appType is empty, no app restriction applies. Otherwise, for the FIDM app number
        // the accepted apps become [FIDM number, "bcm"]; for the FAR number the list holds only
        // the FAR number.
        if (!StringUtil.isEmptyString(appType)){
            List<String > appField = new ArrayList<>(2);
            appField.add(appType);
            if (!ApplicationTypeEnum.FAR.getAppnum().equals(appType)){
                appField.add("bcm");
            }
            range.add(new QFilter("permclass.app",QCP.in,appField));
        }
        // The class number is fetched as well as its id, so callers can read permclass.number
        // without a second load.
        return BusinessDataServiceHelper.loadSingle("bcm_permclass_entity", "permclass.id,permclass.number,entityname,permclass", range.toArray());
    }

    /**
     * 加载权限
     *
     * @param name
     * @param entityId
     * @param modelId
     * @return
     */
    public static DynamicObject getPermissionClassEntity(String name, Long entityId, Object modelId, String modelSign) {
        // Uses the FIDM app number, so links whose class belongs to another app (other than "bcm")
        // are not returned.
        return getDiscPermissionClassEntity(name, entityId, modelId, modelSign,  ApplicationTypeEnum.FIDM.getAppnum());
    }

    public static DynamicObject getPermissionClassEntity(String name, Long entityId, Object modelId) {
        // The empty app type skips the app filter, so a link of any app on the "model" field is
        // returned.
        return getDiscPermissionClassEntity(name, entityId, modelId, "model","");
    }

    /**
     * 根据实体名和成员id批量获取权限类记录
     * @param entityName entityname
     * @param memberIds entityid
     * @param modelId modelid
     * @return object[]
     */
    public static DynamicObject[] getPermClassList(String entityName, Set<Long> memberIds, Object modelId){
        // The key joins model id, entity name, the JSON of the id set and a fixed suffix. A second
        // call in the same thread with equal arguments reuses the array loaded first, without
        // querying again.
        return ThreadCache.get(Joiner.on('_').join(modelId, entityName, SerializationUtils.toJsonString(memberIds),"batch_get_perm_class"), () ->
            getPermClassListFromDB(entityName, memberIds, modelId));
    }

    private static DynamicObject[] getPermClassListFromDB(String name, Set<Long> memberIds, Object modelId) {
        QFBuilder range = new QFBuilder("model", QCP.equals, LongUtil.toLong(modelId))
                .add("entityid", QCP.in, memberIds)
                .and("entityname", QCP.equals, name);
        // entityid is included in the fields so callers can match each returned link back to a
        // member.
        return BusinessDataServiceHelper.load("bcm_permclass_entity", "entityid,permclass.id,entityname,permclass", range.toArray());
    }

    /**
     * Takes entity name, pk and model from the object itself. A permclass value that is null or
     * whose string form is "0" counts as unassigned.
     */
    public static void saveDiscPermClass(DynamicObject dyn,String modelSign,String appType){
        DynamicObject entity = getDiscPermissionClassEntity(dyn, modelSign,appType);
        Object perm = dyn.get("permclass");
        // Example: a cleared reference arriving as the id 0 is treated like null, so the link is
        // deleted and no link to class 0 is saved.
        if (perm == null || "0".equals(perm.toString())){
            if (entity != null){
                DeleteServiceHelper.delete(entity.getDynamicObjectType(), new Object[]{entity.getPkValue()});
            }
            return;
        }
        if (entity==null){
            entity = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
            entity.set("entityname",dyn.getDataEntityType().getName());
            // The object's model field may hold a raw Long or a reference. A Long is used
            // directly; otherwise the id is read through model.id.
            if (Objects.nonNull(dyn.get("model")) && dyn.get("model") instanceof Long) {
                entity.set(modelSign,Long.valueOf(dyn.getLong("model")));
            }else {
                entity.set(modelSign,Long.valueOf(dyn.getLong("model.id")));
            }
            // The new link is keyed by the object's own id, so the object must already have a
            // persisted id.
            entity.set("entityid",Long.valueOf(dyn.getLong("id")));
        }
        entity.set("permclass",perm);
        SaveServiceHelper.save(new DynamicObject[]{entity});
    }


    public static void savePermClass(DynamicObject dyn,String modelSign){
       // Delegates with the FIDM app number, which limits the lookup to links whose class belongs
       // to FIDM or "bcm".
       saveDiscPermClass(dyn,modelSign,ApplicationTypeEnum.FIDM.getAppnum());
    }

    /**
     * Same flow as the variant above, except that a new link takes the modelId argument rather
     * than reading the model from the object. Only null, not "0", counts as unassigned.
     */
    public static void saveDiscPermClass(DynamicObject dyn,Long modelId,String modelSign,String appType){
        DynamicObject entity = getDiscPermissionClassEntity(dyn, modelSign, appType);
        if (dyn.get("permclass")==null) {
            if (entity != null) {
                DeleteServiceHelper.delete(entity.getDynamicObjectType(), new Object[]{entity.getPkValue()});
            }
            return;
        }
        if (entity==null){
            entity = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
            entity.set("entityname",dyn.getDataEntityType().getName());
            // The model is written to the field named by modelSign, matching the field the lookup
            // used, so the next lookup finds this record.
            entity.set(modelSign,modelId);
            entity.set("entityid",Long.valueOf(dyn.getLong("id")));
        }
        entity.set("permclass",dyn.get("permclass"));
        SaveServiceHelper.save(new DynamicObject[]{entity});
    }

    /**
     * 保存权限分配记录
     * @param dyn dynamicobject
     */
    public static void savePermClass(DynamicObject dyn){
        // The lookup uses the "model" field with no app filter, and any existing link of the
        // object is updated regardless of its class's app.
        DynamicObject entity =getPermissionClassEntity(dyn);
        if (dyn.get("permclass")==null) {
            if (entity != null) {
                DeleteServiceHelper.delete(entity.getDynamicObjectType(), new Object[]{entity.getPkValue()});
            }
            return;
        }
        if (entity==null){
            entity = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
            entity.set("entityname",dyn.getDataEntityType().getName());
            // The object's model field is read with getLong, so the new link's model comes from
            // the object rather than from a parameter.
            entity.set("model",Long.valueOf(dyn.getLong("model")));
            entity.set("entityid",Long.valueOf(dyn.getLong("id")));
        }
        entity.set("permclass",dyn.get("permclass"));
        SaveServiceHelper.save(new DynamicObject[]{entity});
    }

    /**
     * 保存权限分配记录
     * @param dys dynamicobject
     */
    public static void saveBathPermClass(List<DynamicObject> dys,long modelId,String permclassKey){
        // Objects are indexed by pk so each loaded link can find its source object through
        // entityid. Two objects with the same pk make Collectors.toMap throw
        // IllegalStateException.
        Map<Object, DynamicObject> map = dys.stream().collect(Collectors.toMap(k -> k.getPkValue(), v -> v));
        // A null result means the input list was empty, and the method returns before saving
        // anything.
        DynamicObject[] entitys = getPermissionClassEntitys(dys, modelId);
        if (entitys==null) {
            return;
        }
        List<DynamicObject> ls = new ArrayList<>(16);
        Set<Object> existIds = new HashSet<>(16);
        if (entitys.length!=0) {

            // Each existing link is updated with its object's class, or deleted right away when
            // the object's class is null. Updated links are collected for one batch save at the
            // end.
            for (DynamicObject entity : entitys) {
                // Recorded before the class check, so objects whose link was deleted are also
                // excluded from the creation pass below.
                existIds.add(entity.get("entityid"));
                DynamicObject dyn=map.get(entity.get("entityid"));
                if (dyn.get(permclassKey) == null) {
                    if (entity != null) {
                        DeleteServiceHelper.delete(entity.getDynamicObjectType(), new Object[]{entity.getPkValue()});
                    }
                    continue;
                }
                if (entity == null) {
                    entity = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
                    entity.set("entityname", dyn.getDataEntityType().getName());
                    entity.set("model", Long.valueOf(modelId));
                    entity.set("entityid", Long.valueOf(dyn.getLong("id")));
                }
                // permclassKey names the class field on the source objects, which need not be
                // "permclass". The link itself always stores it under "permclass".
                entity.set("permclass", dyn.get(permclassKey));
                ls.add(entity);
            }
        }
        // Objects without a record get one created if they have a class. Objects without a class
        // are skipped.
        for (DynamicObject dy : dys) {
            if (dy.get(permclassKey) == null || existIds.contains(dy.getPkValue())) {
                continue;
            }
            DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
            entity.set("entityname", dy.getDataEntityType().getName());
            entity.set("model", Long.valueOf(modelId));
            entity.set("entityid", Long.valueOf(dy.getLong("id")));
            entity.set("permclass", dy.get(permclassKey));
            ls.add(entity);
        }
        // One save call writes both updated and newly created links. Deletions have already been
        // executed one by one inside the loop.
        SaveServiceHelper.save(ls.toArray(new DynamicObject[0]));
    }

    public static void savePermClass(DynamicObject dyn,Long modelId) {
        // The lookup reads the model from the object, while a newly created link stores the
        // modelId argument. Both should refer to the same model.
        DynamicObject entity = getPermissionClassEntity(dyn);
        if (dyn.get("permclass") == null) {
            if (entity != null) {
                DeleteServiceHelper.delete(entity.getDynamicObjectType(), new Object[]{entity.getPkValue()});
            }
            return;
        }
        if (entity == null) {
            entity = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
            entity.set("entityname", dyn.getDataEntityType().getName());
            entity.set("model", modelId);
            entity.set("entityid", Long.valueOf(dyn.getLong("id")));
        }
        entity.set("permclass", dyn.get("permclass"));
        SaveServiceHelper.save(new DynamicObject[]{entity});
    }
    /**
     * 保存权限分配记录,并记录操作日志
     * @param dyn
     * @param modelId
     * @param appNumber
     */
    public static void savePermClassAndLog(DynamicObject dyn ,Long modelId,String appNumber,DataPermLogMultiLangEnum logEnum){
        savePermClassAndLog(dyn,modelId,appNumber,logEnum,"permclass");
    }
    /**
     * Classifies the change as delete, add or modify, applies it, and writes one data-permission
     * log entry. An unassigned object with no link, or an unchanged class, returns without saving
     * or logging.
     */
    public static void savePermClassAndLog(DynamicObject dyn ,Long modelId,String appNumber,DataPermLogMultiLangEnum logEnum,String permclassSign){
        String operName="";
        // The class number is taken from the incoming object before any change, so the log shows
        // the new class on add or modify.
        String permClassNumber = dyn.getString(permclassSign+".number");
        DynamicObject entity =getPermissionClassEntity(dyn);
        if (dyn.get(permclassSign)==null) {
            if (entity!=null){
                operName=DataPermLogMultiLangEnum.PermCLASS_Distribute_DELETE.getOperateName();
                // On delete the incoming object has no class, so the number shown in the log comes
                // from the link being removed.
                permClassNumber = entity.getString("permclass.number");
                DeleteServiceHelper.delete(entity.getDynamicObjectType(), new Object[]{entity.getPkValue()});
            }else {
                return;
            }
        }else {
            if (entity==null){
                operName = DataPermLogMultiLangEnum.PermCLASS_Distribute_AddNew.getOperateName();
                entity = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
                entity.set("entityname",dyn.getDataEntityType().getName());
                entity.set("model",modelId);
                entity.set("entityid",Long.valueOf(dyn.getLong("id")));
            }
            else {
                // Compares the class id on the object with the id on the stored link. Example:
                // both are 1001, so nothing is saved and no log entry is written.
                if (DynUtils.getBaseId(dyn,permclassSign).longValue() == entity.getLong("permclass.id")){
                    return;
                }
                operName = DataPermLogMultiLangEnum.PermCLASS_Distribute_MODIFY.getOperateName();
            }
            entity.set("permclass",dyn.get(permclassSign));
            SaveServiceHelper.save(new DynamicObject[]{entity});

        }
        // 记录数据权限日志
        try {
            // When the object carries no class number, for example because the reference was not
            // loaded, the class is loaded from cache by id. A missing class logs an empty number.
            if(StringUtils.isEmpty(permClassNumber)){
                DynamicObject pmDy = BusinessDataServiceHelper.loadSingleFromCache(DynUtils.getBaseId(dyn,permclassSign),"bcm_permissionclass");
                permClassNumber = pmDy==null? "" : pmDy.getString("number");
            }
            // The log text is the caller's operation name, an underscore, and the entity's display
            // value from showInfo.
            DynamicObject permLog = DataPermLogHelper.newPermClassDistributeLog(modelId,null,null,null, permClassNumber,logEnum.getOperateName()+"_"+showInfo(dyn),operName,appNumber);
            DataPermLogHelper.batchInsertDataPermLog(Lists.newArrayList(permLog));
        }catch (Throwable e){
            LOGGER.error("保存数据权限日志出现异常",e);
        }
    }
    /**
     * Order matters: shownumber is preferred over number when the entity type has both.
     */
    private static final List<String> showFields = Arrays.asList("shownumber","number");
    private static String showInfo(DynamicObject dy) {
        DataEntityPropertyCollection properties = dy.getDataEntityType().getProperties();
        // Example: an entity type with shownumber and number yields its shownumber; a type with
        // neither falls back to its id.
        String showFiled = showFields.stream().filter(e -> properties.containsKey(e)).findFirst().orElseGet(()->"id");
        return dy.getString(showFiled);
    }

    /**
     * loadFromCache returns the classes of the model keyed by primary key, with number, modifier,
     * modify time and remark.
     */
    public static Map<Object, DynamicObject> getPermissionClass(Long modelId,String modelSign) {
        QFBuilder range = new QFBuilder(modelSign, QCP.equals, modelId);
        String fields = "id,number,modifier,modifytime,remark";
        return BusinessDataServiceHelper.loadFromCache("bcm_permissionclass",
                fields, range.toArray());
    }

    public static Map<Object, DynamicObject> getPermissionClassByNum(Long modelId, String modelSign, Set<String> nums){
        QFBuilder range = new QFBuilder(modelSign, QCP.equals, modelId);
        // A null or empty number set leaves only the model filter, so every class of the model is
        // returned.
        if (!CollectionUtils.isEmpty(nums)) {
            range.add(new QFilter("number", QCP.in, nums));
        }
        String fields = "id,number";
        return BusinessDataServiceHelper.loadFromCache("bcm_permissionclass", fields, range.toArray());
    }

    public static Map<Object, DynamicObject> getPermissionClass(Long modelId) {
       // Filters on model.id, the reference path of the model on bcm_permissionclass.
       return getPermissionClass(modelId,"model.id");
    }

    public static DynamicObject[] getPermissionClassByLoad(Long modelId, String modelSign) {
        QFBuilder range = new QFBuilder(modelSign, QCP.equals, modelId);
        String fields = "id,number,modifier,modifytime,remark";
        // Same filter and fields as getPermissionClass, but loaded directly rather than through
        // the cache, and returned as an array.
        return BusinessDataServiceHelper.load("bcm_permissionclass", fields, range.toArray());
    }

    public static DynamicObject getPermissionClassEntity(DynamicObject dyn) {
        // The "model" field with an empty app type gives a lookup with no app restriction.
        return getDiscPermissionClassEntity(dyn, "model","");
    }

    public static DynamicObject getDiscPermissionClassEntity(DynamicObject dyn, String modelSign,String appType) {
        Object model = dyn.get("model");
        // The model may be a reference object or a raw id. A reference is reduced to its pk so the
        // filter compares ids.
        if (model instanceof DynamicObject) {
            model = dyn.getDynamicObject("model").getPkValue();
        }
        QFBuilder range = new QFBuilder(modelSign, QCP.equals, model);
        range.add("entityname", QCP.equals, dyn.getDataEntityType().getName());
        // Uses the object's pk, so the object must already be persisted for an existing link to be
        // found.
        range.add("entityid", QCP.equals, dyn.getPkValue());
        if (!StringUtil.isEmptyString(appType)){
            List<String > appField = new ArrayList<>(2);
            appField.add(appType);
            if (!ApplicationTypeEnum.FAR.getAppnum().equals(appType)){
                appField.add("bcm");
            }
            range.add(new QFilter("permclass.app",QCP.in,appField));
        }
        return BusinessDataServiceHelper.loadSingle("bcm_permclass_entity", "permclass.id,entityname,permclass", range.toArray());
    }

    public static DynamicObject getPermissionClassEntity(DynamicObject dyn, String modelSign) {
         // Uses the FIDM app number, so only links whose class belongs to FIDM or "bcm" are
         // returned.
         return getDiscPermissionClassEntity(dyn,modelSign,ApplicationTypeEnum.FIDM.getAppnum());
    }



    public static DynamicObject[] getPermissionClassEntitys(List<DynamicObject> dyn, long modelId) {
        // Returns null, not an empty array, for an empty list. saveBathPermClass relies on this to
        // stop early.
        if (dyn.isEmpty()) {
            return null;
        }
        QFBuilder range = new QFBuilder("model", QCP.equals, modelId);
        // The entity name is taken from the first element, so the list is expected to hold objects
        // of a single entity type.
        range.add("entityname", QCP.equals, dyn.get(0).getDataEntityType().getName());
        range.add("entityid", QCP.in, dyn.stream().map(c -> c.getPkValue()).collect(Collectors.toList()));
        return BusinessDataServiceHelper.load("bcm_permclass_entity", "permclass.id,entityname,permclass,entityid",
                range.toArray());
    }

    /**
     * 根据实体名称以及实体id查询权限类
     * @param modelId
     * @param entityName
     * @param idSet
     * @return
     */
    public static Map<Long, DynamicObject> batchGetPermissionClassByEntityAndId(long modelId, String entityName, Set<Long> idSet) {
        // An empty id set returns an immutable empty map without querying; callers must not add to
        // it.
        if (idSet.isEmpty()) {
            return Collections.emptyMap();
        }

        QFBuilder qfBuilder = new QFBuilder("model", QCP.equals, modelId);
        qfBuilder.add("entityname", QCP.equals, entityName);
        qfBuilder.add("entityid", QCP.in, idSet);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bcm_permclass_entity", "permclass.id,entityname,permclass,entityid", qfBuilder.toArray());
        // Keyed by entityid. If several links exist for one entity, the one read last replaces the
        // earlier ones.
        Map<Long, DynamicObject> permclassMap = new HashMap<>(dynamicObjects.length);
        for (DynamicObject dyn : dynamicObjects) {
            permclassMap.put(dyn.getLong("entityid"), dyn);
        }
        return permclassMap;
    }

    /**
     * 获取当前用户（含所属用户组）无权的权限类id
     *
     * @param modelId
     * @return
     */
    @Deprecated
    public static Set<Long> getNoRightDataPermission(String modelId) {
        // Returns the class ids on which the current user, one of the user's groups or an ancestor
        // group has data_auth NO. Root-permission holders get an empty set.
        Set<Long> users ;
        String userId = RequestContext.get().getUserId();
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),modelId);
        if (adminUserBol) {
            return Sets.newHashSetWithExpectedSize(16);
        }
        users = Sets.newHashSetWithExpectedSize(16);
        QFilter qf = new QFilter("user", QCP.equals, LongUtil.toLong(userId));
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bos_usergroupstaff", "usergroup.id", qf.toArray());
        if (null != dynamicObjectCollection && dynamicObjectCollection.size() > 0) {
            Set<String> temp = Sets.newHashSetWithExpectedSize(16);
            IDataEntityProperty dataEntityProperty = dynamicObjectCollection.get(0).getDataEntityType().getProperties()
                    .get("usergroup.id");
            dynamicObjectCollection.forEach(d -> temp.add(d.getString(dataEntityProperty)));
            // Group ids come back from getRelGroupIds as strings and are converted to longs,
            // because the users field holds numeric ids.
            users.addAll(getRelGroupIds(temp).stream().map(t -> LongUtil.toLong(t)).collect(Collectors
                    .toList()));
        }
        // The user's own id joins the group ids, since bcm_auth_info stores user and group grants
        // in the same users field.
        users.add(LongUtil.toLong(userId));

        String selectField = "authclass.id";
        QFilter filter = new QFilter("model", QCP.equals, LongUtil.toLong(modelId));
        filter.and(new QFilter("users", QCP.in, users));
        // Only explicit no-permission grants count. A class with no grant at all is not in the
        // result.
        filter.and(new QFilter("data_auth", QCP.equals, DataTypeEnum.NO.getIndex()));
        DynamicObjectCollection authObjectCollection = QueryServiceHelper.query("bcm_auth_info", selectField,
                filter.toArray());
        if (null == authObjectCollection || authObjectCollection.size() == 0) {
            return Sets.newHashSetWithExpectedSize(16);
        }
        Set<Long> authClassList = Sets.newHashSetWithExpectedSize(16);
        // The property is resolved once from the first row and reused for every row, which avoids
        // a name lookup per row.
        IDataEntityProperty dataEntityProperty = authObjectCollection.get(0).getDataEntityType().getProperties()
                .get(selectField);
        for (DynamicObject dynamicObject : authObjectCollection) {
            Long id = dynamicObject.getLong(dataEntityProperty);
            authClassList.add(id);
        }
        return authClassList;

    }

    /**
     * 根据用户编码，模型id获取含有读写权限的权限类id
     * @param modelId
     * @param modelSign
     * @param appType
     * @return
     */
    public static Set<Long> getWriteDataPermission(String modelId,String modelSign,String appType) {
        // Collects the ids of classes on which the current user or any of the user's groups,
        // including ancestor groups, has a write grant in the given model, optionally limited to
        // an app.
        String userId = RequestContext.get().getUserId();
        Set<String> users = Sets.newHashSetWithExpectedSize(16);
        QFilter qf = new QFilter("user", QCP.equals, ConvertUtil.convertStrToLong(userId));
        DynamicObjectCollection groupData = QueryServiceHelper.query("bos_usergroupstaff", "usergroup.id", qf.toArray());
        if (null != groupData && groupData.size()!=0) {
            Set<String> temp = Sets.newHashSetWithExpectedSize(16);
            IDataEntityProperty dataEntityProperty = groupData.get(0).getDataEntityType().getProperties()
                    .get("usergroup.id");
            groupData.forEach(g -> temp.add(g.getString(dataEntityProperty)));
            users.addAll(getRelGroupIds(temp));
        }
        // The user id string is added alongside the group ids and then converted with them by
        // changeUsersIds.
        users.add(userId);
        String selectFields = "authclass.id,authclass.number";
        QFilter filter = new QFilter(modelSign, QCP.equals, Long.valueOf(modelId));
        Set<Long> usersIds = changeUsersIds(users);
        filter.and(new QFilter("users", QCP.in, usersIds));
        filter.and(new QFilter("data_auth", QCP.equals, DataTypeEnum.WRITEIN.getIndex()));
        if (!StringUtil.isEmptyString(appType)){
            List<String > appField = new ArrayList<>(2);
            appField.add(appType);
            if (!ApplicationTypeEnum.FAR.getAppnum().equals(appType)){
                appField.add("bcm");
            }
            filter.and(new QFilter("authclass.app",QCP.in,appField));
        }
        // This is ORed with the whole filter built so far, so the class numbered "Default" is
        // always returned for the model, whatever user or grant applies. That branch compares
        // against the "model" field.
        filter.or(new QFilter("authclass.number", QCP.equals,"Default")
                .and("model",QCP.equals,Long.valueOf(modelId)));
        DynamicObjectCollection authObjectCollection = QueryServiceHelper.query("bcm_auth_info", selectFields,
                filter.toArray());
        Set<Long> authClassList = Sets.newHashSetWithExpectedSize(16);
        // No matching grant yields an empty set. setPermClassFilter turns that into an empty
        // selection list.
        if (null == authObjectCollection || authObjectCollection.size() == 0) {
            return authClassList;
        }

        IDataEntityProperty dataEntityProperty = authObjectCollection.get(0).getDataEntityType().getProperties()
                .get("authclass.id");
        authObjectCollection.forEach(auth -> authClassList.add(auth.getLong(dataEntityProperty)));
        return authClassList;
    }

    /**
     * 根据用户编码，模型id获取含有读写权限的权限类id
     *
     * @param modelId
     * @return
     */
    public static Set<Long> getWriteDataPermission(String modelId) {
        return getWriteDataPermission(modelId,"model","");
    }

    /**
     * Like getWriteDataPermission but admits read and write grants, always on the "model" field
     * and with no app filter.
     */
    public static Set<Long> getHasDataPermission(long modelId) {
        String userId = RequestContext.get().getUserId();
        Set<String> users = Sets.newHashSetWithExpectedSize(16);
        QFilter qf = new QFilter("user", QCP.equals, LongUtil.toLong(userId));
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bos_usergroupstaff", "usergroup.id", qf.toArray());
        if (null != dynamicObjectCollection && dynamicObjectCollection.size()!=0) {
            Set<String> temp = Sets.newHashSetWithExpectedSize(dynamicObjectCollection.size());
            IDataEntityProperty dataEntityProperty = dynamicObjectCollection.get(0).getDataEntityType().getProperties()
                    .get("usergroup.id");
            dynamicObjectCollection.forEach(d -> temp.add(d.getString(dataEntityProperty)));
            users.addAll(getRelGroupIds(temp));
        }
        users.add(userId);
        String selectFields = "authclass.id";
        QFilter filter = new QFilter("model", QCP.equals, modelId);
        Set<Long> usersIds = changeUsersIds(users);
        filter.and(new QFilter("users", QCP.in, usersIds));
        // Both READ and WRITEIN indices are accepted, so a class appears if the user or any group
        // can at least read it.
        filter.and(new QFilter("data_auth", QCP.in, Lists.newArrayList(DataTypeEnum.WRITEIN.getIndex(),DataTypeEnum.READ.getIndex())));
        // As in getWriteDataPermission, the class numbered "Default" of the model is always
        // included through the OR branch.
        filter.or(new QFilter("authclass.number", QCP.equals,"Default")
                .and("model",QCP.equals,Long.valueOf(modelId)));
        DynamicObjectCollection authObjectCollection = QueryServiceHelper.query("bcm_auth_info", selectFields,
                filter.toArray());
        if (null == authObjectCollection || authObjectCollection.size() == 0) {
            return Sets.newHashSetWithExpectedSize(16);
        }
        IDataEntityProperty dataEntityProperty = authObjectCollection.get(0).getDataEntityType().getProperties()
                .get(selectFields);
        return authObjectCollection.stream().map(e -> e.getLong(dataEntityProperty)).collect(Collectors.toSet());
    }

    /**
     * Converts the collected user and group id strings to longs. Any conversion failure is
     * rethrown as KDBizException carrying the original message.
     */
    private static Set<Long> changeUsersIds(Set<String> users) {
        Set<Long> usersIds = Sets.newHashSetWithExpectedSize(users.size());
        try {
            if(!users.isEmpty()) {
                users.forEach(userId->usersIds.add(ConvertUtil.convertStrToLong(userId)));
            }
            return usersIds;
        } catch(Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据转换异常%s", "PermClassEntityHelper_0", "fi-bcm-business", new Object[0]), e.getMessage()));
        }
    }
    /**
     * 根据用户及其用户组获取指定权限类的数据权限，取最小权限
     *
     * @param userid
     * @param userType       1为用户，0为用户组
     * @param PermissionClassId
     * @return
     */
    public static String getDataPermission(String userid, int userType, String PermissionClassId,String modelId,String modelSign) {
        //获取用户的权限
        String selectFields = "data_auth";
        // Returns the effective data_auth code for one class: the smallest of the user's own grant
        // and the grants of all the user's groups and ancestor groups, or "1" when no grant
        // exists.
        QFilter filter = new QFilter(modelSign, QCP.equals, LongUtil.toLong(modelId));
        filter.and(new QFilter("authclass", QCP.equals, LongUtil.toLong(PermissionClassId)));
        filter.and(new QFilter("users", QCP.equals, LongUtil.toLong(userid)));
        // The userType index is mapped to its usertype name, so user grants and group grants with
        // the same numeric id stay apart.
        filter.and(new QFilter("usertype", QCP.equals, UserTypeEnum.getUserTypeEnumByIndex(userType).getName()));
        DynamicObject data = BusinessDataServiceHelper.loadSingle("bcm_auth_info",
                selectFields, filter.toArray());

        // A personal "1" cannot be lowered by any group, so it is returned without querying
        // groups.
        if ( data != null && "1".equals(data.getString("data_auth"))){
                    return "1";
        }

        //获取用户所有用户组
        QFilter qf = new QFilter("user", QCP.equals, LongUtil.toLong(userid));
        String select = "usergroup.id";
        DynamicObjectCollection  dynamicObjectCollection = QueryServiceHelper.query("bos_usergroupstaff", select, qf.toArray());

        if (null != dynamicObjectCollection && dynamicObjectCollection.size()!=0) {
            Set<String> groups = Sets.newHashSetWithExpectedSize(dynamicObjectCollection.size());
            IDataEntityProperty dataEntityProperty = dynamicObjectCollection.get(0).getDataEntityType().getProperties()
                    .get("usergroup.id");
            dynamicObjectCollection.forEach(d -> groups.add(d.getString(dataEntityProperty)));
            // Expands the user's direct groups with all their ancestors, so a grant on a parent
            // group also applies.
            Set<String> groupIds  = getRelGroupIds(groups);

            Set<Long> groupIds2Long = groupIds.stream().map(s -> LongUtil.toLong(s)).collect(Collectors.toSet());

            QFilter qfs = new QFilter(modelSign, QCP.equals, LongUtil.toLong(modelId));
            qfs.and(new QFilter("authclass", QCP.equals, LongUtil.toLong(PermissionClassId)));
            qfs.and(new QFilter("users", QCP.in, groupIds2Long));
            // Group grants are matched with usertype index 0, whatever userType was passed.
            qfs.and(new QFilter("usertype", QCP.equals,UserTypeEnum.getUserTypeEnumByIndex(0).getName()));

            DynamicObjectCollection authObjectCollection = QueryServiceHelper.query("bcm_auth_info", selectFields,
                    qfs.toArray());

            if (null != authObjectCollection && authObjectCollection.size()!=0) {

                // Example: no personal grant, group grants "3" and "2" give "2". With a personal
                // "3" and a group "2", Integer.min gives "2".
                if (null == data) {
                   return Collections.min(authObjectCollection, Comparator.comparingInt(a -> Integer.parseInt(a.getString("data_auth"))))
                            .getString("data_auth");
                } else {
                    int user = data.getInt("data_auth");
                    int userGroup = Collections.min(authObjectCollection, Comparator.comparingInt(a -> Integer.parseInt(a.getString("data_auth"))))
                            .getInt("data_auth");
                    return String.valueOf(Integer.min(user,userGroup));
                }
            }else {
                if ( null != data){
                    return data.getString("data_auth");
                }
                // Groups exist but none holds a grant for this class, and the user has none
                // either, so the result is "1" (no permission).
                return "1";
            }

        } else {
            if ( null != data){
                return data.getString("data_auth");
            }else {
                // The user belongs to no group and has no personal grant on this class, which
                // yields no permission.
                return "1";
            }

        }
    }

    public static String getDataPermission(String userid, int userType, String PermissionClassId,String modelId){
        // Uses the "model" field on bcm_auth_info.
        return getDataPermission(userid,userType,PermissionClassId,modelId,"model");
    }

    /**
     * 获取用户组之间的包含关系
     * @param groupData
     * @return
     */
    public static Set<String> getRelGroupIds(Set<String> groupData) {

        // Reads the whole group inheritance table on each call and builds a map from parent id to
        // child ids.
        HashMap<String, Set<String>> userGroupInhRelation = new HashMap<>(8);
        DynamicObjectCollection authObjectCollection = QueryServiceHelper
                .query("perm_usrgrp_inh", "parent.id, children.id", null);
        if (null != authObjectCollection && authObjectCollection.size() > 0) {
             for (DynamicObject object:authObjectCollection){
                 String parent  = object.getString("parent.id");
                 String child   = object.getString("children.id");
                 // A row without a parent is filed under a fixed placeholder key, so top-level
                 // groups still get an entry in the map.
                 parent = parent == null ? "8609760E-EF83-4775-A9FF-CCDEC7C0B689" : parent;

                 // computeIfAbsent creates the child set on first sight of a parent. A row with a
                 // null child only ensures that the parent has an entry.
                 Set<String> childObjects = userGroupInhRelation.computeIfAbsent(parent, k -> new HashSet<>());
                 if( Objects.nonNull(child)){
                     childObjects.add(child);
                     userGroupInhRelation.put(parent,childObjects);
                 }
             }
        }
        Set<String> groupIds = new HashSet<>(16);
        for (String group:groupData){
            Set<String> oneGroups = new HashSet<>(16);
            oneGroups.add(group);
            // Each input group is returned with every ancestor found by walking parent links
            // upward.
            getParentsGroups(userGroupInhRelation,group, oneGroups);
            if (oneGroups.size() > 0) {
                groupIds.addAll(oneGroups);
            }
        }
        return groupIds;
    }
    /**
     * Scans every parent entry for one that lists id as a child, adds that parent and recurses
     * from it. Example: A child of B and B child of C turns {A} into {A, B, C}.
     */
    private static void getParentsGroups(HashMap<String, Set<String>> userGroupInhRelation,String id, Set<String> oneGroups) {
        userGroupInhRelation.forEach((k,v)->{
            if (v.contains(id)){
                oneGroups.add(k);
                getParentsGroups(userGroupInhRelation,k,oneGroups);
            }
        });
    }

    /**
     * 获取可控的维度成员
     * @param entityName
     * @param modelId
     * @return
     *
     */
    public static ArrayListMultimap<String, Long> getPermissionMap(String entityName, String modelId,String userId){
        // Groups the entity ids that carry a class by the user's effective data_auth code for that
        // class. For example, key "2" lists the read-only members.
        ArrayListMultimap<String, Long> multimap = ArrayListMultimap.create();
        Map<Long,String > map = new HashMap<>(16);
        //每个模型的每个实体的权限记录
        QFBuilder range = new QFBuilder("model", QCP.equals, ConvertUtil.convertObjToLong(modelId));
        range.and("entityname", QCP.equals, entityName);
        String fields = "entityid,permclass.id";
        DynamicObjectCollection permclassCollection =
                QueryServiceHelper.query("bcm_permclass_entity", fields, range.toArray());

        if (!CollectionUtils.isEmpty(permclassCollection)) {
            DataEntityPropertyCollection dataEntityPropertyCollection =
                    permclassCollection.get(0).getDataEntityType().getProperties();
            IDataEntityProperty permclassEntityProperty = dataEntityPropertyCollection.get("permclass.id");
            IDataEntityProperty entityidEntityProperty = dataEntityPropertyCollection.get("entityid");

            permclassCollection.forEach(object -> {
                long classId = object.getLong(permclassEntityProperty);
                long id = object.getLong(entityidEntityProperty);
                // Links with entity id 0 are skipped and never appear in the result.
                if (id == 0) {
                    return;
                }
                // Memoises the code per class, so getDataPermission, which queries several tables,
                // runs once per distinct class. Example: 500 members on 3 classes cost 3
                // resolutions.
                if (map.get(classId) == null) {
                    String perm = getDataPermission(userId, 1, String.valueOf(classId), modelId);
                    multimap.put(perm, id);
                    map.put(classId, perm);
                } else {
                    String perm = map.get(classId);
                    multimap.put(perm, id);
                }
            });
        }
        // 特别：某些实体权限控制方式为字段，例如模板
        addOtherPermission(entityName,modelId,userId,multimap);

        return multimap;
    }

    private static void addOtherPermission(String entityName, String modelId, String userId, ArrayListMultimap<String, Long> multimap) {
        if("bcm_templateentity".equals(entityName)){
            // For templates, the first set of the pair is filed under the write code and the
            // second under the no-permission code.
            Pair<Set<Long>, Set<Long>> permScopePair = TemplatePermCrossUtil.getTemplateIdByOnlySelfPermScope(modelId, entityName, userId);
            multimap.putAll(DataTypeEnum.WRITEIN.getIndex(), permScopePair.p1);
            multimap.putAll(DataTypeEnum.NO.getIndex(), permScopePair.p2);
        }
    }

    public static ArrayListMultimap<String, Long> getFIDMPermissionMap(String entityName,Long modelId,Long userId) {
        return getDiscPermissionMap(entityName,modelId,userId,ApplicationTypeEnum.FIDM.getAppnum());
    }

    public static ArrayListMultimap<String, Long> getFARPermissionMap(String entityName,Long modelId,Long userId) {
        return getDiscPermissionMap(entityName,modelId,userId,ApplicationTypeEnum.FAR.getAppnum());
    }
    /**
     * Builds the same code-to-entity-id multimap for links on the fidmmodel field, filtered by
     * app. A model admin gets read-write for every linked entity.
     */
    public static ArrayListMultimap<String, Long> getDiscPermissionMap(String entityName,Long modelId,Long userId,String appType) {
        //是否管理员
        boolean isModelManager = MemberPermHelper.isDiscModelAdmin(modelId, appType);
        ArrayListMultimap<String, Long> multimap = ArrayListMultimap.create();
        Map<Long,String > map = new HashMap<>(16);
        //每个模型的每个实体的权限记录
        QFBuilder range = new QFBuilder("fidmmodel", QCP.equals, modelId);
        range.and("entityname", QCP.equals, entityName);
        // Dataset and module-repository links are read without the app filter, so classes of every
        // app apply to them.
        if (!StringUtil.isEmptyString(appType) && !StringUtil.equals("fidm_dataset",entityName)
                && !StringUtil.equals("fidm_modulerepository", entityName)){
            List<String > appField = new ArrayList<>(2);
            appField.add(appType);
            if (!ApplicationTypeEnum.FAR.getAppnum().equals(appType)){
                appField.add("bcm");
            }
            range.add(new QFilter("permclass.app",QCP.in,appField));
        }
        String fields = "entityid,permclass.id";
        DynamicObjectCollection permclassCollection =
                QueryServiceHelper.query("bcm_permclass_entity", fields, range.toArray());

        if (!CollectionUtils.isEmpty(permclassCollection)) {
            DataEntityPropertyCollection dataEntityPropertyCollection =
                    permclassCollection.get(0).getDataEntityType().getProperties();
            IDataEntityProperty permclassEntityProperty = dataEntityPropertyCollection.get("permclass.id");
            IDataEntityProperty entityidEntityProperty = dataEntityPropertyCollection.get("entityid");

            permclassCollection.forEach(object -> {
                long classId = object.getLong(permclassEntityProperty);
                // Links without a class (id 0) are pre-mapped to read-write, so the branch below
                // finds the memo and files them as read-write without a permission lookup.
                if (classId == 0) {
                    map.put(classId,PermClassEnum.READWRITE.getValue());
                }
                if (map.get(classId) == null) {
                    String perm = PermClassEnum.READWRITE.getValue();
                    if (!isModelManager) {
                        // Non-admins resolve the code against bcm_auth_info through the fidmmodel
                        // field, once per class thanks to the memo.
                        perm = getDataPermission(String.valueOf(userId), 1, String.valueOf(classId), String.valueOf(modelId),FIDMMODL);
                    }
                    multimap.put(perm, object.getLong(entityidEntityProperty));
                    map.put(classId, perm);
                } else {
                    String perm = map.get(classId);
                    multimap.put(perm, object.getLong(entityidEntityProperty));
                }
            });
        }
        return multimap;
    }

    /**
     * 获取某个实体某个id的权限记录
     * @param entityName
     * @param entityId
     * @param modelId
     * @param userId
     * @param modelsign
     * @return
     */
    public static String getSingleFIDMPermission(String entityName,Long entityId,Long modelId,Long userId,String modelsign){
        return getSingleDiscPermission(entityName,entityId,modelId,userId,modelsign, ApplicationTypeEnum.FIDM.getAppnum());
    }

    /**
     * Returns the effective code for one entity. A model admin, or an entity with no matching
     * link, gets read-write ("3"), not the "1" that getDataPermission gives for an ungranted
     * class.
     */
    public static String getSingleDiscPermission(String entityName,Long entityId,Long modelId,Long userId,String modelsign,String appType){
        //是否管理员
        boolean isModelManager = MemberPermHelper.isDiscModelAdmin(modelId, appType);
        //每个模型的每个实体的权限记录
        QFBuilder range = new QFBuilder(modelsign, QCP.equals, ConvertUtil.convertObjToLong(modelId));
        range.and("entityname", QCP.equals, entityName).add("entityid", QCP.equals, entityId);
        if (!StringUtil.isEmptyString(appType)){
            List<String > appField = new ArrayList<>(2);
            appField.add(appType);
            if (!ApplicationTypeEnum.FAR.getAppnum().equals(appType)){
                appField.add("bcm");
            }
            range.add(new QFilter("permclass.app",QCP.in,appField));
        }
        String fields = "entityid,permclass.id";
        // Read through the cache rather than directly from the database.
        DynamicObject permclass =
                BusinessDataServiceHelper.loadSingleFromCache("bcm_permclass_entity", fields, range.toArray());
        long classId = 0L;
        if (null!=permclass&&!isModelManager){
            classId = permclass.getLong("permclass.id");
            return getDataPermission(String.valueOf(userId),1,String.valueOf(classId),String.valueOf(modelId),FIDMMODL);
        }
        return PermClassEnum.READWRITE.getValue();
    }

    /**
     * True when any grant in bcm_auth_info refers to one of the classes in the model. A null or
     * empty list returns false without a query.
     */
    public static  boolean checkDistribute(List<Long> classId,Long modelId,String modelSign){
        boolean flag =false;
        if (!CollectionUtils.isEmpty(classId)) {
            QFBuilder range = new QFBuilder(modelSign, QCP.equals, modelId);
            range.add("authclass", QCP.in, classId);
            flag = QueryServiceHelper.exists("bcm_auth_info", range.toArray());
        }
        return flag;
    }

    public static  boolean checkDistribute(List<Long> classId,Long modelId){
        return checkDistribute(classId,modelId,"model");
    }

    /**
     * True when any link in bcm_permclass_entity uses one of the classes in the model. A null or
     * empty list returns false without a query.
     */
    public static  boolean checkIsItReferenced(List<Long> classId,Long modelId,String modelSign){
        boolean flag =false;
        if (!CollectionUtils.isEmpty(classId)) {
            QFBuilder range = new QFBuilder(modelSign, QCP.equals, modelId);
            range.add("permclass", QCP.in, classId);
            flag = QueryServiceHelper.exists("bcm_permclass_entity", range.toArray());
        }
        return flag;
    }

    public static  boolean checkIsItReferenced(List<Long> classId,Long modelId){
       return checkIsItReferenced(classId,modelId,"model");
    }

    /**
     * 判断用户是否有相应审批权限
     * @param userId
     * @param approval
     * @return
     */
    public static boolean isAuth(Long userId,Long permissionClassId,String approval) {
        // Decides whether the user may act on the class for an approval value. The answer is
        // memoised per thread under a key built from the three arguments.
        return ThreadCache.get("queryDataAuthPerm" + userId+ permissionClassId+approval, () -> {
            String selectFields = "data_auth";
            QFilter userFilter = new QFilter("users", QCP.equals, userId);
            userFilter.and(new QFilter("authclass", QCP.equals, permissionClassId));
            // A grant matches when the approval value equals any of the level fields 1 to 14.
            QFilter qfs =new QFilter("level1", QCP.equals, approval);
            qfs.or("level1", QCP.equals, approval);
            qfs.or("level2", QCP.equals, approval);
            qfs.or("level3", QCP.equals, approval);
            qfs.or("level4", QCP.equals, approval);
            qfs.or("level5", QCP.equals, approval);
            qfs.or("level6", QCP.equals, approval);
            qfs.or("level7", QCP.equals, approval);
            qfs.or("level8", QCP.equals, approval);
            qfs.or("level9", QCP.equals, approval);
            qfs.or("level10", QCP.equals, approval);
            qfs.or("level11", QCP.equals, approval);
            qfs.or("level12", QCP.equals, approval);
            qfs.or("level13", QCP.equals, approval);
            qfs.or("level14", QCP.equals, approval);
            userFilter.and(qfs);
            DynamicObject userAuth =
                    BusinessDataServiceHelper.loadSingleFromCache("bcm_auth_info", selectFields, userFilter.toArray());

            QFilter qf = new QFilter("user", QCP.equals, userId);
            // With no personal grant the starting value is 1, which on its own would give false.
            int value =  userAuth == null?1:userAuth.getInt("data_auth");
            // A personal "1" is final, since the minimum cannot go higher, so false is returned
            // without querying groups.
            if (userAuth != null && userAuth.getInt("data_auth") == 1){
                return false;
            }

            DynamicObjectCollection groupData =
                    QueryServiceHelper.query("bos_usergroupstaff", "usergroup.id", qf.toArray());
            if (null != groupData && !groupData.isEmpty()) {
                IDataEntityProperty dataEntityProperty = groupData.get(0).getDataEntityType().getProperties()
                        .get("usergroup.id");
                Set<String > groups = Sets.newHashSetWithExpectedSize(groupData.size());
                groupData.forEach(g -> groups.add(g.getString(dataEntityProperty)));
                Set<String> groupIds  = getRelGroupIds(groups);
                QFilter groupQfs = new QFilter("users", QCP.in, LongUtil.toLongList(groupIds));
                groupQfs.and(new QFilter("authclass", QCP.equals, permissionClassId));
                groupQfs.and(new QFilter("usertype", QCP.equals,UserTypeEnum.getUserTypeEnumByIndex(0).getName()));
                // Group grants must match the same approval level condition as the personal grant.
                groupQfs.and(qfs);
                DynamicObjectCollection authObjectCollection =  QueryServiceHelper.query("bcm_auth_info", selectFields,
                        groupQfs.toArray());
                if (!CollectionUtils.isEmpty(authObjectCollection)) {
                    int userGroup = Collections.min(authObjectCollection, Comparator.comparingInt(a -> Integer.parseInt(a.getString("data_auth"))))
                            .getInt("data_auth");
                    if (userAuth == null){
                        // Without a personal grant, the groups decide alone. Otherwise the smaller
                        // of the two codes wins. Example: personal 3 and group 2 give 2, which
                        // returns true.
                        value = userGroup;
                    }else {
                        value =Integer.min(value,userGroup);
                    }

                }
            }
            // True only for codes above 1, that is read only or read write as mapped by
            // PermClassEnum.
            return value > 1;
        });
    }

    /**
     * 获取指定模型下指定实体的权限类详情，结果按本次请求缓存
     *
     * @param modelId    模型
     * @param entityName 实体名称
     * @return dycs
     */
    @SdkDeprecated
    public static DynamicObject[] getTotalDimensionPermissionClass(long modelId, String entityName) {
        // Every link of the entity type in the model, memoised per thread by model and entity
        // name. Later saves in the same thread are not seen by repeat calls.
        return ThreadCache.get(
            Joiner.on('_').join(modelId, entityName, PermCacheKey.MODEL_ENTITY_PERM_CLASS),
            () -> {
                QFBuilder rangeQf = new QFBuilder("model", QCP.equals, modelId).and("entityname", QCP.equals, entityName);
                return BusinessDataServiceHelper.load("bcm_permclass_entity",
                    "entityid, permclass.id, permclass.number", rangeQf.toArray());
            });
    }

    public static DynamicObjectCollection queryTotalDimensionPermissionClass(long modelId, String entityName){
        // Plain query rows instead of loaded objects. A separate key suffix keeps them apart from
        // the array form cached above.
        return ThreadCache.get(
                Joiner.on('_').join(modelId, entityName, PermCacheKey.MODEL_ENTITY_PERM_CLASS_BY_QUERY),
                () -> {
                    QFBuilder rangeQf = new QFBuilder("model", QCP.equals, modelId).and("entityname", QCP.equals, entityName);
                    return QueryServiceHelper.query("bcm_permclass_entity",
                            "entityid, permclass.id, permclass.number", rangeQf.toArray());
                });
    }

    /**
     * 获取指定模型下指定实体指定成员的权限类详情，结果按本次请求缓存
     *
     * @param modelId    模型
     * @param entityName 实体名称
     * @return dycs
     */
    public static DynamicObject[] getTotalDimensionPermissionClass(long modelId, String entityName, List<Long> memberIds) {

        // The member list is part of the key and the key is hashed to MD5, so long id lists still
        // give a fixed-length cache key.
        String key = Joiner.on('_').join(modelId, entityName,memberIds, PermCacheKey.MODEL_ENTITY_PERM_CLASS);
        String md5Key = StringUtils.stringToMD5(key);
        return ThreadCache.get(md5Key, () -> {
            QFBuilder rangeQf = new QFBuilder("model", QCP.equals, modelId).and("entityname", QCP.equals, entityName)
                    .and("entityid", QCP.in,memberIds);
            return BusinessDataServiceHelper.load("bcm_permclass_entity", "entityid, permclass.id, permclass.number",
                    rangeQf.toArray());
        });
    }



    public static DynamicObjectCollection queryTotalDimensionPermissionClass(long modelId, String entityName,Collection<Long> memberIds){
        // Same keying as the array variant, with the query suffix so the two result shapes are
        // cached apart.
        String key = Joiner.on('_').join(modelId, entityName,memberIds, PermCacheKey.MODEL_ENTITY_PERM_CLASS_BY_QUERY);
        String md5Key = StringUtils.stringToMD5(key);
        return ThreadCache.get(md5Key,
                () -> {
                    QFBuilder rangeQf = new QFBuilder("model", QCP.equals, modelId).and("entityname", QCP.equals, entityName)
                            .and("entityid", QCP.in,memberIds);
                    return QueryServiceHelper.query("bcm_permclass_entity",
                            "entityid, permclass.id, permclass.number", rangeQf.toArray());
                });
    }

    public static DynamicObjectCollection getPermClassListFromDb(QFilter[] filter, String fields){
        // Runs the caller's filter and field list unchanged against the link table, with no
        // caching.
        return QueryServiceHelper.query("bcm_permclass_entity",fields, filter);
    }
    /**
     * 用于EXCEL录入保存权限类字段
     * @param entityName
     * @param entityId
     * @param modelId
     * @param number
     */
    public static void savePermClassForExcelInput(String entityName, Long entityId, Object modelId, String number){
        // Resolves the class by number within the model. An unknown number saves nothing and
        // raises no error.
        QFBuilder modelQf = new QFBuilder("model.id", QCP.equals, modelId);
        QFilter numberQf = new QFilter("number", QCP.equals, number);
        DynamicObject modelNumberClassEntity = BusinessDataServiceHelper.loadSingleFromCache("bcm_permissionclass", "number", modelQf.add(numberQf).toArray());
        if(modelNumberClassEntity != null){
            // The lookup uses the "model" field with no app filter, so any existing link is
            // overwritten with the class read from Excel.
            DynamicObject alreadyPermClass = PermClassEntityHelper.getPermissionClassEntity(entityName, entityId, modelId);
            if(alreadyPermClass != null){
                // The class object itself is set as the reference rather than its id.
                alreadyPermClass.set(PermClassEntityHelper.PERM_CLASS, modelNumberClassEntity);
                SaveServiceHelper.save(new DynamicObject[]{alreadyPermClass});
            } else {
                DynamicObject newPermClass = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
                newPermClass.set("entityname", entityName);
                newPermClass.set("model", modelId);
                newPermClass.set("entityid", entityId);
                newPermClass.set(PermClassEntityHelper.PERM_CLASS, modelNumberClassEntity);
                SaveServiceHelper.save(new DynamicObject[]{newPermClass});
            }
        }
    }

    /**
     * 删除权限类
     *
     * @param entityIds
     * @param modelId
     */
    public static void deleteEntities(Collection<Long> entityIds, Long modelId) {
        // Deletes every link of the given ids in the model whatever their entity name, so ids from
        // different entity types are cleared together.
        QFBuilder range = new QFBuilder("entityid", QCP.in, entityIds);
        range.and("model", QCP.equals, modelId);
        int result = DeleteServiceHelper.delete("bcm_permclass_entity", range.toArray());
        // Logs the row count reported by the delete service.
        LOGGER.info("delete permclass_entity: " + result);
    }

    /**
     * 获取维度权限方案
     *
     * @param entityName
     * @param modelId
     * @param userId
     * @return
     */
    public static ArrayListMultimap<String, Long> getPermissionMapBatch(String entityName, String modelId,String userId){
        // Uses the thread-cached query of all links for the entity type, so repeat calls in one
        // request share that query.
        DynamicObjectCollection objects = queryTotalDimensionPermissionClass(LongUtil.toLong(modelId), entityName);
        if (!CollectionUtils.isEmpty(objects)) {
            // Query rows expose the class id under "permclass.id", so that property key is passed.
            return getPermByPermClassList(modelId, userId,objects, entityName,  "permclass.id");
        }
        return ArrayListMultimap.create();
    }

    /**
     * 获取维度权限方案
     * 查询范围为memberIds
     * @param entityName
     * @param modelId
     * @param userId
     * @return
     */
    public static ArrayListMultimap<String, Long> getPermissionMapBatch(String entityName, String modelId,String userId, List<Long> memberIds){
        // Same as above, but the query is limited to the given members and cached under a key that
        // includes them.
        DynamicObjectCollection objects = queryTotalDimensionPermissionClass(LongUtil.toLong(modelId), entityName,memberIds);
        if (!CollectionUtils.isEmpty(objects)) {
            return getPermByPermClassList(modelId, userId,objects, entityName,"permclass.id");
        }
        return ArrayListMultimap.create();
    }

    /**
     * 获取维度权限方案
     *
     * @param modelId
     * @param permClass
     * @param entityName
     * @return
     */
    public static ArrayListMultimap<String, Long> getPermMapBatch(Object modelId, List<DynamicObject> permClass, String entityName) {
        // Resolves for the current request user. The model id is turned into a string for the
        // shared path.
        return getPermByPermClassList(String.valueOf(modelId),
                String.valueOf(RequestContext.get().getCurrUserId()),permClass,entityName);
    }

    /**
     * 根据实体权限类列表获取 权限-成员 映射关系
     *
     * @param modelId
     * @param userId
     * @param permClass
     * @param entityName
     * @return
     */
    private static ArrayListMultimap<String, Long> getPermByPermClassList(String modelId, String userId, List<DynamicObject> permClass, String entityName) {
        // Loaded objects passed by callers expose the class id under "permclass_id", which is the
        // default key here.
        return getPermByPermClassList(modelId,userId,permClass,entityName,"permclass_id");
    }
    /**
     * 根据实体权限类列表获取 权限-成员 映射关系
     *
     * @param modelId
     * @param userId
     * @param permClass
     * @param entityName
     * @return
     */
    private static ArrayListMultimap<String, Long> getPermByPermClassList(String modelId, String userId, List<DynamicObject> permClass, String entityName,String propertyKey) {
        ArrayListMultimap<String, Long> multimap = ArrayListMultimap.create();
        if(CollectionUtils.isEmpty(permClass)){
            return multimap;
        }
        // The property is resolved from the first element, so every element must share that type
        // and expose propertyKey.
        IDataEntityProperty dataEntityProperty = permClass.get(0).getDataEntityType().getProperties().get(propertyKey);
        List<Long> permClassIds = permClass.stream().map(object -> object.getLong(dataEntityProperty)).distinct().collect(Collectors.toList());
        // permClassIds is a List<Long> and 0L cannot narrow to int, so remove(Object) runs and
        // drops the class id 0 rather than the element at index 0.
        permClassIds.remove(0L);
        // When every link has class 0, no permission is resolved and an empty multimap is
        // returned.
        if (CollectionUtils.isEmpty(permClassIds)){
            return multimap;
        }
        // The key is built from the model, the user, the class ids, the member ids and the entity
        // name, then reduced to MD5 to bound its length. The result is cached per thread, and the
        // multimap passed in is filled inside the supplier.
        List<Object> memberIds = permClass.stream().map(object -> object.get("entityid")).collect(Collectors.toList());
        String longKey = Joiner.on('_').join(modelId,userId,permClassIds,memberIds,entityName, PermCacheKey.PERM_CLASS_DB);
        String key = StringUtils.stringToMD5(longKey);
        // On a cache hit the stored multimap is returned and the fresh one created above stays
        // empty and unused.
        return ThreadCache.get(key,
                () ->getPermByPermClassListFromDb(modelId, userId, permClass, permClassIds, multimap, dataEntityProperty));

    }

    private static ArrayListMultimap<String, Long> getPermByPermClassListFromDb(String modelId, String userId, List<DynamicObject> permClass, List<Long> permClassIds, ArrayListMultimap<String, Long> multimap, IDataEntityProperty classProperty) {
        // Class id to resolved code, so each distinct class is resolved once while the links are
        // walked.
        Map<Long,String> map = new HashMap<>(16);
        //获取用户数据权限
        String selectFields = "data_auth,authclass.id";
        // Both queries filter on the "model" field, so the model id string must parse as a long.
        QFilter filter = new QFilter("model", QCP.equals, Long.parseLong(modelId));
        filter.and(new QFilter("authclass", QCP.in, permClassIds));
        filter.and(new QFilter("users", QCP.equals, LongUtil.toLong(userId)));
        // Index 1 selects personal grants. Group grants are read separately below with index 0.
        filter.and(new QFilter("usertype", QCP.equals, UserTypeEnum.getUserTypeEnumByIndex(1).getName()));
        DynamicObjectCollection authInfos = QueryServiceHelper.query("bcm_auth_info",
                selectFields, filter.toArray());
        Map<Long, List<DynamicObject>> authInfoMap = Maps.newHashMapWithExpectedSize(authInfos.size());
        if ( null != authInfos && authInfos.size()>0) {
            IDataEntityProperty dataEntityProperty = authInfos.get(0).getDataEntityType()
                    .getProperties().get("authclass.id");
            // Grouping by class id lets getDataPermissionBatch look up a class's grants without
            // further queries.
            authInfoMap = authInfos.stream().collect(Collectors.groupingBy(e -> e.getLong(dataEntityProperty)));
        }
        //获取用户所有用户组
        String select = "usergroup.id";
        QFilter qf = new QFilter("user", QCP.equals, LongUtil.toLong(userId));
        DynamicObjectCollection groupData = QueryServiceHelper.query("bos_usergroupstaff", select, qf.toArray());
        Set<String> groups = Sets.newHashSetWithExpectedSize(groupData.size());
        if (null != groupData && groupData.size() > 0) {
            IDataEntityProperty groupDataProperty = groupData.get(0).getDataEntityType().getProperties()
                    .get("usergroup.id");
            groupData.forEach(e -> groups.add(e.getString(groupDataProperty)));
        }
        // The direct groups are expanded with their ancestors. An empty group set gives an empty
        // id set.
        Set<String> groupIds = getRelGroupIds(groups);
        // 组权限
        QFilter qfs = new QFilter("model", QCP.equals, Long.parseLong(modelId));
        qfs.and(new QFilter("authclass", QCP.in, permClassIds));
        qfs.and(new QFilter("users", QCP.in, LongUtil.toLongList(groupIds)));
        qfs.and(new QFilter("usertype", QCP.equals, UserTypeEnum.getUserTypeEnumByIndex(0).getName()));
        DynamicObjectCollection groupDataAuth = QueryServiceHelper.query("bcm_auth_info",
                selectFields, qfs.toArray());
        Map<Long, List<DynamicObject>> groupDataAuthMap = Maps.newHashMapWithExpectedSize(groupDataAuth.size());

        if (null != groupDataAuth && groupDataAuth.size() > 0) {
            IDataEntityProperty groupDataAuthProperty = groupDataAuth.get(0).getDataEntityType()
                    .getProperties().get("authclass.id");
            groupDataAuthMap = groupDataAuth.stream().collect(Collectors.groupingBy(e -> e.getLong(groupDataAuthProperty)));
        }
        Map<Long, List<DynamicObject>> finalAuthInfoMap = authInfoMap;
        Map<Long, List<DynamicObject>> finalGroupDataAuthMap = groupDataAuthMap;
        // Each link is filed under its class's code. The memo avoids resolving the same class
        // twice.
        permClass.forEach(object -> {
            long classId =object.getLong(classProperty);
            if (map.get(classId) == null) {
                String perm = getDataPermissionBatch(userId, 1, classId, modelId,
                finalAuthInfoMap,groupData, finalGroupDataAuthMap);
                multimap.put(perm, object.getLong("entityid"));
                map.put(classId, perm);
            } else {
                String perm = map.get(classId);
                multimap.put(perm, object.getLong("entityid"));
            }
        });
        return multimap;
    }

    /**
     * Applies the rules of getDataPermission to data already loaded and grouped by class. Only the
     * first personal grant of a class is used.
     */
    public static String getDataPermissionBatch(String userid, int userType, Long PermissionClassId,String modelId,
                                                Map<Long, List<DynamicObject>> authInfoMap,
                                                DynamicObjectCollection groupData,
                                                Map<Long, List<DynamicObject>> groupDataAuthMap) {
        List<DynamicObject> data = authInfoMap.get(PermissionClassId);
        // A personal "1" is final and is returned before group grants are considered.
        if ( data != null && data.size()>0 && "1".equals(data.get(0).getString("data_auth"))){
            return "1";
        }
        // A user without groups relies only on the personal grant, or gets "1" when there is none.
        if (groupData.size() == 0){
            if (null != data && data.size()>0) {
                return data.get(0).getString("data_auth");
            }else {
                return "1";
            }
        }
        List<DynamicObject> groupDataAuth = groupDataAuthMap.get(PermissionClassId);
        if (null != groupDataAuth && groupDataAuth.size()!=0) {
            if (null != data && data.size()>0) {
                int user = data.get(0).getInt("data_auth");
                int userGroup =
                        Collections.min(groupDataAuth,
                                Comparator.comparingInt(a -> Integer.parseInt(a.getString("data_auth")))).getInt("data_auth");
                // Example: personal 3 and group grants 2 and 3 give min(3, 2) = 2, returned as
                // "2".
                return String.valueOf(Integer.min(user,userGroup));
            }else {
                return Collections.min(groupDataAuth,
                        Comparator.comparingInt(a -> Integer.parseInt(a.getString("data_auth"))))
                        .getString("data_auth");
            }
        } else {
            if ( null != data && data.size()>0){
                return data.get(0).getString("data_auth");
            }
        }
        // Reached when the user is in groups but neither the user nor any group holds a grant for
        // the class.
        return "1";
    }

    /**
     * 筛选出不在权限映射中的成员id
     * @param entityName
     * @param modelId
     * @param multimap
     * @return
     */
    public static List<Long> filterNoDistributePermMemb(String entityName, long modelId, ArrayListMultimap<String, Long> multimap){
        // Returns the ids of the entity type's rows in the model that appear in no bucket of the
        // multimap, whatever the code.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper
                .query(entityName, "id", new QFilter[] {new QFilter("model", QCP.equals, modelId)});
        // multimap.values().contains scans every value for each row, so the cost grows with rows
        // times mapped ids.
        return dynamicObjectCollection.stream().filter(e ->!multimap.values().contains(e.get("id"))).map(s -> s.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 实体是否有读权限
     * @param entityName
     * @param modelId
     * @param entityId
     * @return
     */
    public static boolean isHasReadPerm(String entityName, Long modelId, Long entityId){
        // True only when the entity sits in the read-only bucket. An entity without a class link
        // is not in any bucket and gets false.
        ArrayListMultimap<String, Long> map = getPermissionMapBatch(entityName, modelId.toString(), RequestContext.get().getUserId());
        List<Long> list = map.get(PermClassEnum.READONLY.value);
        return list.contains(entityId);
    }

    /**
     * 实体是否有写权限
     * @param entityName
     * @param modelId
     * @param entityId
     * @return
     */
    public static boolean isHasWritePerm(String entityName, Long modelId, Long entityId){
        // Write access is inferred as neither no-permission nor read-only. An entity with no class
        // link is in neither bucket, so it counts as writable.
        return !isNoPerm(entityName, modelId, entityId) && !isHasReadPerm(entityName,modelId,entityId);
    }
    /**
     * 实体是否有读权限
     * @param entityName
     * @param modelId
     * @param entityIds
     * @return
     */
    public static boolean isHasReadPerm(String entityName, Long modelId, List<Long> entityIds){
        // True as soon as one id is in the read-only bucket. An empty list gives false.
        ArrayListMultimap<String, Long> map = getPermissionMapBatch(entityName, modelId.toString(), RequestContext.get().getUserId());
        List<Long> list = map.get(PermClassEnum.READONLY.value);
        for (Long id : entityIds) {
            if (list.contains(id)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 实体是否无权限
     * @return
     */
    public static boolean isNoPerm(String entityName, Long modelId, Long entityId){
        // True only when the entity was resolved to code "1" under its class.
        ArrayListMultimap<String, Long> map = getPermissionMapBatch(entityName, modelId.toString(), RequestContext.get().getUserId());
        List<Long> list = map.get(PermClassEnum.NOPERM.value);
        return list.contains(entityId);
    }

    /**
     * 获取无权维度可过滤成员
     * @param modelId
     * @return
     */
    public static QFilter getNoPermMemberFilter(Long modelId){
        // Looks up the entity dimension of the model by its preset number and hands the
        // filter-building to the model's permission service.
        long dimId = MemberReader.getDimensionIdByNum(LongUtil.toLong(modelId), PresetConstant.ENTITY_DIM);
        return PermissionServiceImpl.getInstance(modelId).getWritePermFilter(dimId, "bcm_entitymembertree", "org");
    }

    /**
     * The codes are ordered so that a smaller value is more restrictive, which is why permission
     * merging elsewhere takes the minimum.
     */
    public  enum PermClassEnum{
        /**
         * 读写
         */
        READWRITE(new MultiLangEnumBridge("读写", "PermClassEntityHelper_1", "fi-bcm-business"), "3"),
        /**
         * 只读
         */
        READONLY(new MultiLangEnumBridge("只读", "PermClassEntityHelper_2", "fi-bcm-business"), "2"),
        /**
         * 无权
         */
        NOPERM(new MultiLangEnumBridge("无权", "PermClassEntityHelper_3", "fi-bcm-business"), "1");
        private String name;
        private String value;
        private MultiLangEnumBridge bridge;
        PermClassEnum(MultiLangEnumBridge bridge,String value){
            this.bridge=bridge;
            this.value=value;
        }

        /**
         * Returns the localized label through the bridge, loaded on each call.
         */
        public String getName(){
            return bridge.loadKDString();
        }

        public String getValue() {
            return value;
        }
        /**
         * Looks up the constant by its code string. An unknown code throws RuntimeException rather
         * than returning null.
         */
        public static PermClassEnum getPermTypeByVal(String val){
            for(PermClassEnum p : PermClassEnum.values()){
                if(p.getValue().equals(val)){
                    return p;
                }
            }
            throw new RuntimeException("error permEnum value : "+ val) ;
        }
    }
}
