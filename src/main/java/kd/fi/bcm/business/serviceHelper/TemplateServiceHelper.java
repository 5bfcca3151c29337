/*
 * Looks up, caches and maps the templates of one consolidation model. Each template is cached as a
 * serialized TemplateModel in the app cache under its id. Each model also has a Template2AcctModel
 * that maps template ids to the account member numbers they contain. That map is kept in the app
 * cache under "Template2AcctModel" plus the model id, and in a global node cache under the same
 * key, and getTemplateIdsByIncludeAccts uses it to find templates by account. Cache writes update
 * the app cache, drop the report Redis entry and the global entry, then publish an MQ
 * invalidation. Plain queries return valid template ids and the highest-version template for each
 * group.
 */
package kd.fi.bcm.business.serviceHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.template.model.Template2AcctModel;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;

public class TemplateServiceHelper {


    /**
     * Resolved by name at runtime in setDefaultTemplate, so this class has no compile-time
     * reference to the import class.
     */
    private final static String templateimport_class_path = "kd.fi.bcm.formplugin.template.TemplateImport";
    private final static String templateimport_method_name = "importTemplates";

    public static void setDefaultTemplate(DynamicObject model, ApplicationTypeEnum app) {
        try {
            // The class is created with its no-arg constructor, and importTemplates is called with
            // the model, the app and false.
            Class<?> clazz = (Class<?>) Class.forName(templateimport_class_path);
            Object obj = clazz.newInstance();
            Method method = clazz.getMethod(templateimport_method_name, DynamicObject.class, ApplicationTypeEnum.class, boolean.class);
            method.invoke(obj, model, app, false);
        } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | InvocationTargetException
                | IllegalAccessException e) {
            // Any reflection failure is rethrown unchecked, including an exception thrown inside
            // importTemplates, which arrives wrapped in InvocationTargetException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true only when a row exists and its isfintemplate flag is false. An unknown id also
     * gives false, so false does not prove the template is a financial one.
     */
    public static boolean isNotFinTemplate(Object pk) {
        DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "isfintemplate", new QFilter[] {new QFilter("id", "=", pk)});
        if (template != null) {
            return !template.getBoolean("isfintemplate");
        }
        return false;
    }

    public static TemplateModel getTemplateModelById(Object templateId) {
        return TemplateUtil.getTemplateModel(templateId);
    }

    /**
     * Returns the models found in the app cache, paired with the ids that had no cached entry, so
     * the caller can load only the misses. Duplicate ids collapse in the set first.
     */
    public static Pair<List<TemplateModel>, Collection<Object>> getTemplateModelsFromCache(Collection<?> ids){
        List<TemplateModel> templates = new ArrayList<>();
        Set<Object> idSet = new HashSet<>(ids);
        idSet.forEach(id -> {
             String templateSerial = AppCacheServiceHelper.get(id.toString(),String.class);
             if(!StringUtils.isEmpty(templateSerial)){
                 TemplateModel model = (TemplateModel)ObjectSerialUtil.deSerializedBytes(templateSerial);
                 templates.add(model);
             }
        });

        // Ids whose model was found are taken out, so the set returned holds only the misses.
        templates.forEach(t->idSet.remove(t.getId()));

        return Pair.onePair(templates,idSet);
    }

    @SdkDeprecated
    public static void removeTemplateModelCacheByIds(Object modelId, Object... ids) {
        // The mapping is read before any entry is removed. It is then pruned and written back to
        // the app cache, the global node is dropped and other nodes are told through MQ.
        Template2AcctModel mapModel = getTemplate2AcctModelFromRedis(modelId);
        for (Object id : ids) {
            String idStr = id.toString();
            AppCacheServiceHelper.remove(idStr);
            ReportRedisCache.removeTemplateModelFromCache(id);
            GlobalCacheServiceHelper.invalidateTemplateModel(idStr);
        }
        if (mapModel != null) {
            // All ids are removed from the account mapping at once, so their account sets no
            // longer match in getTemplateIdsByIncludeAccts.
            mapModel.remove(ids);
            AppCacheServiceHelper.put("Template2AcctModel" + modelId, ObjectSerialUtil.toByteSerialized(mapModel));
        }
        GlobalCacheServiceHelper.invalidateAllCurrentCache("Template2AcctModel" + modelId);
        MQMessagePublisherServiceHelper.publishInvalidateTemplateModel(
                Arrays.stream(ids).map(Object::toString).collect(Collectors.toList()));
    }

    /**
     *
     * 丰富为全模板信息,缓存之
     *
     */
    public static void cacheTemplateWholeModel(TemplateModel... models){
        // Each model is stored under its id as a string. The older copies in the report Redis
        // cache and the global cache are dropped so readers reload the new one.
        List<String> ids = new ArrayList<>(models.length);
        for(TemplateModel model: models) {
            AppCacheServiceHelper.put(""+model.getId(), ObjectSerialUtil.toByteSerialized(model));
            ReportRedisCache.removeTemplateModelFromCache(model.getId());
            GlobalCacheServiceHelper.invalidateTemplateModel("" + model.getId());
            ids.add("" + model.getId());
        }
        MQMessagePublisherServiceHelper.publishInvalidateTemplateModel(ids);

        // The first model's model id is used for every model passed, so all models in one call
        // must belong to the same consolidation model. With no models, models[0] throws
        // ArrayIndexOutOfBoundsException after an empty invalidation has been published.
        Template2AcctModel mapModel = getTemplate2AcctModelFromRedis(models[0].getModelId());
        if (mapModel != null) {
            for (TemplateModel model : models) {
                // Type 2 templates are kept out of the account mapping, matching
                // queryAllValidataTemplateIds, which excludes type "2" when the map is first
                // built.
                if (model.getTemplateType() != 2) {
                    mapModel.putPair(model.getId(), findAcctNumbsInTemplateModel(model));
                }

            }
            AppCacheServiceHelper.put("Template2AcctModel" + models[0].getModelId(), ObjectSerialUtil.toByteSerialized(mapModel));
        }

        // The global mapping node is invalidated only when the first model is not type 2, since
        // that map was not touched for type 2 templates.
        if (models[0].getTemplateType() != 2) {
            GlobalCacheServiceHelper.invalidateAllCurrentCache("Template2AcctModel" + models[0].getModelId());
        }

    }

    /**
     * Returns the ids of templates in the model whose version status is "1" and whose template
     * type is not "2". The parameters bind by position to the three placeholders, and the result
     * set callback fills the list and returns null.
     */
    public static List<Long> queryAllValidataTemplateIds(Object modelId){

        StringBuilder sql = new StringBuilder("select fid from t_bcm_template where FModelid =? and FVersionstatus = ?  and FTemplatetype != ?");

        SqlParameter[] params =new SqlParameter[3];
        params[0] = new SqlParameter(":FModelid", java.sql.Types.BIGINT, modelId);
        params[1] = new SqlParameter(":FVersionstatus",java.sql.Types.VARCHAR, "1");
        params[2] = new SqlParameter(":FTemplatetype",java.sql.Types.VARCHAR, "2");

        List<Long> list = new ArrayList<>();

        DB.query(BCMConstant.DBROUTE, sql.toString(), params, (rs) -> {
            while(rs.next()) {
                list.add(rs.getLong("fid"));
            }

            return null;
        });

        return list;
    }

    /**
     *
     * 根据包含的科目编码获取满足条件的模板信息
     *
     */
    public static Pair<List<Long>,Set<String>> getTemplateIdsByIncludeAccts(Set<String> acctNums, Object modelId){

        // Looks in the global node cache first. On a miss it tries the app cache, and if that is
        // empty it builds the map from every valid template and stores it in the app cache before
        // returning it.
        Template2AcctModel model = (Template2AcctModel)
                                         GlobalCacheServiceHelper.getOrLoadNode("Template2AcctModel" + modelId, () -> {
                Template2AcctModel cache = getTemplate2AcctModelFromRedis(modelId);
                if (cache == null) {
                    List<Long> ids1 = queryAllValidataTemplateIds(modelId);
                    List<TemplateModel> templates = TemplateRangeService.getWholeTemplateModels(ids1);
                    Template2AcctModel newmodel = new Template2AcctModel();
                    for (TemplateModel template : templates) {
                        newmodel.putPair(template.getId(), findAcctNumbsInTemplateModel(template));
                    }
                    AppCacheServiceHelper.put("Template2AcctModel" + modelId, ObjectSerialUtil.toByteSerialized(newmodel));
                    return newmodel;
                }
                return cache;
            });

        List<Long> ids = new ArrayList<>();
        Set<String> acctNumSet = new HashSet<>();

        // A template is taken once, as soon as any wanted account number is in its set, and the
        // break stops it being added again. For example, with wanted {A,B}, template 1 holding
        // {A,C} and template 2 holding {D}, the result is ids [1] and accounts {A,C}.
        model.iterator().forEachRemaining(t->{
            for(String numb : acctNums){
                if(t.getValue().contains(numb)) {
                    ids.add(Long.valueOf(t.getKey()));
                    acctNumSet.addAll(t.getValue());
                    break;
                }
            }
        });

        return Pair.onePair(ids,acctNumSet);
    }

    /**
     * Returns null when nothing or an empty string is cached for the model.
     */
    public static Template2AcctModel getTemplate2AcctModelFromRedis(Object modelId) {
        String cache = AppCacheServiceHelper.get("Template2AcctModel" + modelId, String.class);
        if (StringUtils.isNotEmpty(cache)) {
            return (Template2AcctModel) ObjectSerialUtil.deSerializedBytes(cache);
        }
        return null;
    }

    private static Set<String> findAcctNumbsInTemplateModel(TemplateModel template){
        // Collects the members of the account dimension that the template's ranges cover.
        return TemplateRangeService.findMembsBySpecificDim(DimTypesEnum.ACCOUNT.getNumber(), template);
    }

    public static Map<Object, DynamicObject> getTemplates(Object[] tempIds) {

        QFilter filter = new QFilter("id", "in", tempIds);

        // Loads number, name and catalog name for the given ids, keyed by primary key, through the
        // business data cache.
        return BusinessDataServiceHelper.loadFromCache("bcm_templateentity", "number,name,templatecatalog.name",
                new QFilter[] {filter});
    }

    /**
     * 获得组id与最新版本模板id映射map
     */
    public static Map<Long,Long> getGroupId2LastTempIdMap(long modelId){
        // Only fixed and dynamic templates with status "1" are read, sorted by version number from
        // highest to lowest.
        DynamicObjectCollection tpls = QueryServiceHelper.query("bcm_templateentity",
                "id,number,name,group,versionnumber",
                new QFilter[]{
                        new QFilter("model","=",modelId),
                        new QFilter("templatetype","in", Arrays.asList(String.valueOf(TemplateTypeEnum.FIX.getType()),String.valueOf(TemplateTypeEnum.DYNA.getType()))),
                        new QFilter("status","=","1")
                },"versionnumber desc");
        Map<Long,Long> map = new HashMap<>(16);
        tpls.forEach(t ->{
            // Because of the descending sort, putIfAbsent keeps the first row of each group, which
            // is its highest version. For example, group 7 with versions 3 and 2 maps to the id of
            // version 3.
            map.putIfAbsent(t.getLong("group"),t.getLong("id"));
        });
        return map;
    }

    public static Map<Long,DynamicObject> getGroupId2LastTempMap(long modelId, List<String> temps){
        QFilter filter = new QFilter("model","=",modelId);
        QFilter filter1 = new QFilter("templatetype","in", Arrays.asList(String.valueOf(TemplateTypeEnum.FIX.getType()),String.valueOf(TemplateTypeEnum.DYNA.getType())));
        QFilter filter2 = new QFilter("status","=","1");
        QFilter[] filters = {filter,filter1,filter2};
        // A null or empty number list adds no number filter, so every template of the model is
        // considered.
        if(CollectionUtils.isNotEmpty(temps)){
            QFilter filter3 = new QFilter("number","in", temps);
            filters = new QFilter[]{filter,filter1,filter2,filter3};
        }
        DynamicObjectCollection tpls = QueryServiceHelper.query("bcm_templateentity",
                "id,number,name,group,versionnumber",
                filters,
                "versionnumber desc");
        Map<Long,DynamicObject> map = new HashMap<>(16);
        tpls.forEach(t ->{
            // Keeps the whole row of the highest version in each group rather than just its id.
            map.putIfAbsent(t.getLong("group"),t);
        });
        return map;
    }

    public static Map<Long,DynamicObject> getGroupId2LastTempMap4AEF(long modelId, List<String> temps){
        QFilter filter = new QFilter("model","=",modelId);
        QFilter filter1 = new QFilter("templatetype","in", Arrays.asList(String.valueOf(TemplateTypeEnum.FIX.getType()),String.valueOf(TemplateTypeEnum.DYNA.getType())));
        // Unlike getGroupId2LastTempMap there is no status filter, so the newest version in each
        // group is chosen whatever its status.
        QFilter[] filters = {filter,filter1};
        if(CollectionUtils.isNotEmpty(temps)){
            QFilter filter3 = new QFilter("number","in", temps);
            filters = new QFilter[]{filter,filter1,filter3};
        }
        DynamicObjectCollection tpls = QueryServiceHelper.query("bcm_templateentity",
                "id,number,name,group,versionnumber",
                filters,
                "versionnumber desc");
        Map<Long,DynamicObject> map = new HashMap<>(16);
        tpls.forEach(t ->{
            // As above, the first row per group in descending version order wins.
            map.putIfAbsent(t.getLong("group"),t);
        });
        return map;
    }
}
