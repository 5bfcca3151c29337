/*
 * Reads and upgrades configuration parameters for consolidation models, with model id 0 standing
 * for the global scope. Most boolean and string reads go to the service returned by
 * ConfigProxyHelper.get(). Other parameters are read as JSON from ParamSettingServiceHelper.
 * Several of those readers have a fallback for when the JSON read throws: they load the stored
 * epbs_preset_param entry row for the model, rewrite its scalar "params" value as JSON, save it,
 * drop the epbs app-cache entry and return the old value. batchUpgradeConfig creates the
 * bcm_configsetting records a model lacks from the ConfigEnum definitions and can then rebuild
 * bcm_adjustbiztypeconfig. Values are cached in the app cache under "modelId.key" keys, and scene
 * and alias settings in ThreadCache.
 */
package kd.fi.bcm.business.serviceHelper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingService;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.config.BatchConfigModel;
import kd.fi.bcm.business.config.CmConfigAdapterService;
import kd.fi.bcm.business.config.ConfigModel;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.config.CM053SettingEnum;
import kd.fi.bcm.common.config.CM053TypeEnum;
import kd.fi.bcm.common.config.SamePeriodLastYearVo;
import kd.fi.bcm.common.config.SceneSettingVo;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;

public class ConfigServiceHelper {

    /**
     * Within this class, only the error path of getIsDeleteRecordWithReset writes to this logger.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ConfigServiceHelper.class);

    private static final String CONFIG = "config";

    private static final String NUMBER = "number";

    private static final String MODEL = "model";

    private static final String ID = "id";

    private static final String JSON = "json";

    /**
     * getBoolParam(Long, String) sends keys in this list to the three-argument proxy getBool with
     * the "config" child, unless the proxy is a CmConfigAdapterService, which gets the plain
     * two-argument call.
     */
    private static final List<String> JSON_BOOLEAN_CONFIG = Arrays.asList("CM004", "CM021", "CM030", "CM034", "CM041", "CM043","CM053", "CM056","isSupportNewMytemplate");


    /**
     * Model id 0 is the global scope, as in getStringParamNoModel, getJsonParamNoModel, isHwApp
     * and getMqDoNothing.
     */
    public static boolean getGlobalBoolParam(String key) {
        return ConfigProxyHelper.get().getBool(0L, key);
    }

    public static String getStringParam(Long modelId, String paramNum) {
        return ConfigProxyHelper.get().getString(modelId, paramNum);
    }

    /**
     * Returns defaultValue when nothing is stored for the parameter or the read throws. When JSON
     * exists but lacks the key, fastjson's getInteger returns null rather than defaultValue.
     */
    public static Integer getIntegerParam(Long modelId, String paramNum,String key,Integer defaultValue) {
        try {
            JSONObject jsonObject = ParamSettingServiceHelper.getJSON(modelId, paramNum);
            if(jsonObject == null){
                return defaultValue;
            } else {
                return jsonObject.getInteger(key);
            }
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static String getStringParamNoModel(String paramNum) {
        return ConfigProxyHelper.get().getString(0L, paramNum);
    }

    /**
     * Resolves the model number to its id through MemberReader, then uses the id-based dispatch
     * below.
     */
    public static boolean getBoolParam(String modelNumber, String key) {
        Long modelId = MemberReader.findModelIdByNum(modelNumber);
        return getBoolParam(modelId, key);
    }

    public static String getAdjustContinueType(Long modelid) {
        return ConfigProxyHelper.get().getAdjustContinueType(modelid);
    }

    public static BigDecimal getAdjustBalance(Long modelid) {
        return ConfigProxyHelper.get().getAdjustBalance(modelid);
    }

    /**
     * Dispatch order matters: listed JSON keys are checked first, then CM012 reads its "params"
     * child, then CM055 reads "isopen" through getCM055, which can convert legacy data. Every
     * other key goes to the plain proxy getBool. Example: "CM030" with a non-adapter proxy becomes
     * getBool(modelid, "CM030", "config").
     */
    public static boolean getBoolParam(Long modelid, String key) {
        if (JSON_BOOLEAN_CONFIG.contains(key)) {
            if (ConfigProxyHelper.get() instanceof CmConfigAdapterService) {
                return ConfigProxyHelper.get().getBool(modelid, key);
            }
            return ConfigProxyHelper.get().getBool(modelid, key, CONFIG);
        }
        if ("CM012".equals(key)) {
            return ConfigProxyHelper.get().getBoolChildParam(modelid, key, "params");
        }
        // 上期余额结转配置
        if("CM055".equals(key)){
            // 存量数据需要兼容继续使用
            return getCM055(modelid,"isopen");
        }
        // 走新参数
        return ConfigProxyHelper.get().getBool(modelid, key);
    }

    /**
     * CM055 and isDeleteRecordWithReset are handled locally before the generic child read. For
     * isDeleteRecordWithReset, filedKey is matched against each row's controlrange, and the
     * default is true.
     */
    public static boolean getBoolParam(Long modelid, String key,String filedKey) {
        if ("CM055".equals(key)) {
            return getCM055(modelid,filedKey);
        }
        if ("isDeleteRecordWithReset".equals(key)) {
            return getIsDeleteRecordWithReset(modelid,filedKey);
        }
        return ConfigProxyHelper.get().getBool(modelid, key,filedKey);
    }

    public static Pair<Object,Set<String>> getCfgWithExpOrg(long modelId, String key) {
        return ConfigProxyHelper.get().getCfgWithExpOrg(modelId,key);
    }

    public static boolean getCM012InitPeriodStatus(Long modelId) {
        return  ConfigProxyHelper.get().getCM012InitPeriodStatus(modelId);
    }

    /**
     * Same CM055 diversion as getBoolParam, so callers that ask for a child of CM055 also get the
     * legacy conversion.
     */
    public static boolean getBoolChildParam(Long modelid, String key, String childKey) {
        if ("CM055".equals(key)) {
            return getCM055(modelid,childKey);
        }
        return ConfigProxyHelper.get().getBoolChildParam(modelid, key, childKey);
    }

    /**
     * Boolean passes through; a String is true only for "true" in any case or for "1"; an Integer
     * is true only when it equals 1. Anything else is false, including null, a Long 1 or "yes".
     * Example: "TRUE" gives true, "0" gives false, 1L gives false.
     */
    public static boolean resolverConfigParam(Object result) {
        if (result instanceof Boolean) {
            return (Boolean) result;
        } else if (result instanceof String) {
            return "true".equalsIgnoreCase(result.toString()) || "1".equals(result.toString());
        } else if (result instanceof Integer) {
            return (Integer) result == 1;
        }
        return false;
    }

    /**
     * Null values are never cached. The key is modelid + "." + key, so model 12 and "CM004" give
     * "12.CM004", the same form that remove() evicts.
     */
    public static void cacheIt(Long modelid, String key, Object value) {
        if (value != null) {
            AppCacheServiceHelper.put(modelid + "." + key, value);
        }
    }

    /**
     * The child variant adds a third segment, for example "12.CM004.config". remove(modelId, key)
     * does not evict these keys.
     */
    public static void cacheIt(Long modelid, String key, String childKey, Object value) {
        if (value != null) {
            AppCacheServiceHelper.put(modelid + "." + key + "." + childKey, value);
        }
    }

    /**
     * The app-cache key is modelId + "." + key with the flag appended directly, with no separator:
     * (5, "CM004", "x") gives "5.CM004x". A hit is returned at once. On a miss, the supplier runs
     * as the ThreadCache loader. A non-null result is then written back under the flagless
     * "modelId.key".
     */
    public static Object getCacheOrLoad(long modelId, String key, String flag, Supplier<Object> sp) {
        StringBuilder appCacheKey = new StringBuilder().append(modelId).append(".").append(key);
        if (StringUtils.isNotBlank(flag)) {
            appCacheKey.append(flag);
        }
        Object value = AppCacheServiceHelper.get(appCacheKey.toString());
        if (Objects.nonNull(value)) {
            return value;
        }
        // append mutates the same builder, so the thread key is the app key plus "ThreadCache".
        // This is why the app-cache lookup must run before this line.
        value = ThreadCache.get(appCacheKey.append("ThreadCache").toString(), sp::get);
        ConfigServiceHelper.cacheIt(modelId, key, value);
        return value;
    }


    /**
     * 模型升级时，根据配置设置项升级配置值
     *
     * @param modelId
     */
    public static void upgradeConfig(Object modelId) {
        // Upgrades a single model and skips the rebuild of the adjust business-type configuration.
        batchUpgradeConfig(Collections.singletonList(modelId), false);
    }

    /**
     * 模型升级时，根据配置设置项升级配置值
     *
     * @param modelIds
     */
    public static void batchUpgradeConfig(List<Object> modelIds, boolean isUpdateOldChildConfig) {
        // Collects the parent records and the child records to create in separate lists. Parents
        // are saved first. The stored settings are loaded for the given models and for model 0, so
        // the global pass below also sees which global numbers already exist.
        List<BatchConfigModel> batchConfigModels = new ArrayList<>(10);
        List<DynamicObject> configdys = new ArrayList<>(10);
        List<DynamicObject> childrenConfigdys = new ArrayList<>(10);
        // 获取全局配置配置项
        List<ConfigModel> globalConfigs = ConfigEnum.getGlobalConfigData().stream().map(p -> new ConfigModel(p)).collect(Collectors.toList());
        // 获取本地配置配置项，如果是子配置项组，则收集子配置项内容方便性能操作
        List<ConfigModel> localConfigs = ConfigEnum.getLocalConfigData().stream().map(p -> {
            ConfigModel configModel = new ConfigModel(p);
            // Only definitions with a child group contribute batch models; updateChildConfig uses
            // these later.
            if (configModel.hasChildConfig()) {
                batchConfigModels.add(configModel.getBatchConfigModel());
            }
            return configModel;
        }).collect(Collectors.toList());
        // 获取模型本地配置
        Map<Long, List<DynamicObject>> configs = BusinessDataServiceHelper.loadFromCache("bcm_configsetting", new QFilter[]{new QFilter(MODEL, QCP.in, modelIds).or(MODEL, QCP.equals, 0L)}).values().stream().collect(Collectors.groupingBy(config -> config.getLong(MODEL + ".id")));
        // 创建本地配置
        createConfigDy(modelIds, configs, localConfigs, configdys, childrenConfigdys);
        // 创建全局配置
        createConfigDy(Collections.singletonList(0L), configs, globalConfigs, configdys, childrenConfigdys);
        // Both saves share one transaction. On any failure the transaction is marked for rollback
        // and the error is rethrown as KDBizException carrying the throwable's text, so no partial
        // set of new records persists.
        try (TXHandle tx = TX.required()) {
            try {
                if (!configdys.isEmpty()) {
                    SaveServiceHelper.save(configdys.toArray(new DynamicObject[0]));
                }

                if (!childrenConfigdys.isEmpty()) {
                    SaveServiceHelper.save(childrenConfigdys.toArray(new DynamicObject[0]));
                }
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(ThrowableHelper.toString(e));
            }
        }
        //升级调整事务类型配置表
        if(isUpdateOldChildConfig){
            // Runs after the transaction above has closed, in its own transaction, so a failure
            // here does not undo the created settings.
            updateChildConfig(modelIds,batchConfigModels);
        }
    }

    /**
     * Loads every stored bcm_adjustbiztypeconfig record of the models with all fields and groups
     * them by model. For each model it builds a fresh record per batch definition and merges
     * display values from a stored record with the same number. It then deletes all stored records
     * of the models and saves the rebuilt ones. Model ids are parsed from their string form, so
     * each must be a number or a numeric string.
     */
    public static void updateChildConfig(List<Object> modelIds,List<BatchConfigModel> batchConfigModels){
        Map<Long, List<DynamicObject>> batchConfigMap = Arrays.stream(BusinessDataServiceHelper.load("bcm_adjustbiztypeconfig", String.join(",", EntityMetadataCache.getDataEntityType("bcm_adjustbiztypeconfig").getAllFields().keySet()), new QFilter[]{new QFilter(MODEL, QCP.in, modelIds),})).collect(Collectors.groupingBy(p -> p.getLong("model.id")));
        Map<String, DynamicObject> modelConfigMap = new HashMap<>();
        List<DynamicObject> toSaveDy = new ArrayList<>(10);
        for (Object modelId : modelIds) {
            // Cleared per model so a record stored for one model is never merged into another. If
            // numbers repeat within a model, the record put later wins.
            modelConfigMap.clear();
            batchConfigMap.getOrDefault(Long.parseLong(modelId.toString()), new ArrayList<>()).stream().forEach(p -> modelConfigMap.put(p.getString(NUMBER), p));
            batchConfigModels.stream().forEach(p -> {
                // toDy builds the record from the definition defaults; index 0 is the record that
                // is saved.
                DynamicObject newDy = p.toDy(modelId)[0];
                if (modelConfigMap.containsKey(p.getNumber())) {
                    repairBatchConfigModel(newDy, modelConfigMap.get(p.getNumber()));
                }
                toSaveDy.add(newDy);
            });

        }
        try (TXHandle tx = TX.required()) {
            try {
                // The delete comes before the save in the same transaction. A failed save rolls
                // back the delete as well, so the old records remain.
                DeleteServiceHelper.delete("bcm_adjustbiztypeconfig", new QFilter[]{new QFilter(MODEL, QCP.in, modelIds), });
                SaveServiceHelper.save(toSaveDy.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(ThrowableHelper.toString(e));
            }
        }
    }

    /**
     * Mutates newConfigDy's entries. An entry whose businesstypevalue also exists in the stored
     * record takes the stored isshow, presetname, showname and entrydescription. Stored entries
     * with no match are appended. Example: new A, B with stored A, C gives A with stored values, B
     * with defaults, and an appended C. The return value is the stored record, not the merged one.
     */
    private static DynamicObject repairBatchConfigModel(DynamicObject newConfigDy, DynamicObject configDy) {
        DynamicObjectCollection childConfigs = newConfigDy.getDynamicObjectCollection("entryentity");
        Map<String, DynamicObject> containconfigs = new HashMap<String, DynamicObject>(10);
        configDy.getDynamicObjectCollection("entryentity").forEach(p -> containconfigs.put(p.getString("businesstypevalue"), p));
        childConfigs.forEach(childConfig -> {
            // Removing the matched entry leaves only unmatched stored entries in the map for the
            // append step below.
            DynamicObject oldDy = containconfigs.remove(childConfig.getString("businesstypevalue"));
            if (oldDy != null) {
                childConfig.set("isshow", oldDy.get("isshow"));
                childConfig.set("presetname", oldDy.get("presetname"));
                childConfig.set("showname", oldDy.get("showname"));
                childConfig.set("entrydescription", oldDy.get("entrydescription"));
            }
        });
        containconfigs.forEach((p, v) -> {
            DynamicObject newDy = childConfigs.addNew();
            newDy.set("isshow", v.get("isshow"));
            newDy.set("presetname", v.get("presetname"));
            newDy.set("showname", v.get("showname"));
            newDy.set("entrydescription", v.get("entrydescription"));
            newDy.set("businesstypevalue", v.get("businesstypevalue"));
        });
        return configDy;
    }

    /**
     * 创建dy配置项
     *
     * @param modelIds  模型ID
     * @param configs   数据库中已有配置项
     * @param modelList 模块配置项
     * @param configdys 待创建配置项Dy
     */

    private static void createConfigDy(List<Object> modelIds, Map<Long, List<DynamicObject>> configs, List<ConfigModel> modelList, List<DynamicObject> configdys, List<DynamicObject> childrenConfigdys) {
        // For each model, only definitions whose number is not yet stored produce records.
        // Existing records are never overwritten. Index 0 is the parent record, and index 1 is the
        // child record for definitions with a child group.
        modelIds.stream().forEach(modelId -> {
            Long model = Long.parseLong(modelId.toString());
            // A model with no stored settings gets an empty list, so every definition is created
            // for it.
            List<String> existConfig = configs.get(model) == null ? new ArrayList<>(10) : configs.get(model).stream().map(config -> config.getString(NUMBER)).collect(Collectors.toList());
            modelList.forEach(p -> {
                if (!existConfig.contains(p.getNumber())) {
                    DynamicObject[] dynamicObjects = p.toDy(model);
                    // Seeds the app cache with the definition's isConfig value under
                    // "model.number", so reads can find it without loading the new record.
                    cacheIt(model, p.getNumber(), p.isConfig());
                    configdys.add(dynamicObjects[0]);
                    if (p.hasChildConfig()) childrenConfigdys.add(dynamicObjects[1]);
                }
            });
        });
    }

    /**
     * A null filter loads every bcm_configsetting row. Rows with an empty name are left unchanged
     * but are still saved with the rest. Name and description are replaced by multilingual values
     * looked up by the row's number.
     */
    public static void transConfig() {
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_configsetting", "id,name,number,description", null);
        for (DynamicObject dy : dys) {
            String name = dy.getString("name");
            String number = dy.getString("number");
            String description = dy.getString("description");
            if (StringUtils.isNotEmpty(name)) {
                Map<Lang, String> trans_name = ConfigModel.getLanguageTranslate(name, number);
                Map<Lang, String> trans_des = ConfigModel.getLanguageTranslateDesc(description, number);
                dy.set("name", LanguageUtil.getName(name, trans_name));
                dy.set("description", LanguageUtil.getName(description, trans_des));

            }
        }
        SaveServiceHelper.save(dys);
    }

    @SdkDeprecated
    public static boolean isHwApp() {
        // P002 is not in JSON_BOOLEAN_CONFIG and is not special-cased, so this becomes the plain
        // proxy getBool(0, "P002").
        return getBoolParam(0L, "P002");
    }

    /**
     * 清除配置项缓存
     *
     * @param modelId
     * @param key
     */
    public static void remove(Long modelId, String key) {
        // Evicts only the two-part "modelId.key" entry, not the three-part child keys written by
        // cacheIt.
        AppCacheServiceHelper.remove(modelId + "." + key);
    }

    /**
     * 获取配置项的附加信息
     *
     * @param modelId,configNumber
     */
    public static Map<String, Object> getAdditionFieldMap(Long modelId, String configNumber) {
        QFBuilder configBuilder = new QFBuilder();
        configBuilder.add(new QFilter("model", "=", modelId));
        configBuilder.add(new QFilter("number", "=", configNumber));
        DynamicObject config = QueryServiceHelper.queryOne("bcm_configsetting", "json", configBuilder.toArray());
        if (config != null) {
            String addtionField = config.getString("json");
            if (!StringUtil.isEmptyString(addtionField)) {
                return (Map) SerializationUtils.fromJsonString(addtionField, Map.class);
            }
        }
        return null;
    }

    /**
     * Reads CM052 from the parameter service rather than bcm_configsetting. It returns a one-entry
     * map only when config_num is stored as an Integer: 3 gives {config_num=3}, while a string "3"
     * or a missing value gives null.
     */
    public static Map<String, Object> getCM052(Long modelId) {
        JSONObject json = ParamSettingServiceHelper.getJSON(modelId, "CM052");
        if(json != null && json.get("config_num") instanceof Integer){
            Map<String, Object> addtionFieldMap = new HashMap<>(16);
            addtionFieldMap.put("config_num", json.get("config_num"));
            return addtionFieldMap;
        }
        return null;
    }

    /**
     * 获取配置项的附加信息
     *
     * @param modelId,configNumber
     */
    public static Object getAdditionFieldValue(Long modelId, String configNumber, String controlSign) {
        // Null means either no map or no such key; a key stored with a null value also gives null.
        Map<String, Object> addtionFieldMap = getAdditionFieldMap(modelId, configNumber);
        if (addtionFieldMap != null && addtionFieldMap.containsKey(controlSign)) {
            return addtionFieldMap.get(controlSign);
        }
        return null;
    }

    public static Pair<Boolean, Set<String>> getConfigOfCMO04(Long modelId) {
        return ConfigProxyHelper.get().getConfigOfCMO04(modelId);
    }

    /**
     * The callback gives AdjustBusinessTypeUtil.repairConfigCM005 the stored entryentity array, or
     * null when there is no stored data. The value returned by queryParamSetting is cast to
     * JSONArray.
     */
    public static JSONArray getConfigCM005(long modelId) {
        return (JSONArray) ParamSettingService.queryParamSetting(modelId, "CM005", oldData -> AdjustBusinessTypeUtil.repairConfigCM005(modelId,
                oldData == null ? null : ((JSONObject)oldData).getJSONArray("entryentity")));
    }

    /**
     * Saves CM034 with config set to 1 and scenario set to null. The callback ignores its
     * argument, so the whole stored value is replaced.
     */
    public static void lockCM034(Long modelId) {
        ParamSettingServiceHelper.save(modelId, "CM034", k -> {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("config",1);
            jsonObject.put("scenario",null);
            return jsonObject;
        });
    }
    /**
     * Cached per thread under "getConfig_<modelId>_CM044". The entry rows are read only when the
     * "config" child is true; otherwise the pair holds false and an empty list.
     */
    public static Pair<Boolean, List<SceneSettingVo>> getCM044SceneSetting(Long modelId) {
        return (Pair<Boolean, List<SceneSettingVo>>)ThreadCache.get(String.format("getConfig_%d_CM044", modelId), () -> {
            boolean checkParam = getBoolChildParam(modelId, "CM044", "config");
            List<SceneSettingVo> sceneSettingVoList = new ArrayList<>(10);
            if (checkParam) {
                JSONArray entryEntity = (JSONArray)ParamSettingServiceHelper.getJsonChildKey(modelId, "CM044", "entryentity");
                convertSceneSettingVo(sceneSettingVoList, entryEntity);
            }

            return Pair.onePair(checkParam, sceneSettingVoList);
        });
    }

    /**
     * Appends to the caller's list; a null or empty array adds nothing. Every row must be a
     * JSONObject or the cast throws. The entity scope is set only when the row's entity array is
     * non-empty.
     */
    private static void convertSceneSettingVo(List<SceneSettingVo> sceneSettingVoList, JSONArray entryEntity) {
        if (entryEntity != null && !entryEntity.isEmpty()) {
            for (Object row : entryEntity) {
                JSONObject data = (JSONObject)row;
                SceneSettingVo sceneSettingVo = new SceneSettingVo();
                sceneSettingVo.setSetting(data.getString("setting"));
                sceneSettingVo.setSceneNumber(data.getString("sceneNumber"));
                sceneSettingVo.setType(data.getString("type"));
                sceneSettingVo.setModifyTime(data.getDate("modifyTime"));
                sceneSettingVo.setUserId(data.getLong("userId"));
                JSONArray entityArray = data.getJSONArray("entity");
                if (entityArray != null && !entityArray.isEmpty()) {
                    sceneSettingVo.setEntityScope(entityArray);
                }

                sceneSettingVoList.add(sceneSettingVo);
            }
        }
    }

    /**
     * Same pattern as the CM044 reader, under the thread key "getConfig_<modelId>_CM053".
     */
    public static Pair<Boolean, List<SceneSettingVo>> getCM053SceneSetting(Long modelId) {
        return (Pair<Boolean, List<SceneSettingVo>>)ThreadCache.get(String.format("getConfig_%d_CM053", modelId), () -> {
            boolean checkParam = getBoolChildParam(modelId, "CM053", "config");
            List<SceneSettingVo> sceneSettingVoList = new ArrayList<>(10);
            if (checkParam) {
                JSONArray entryEntity = (JSONArray)ParamSettingServiceHelper.getJsonChildKey(modelId, "CM053", "entryentity");
                convertSceneSettingVo(sceneSettingVoList, entryEntity);
            }

            return Pair.onePair(checkParam, sceneSettingVoList);
        });
    }

    /**
     * Scans the entries in order. The first APPLY entry for the scene's number whose setting is
     * NOT_CONTROL or FORBIDDEN_MERGE decides the result; matching entries with any other setting
     * are skipped. With the parameter off or no decisive entry, the result is ONLY_TIP. The scene
     * member must resolve whenever there are entries to compare.
     */
    public static CM053SettingEnum checkCM053SceneSetting(Long modelId, Long sceneId) {
        IDNumberTreeNode sceneMember = MemberReader.findScenaMemberById(modelId, sceneId);
        Pair<Boolean, List<SceneSettingVo>> cm053SceneSetting = getCM053SceneSetting(modelId);
        if (cm053SceneSetting.p1) {
            for (SceneSettingVo sceneSettingVo : cm053SceneSetting.p2) {
                if (sceneMember.getNumber().equals(sceneSettingVo.getSceneNumber()) && CM053TypeEnum.APPLY.getValue().equals(sceneSettingVo.getType())) {
                    if (sceneSettingVo.getSetting().equals(CM053SettingEnum.NOT_CONTROL.getValue())) {
                        return CM053SettingEnum.NOT_CONTROL;
                    }

                    if (sceneSettingVo.getSetting().equals(CM053SettingEnum.FORBIDDEN_MERGE.getValue())) {
                        return CM053SettingEnum.FORBIDDEN_MERGE;
                    }
                }
            }
        }

        return CM053SettingEnum.ONLY_TIP;
    }

    /**
     * Cached per thread. When the "config" child is on, the stored entryentity is turned back into
     * its JSON text and deserialized into SamePeriodLastYearVo items. Otherwise, or when nothing
     * is stored, the list is empty.
     */
    public static  List<SamePeriodLastYearVo> getCM056Config(long modelId) {
        return (List<SamePeriodLastYearVo>) ThreadCache.get(String.format("getCM056Config_%d_CM056", modelId), () -> {
            boolean checkParam = getBoolChildParam(modelId, "CM056", "config");
            List<SamePeriodLastYearVo> result = new ArrayList<>(16);
            if (checkParam) {
                JSONObject json = ParamSettingServiceHelper.getJSON(modelId, "CM056");
                if (json != null && json.get("entryentity") != null) {
                    String jsonStr = json.get("entryentity").toString();
                    if (!StringUtil.isEmptyString(jsonStr)) {
                        List<SamePeriodLastYearVo> list = SerializationUtils.fromJsonStringToList(jsonStr, SamePeriodLastYearVo.class);
                        result.addAll(list);
                    }
                }
            }
            return result;
        });
    }

    /**
     * Takes the first configured entry matching both scenario and current period and returns its
     * exchange period when that is non-empty. In every other case it returns currentPeriod.
     * Example: an entry (S1, P3) with exchange period P12 makes ("S1", "P3") return "P12", and
     * ("S1", "P4") return "P4". sceario and currentPeriod must be non-null when entries exist.
     */
    public static String getExchangePeriodForLastYear(long modelId,String sceario,String currentPeriod){
        //返回上年同期的折算期间
        List<SamePeriodLastYearVo> periodLastYearVos = getCM056Config(modelId);//上年度同期值取数控制
        if (CollectionUtils.isNotEmpty(periodLastYearVos)){
            Optional<SamePeriodLastYearVo> vo = periodLastYearVos.stream().filter(e -> sceario.equals(e.getSceario()) && currentPeriod.equals(e.getCurrentPeriod())).findFirst();
            if (vo.isPresent() && org.apache.commons.lang3.StringUtils.isNotEmpty(vo.get().getExchangePeriod())){
                return vo.get().getExchangePeriod();
            }
        }
        return currentPeriod;
    }

    /**
     * Goes through the three-argument getBoolParam, so it becomes the proxy getBool(modelId,
     * "CM030", "ismerge").
     */
    public static boolean getNonLeafOfCM030(Long modelId) {
        return getBoolParam(modelId, "CM030", "ismerge");
    }

    public static JSONObject getJsonParamNoModel(String paramNum) {
        return ConfigProxyHelper.get().getJSON(0L, paramNum);
    }
    
    /**
     * 获取开启预加载的模型
     * @return 模型编号集合
     */
    public static Set<String> getPreLoadModel() {
        // Finds the isPreLoadIC preset parameter, then loads it in full to read its per-model
        // entry rows. A missing parameter or id 0 gives an empty set.
        DynamicObject param = QueryServiceHelper.queryOne("epbs_preset_param", ID,
            new QFilter(NUMBER, QCP.equals, "isPreLoadIC").toArray());
        if (param == null || param.getLong(ID) == 0) {
            return new HashSet<>(0);
        }
        DynamicObject params = BusinessDataServiceHelper.loadSingle(param.getLong(ID), "epbs_preset_param");
        // Keeps rows with a real model and params set to true, then maps those model ids to model
        // numbers in bcm_model.
        Set<Long> modelIds = params.getDynamicObjectCollection("entryentity").stream().filter(
            f -> f.getLong("model.id") != 0L && f.getBoolean("params")).map(m -> m.getLong("model.id")).collect(Collectors.toSet());
        if (modelIds.isEmpty()) {
            return new HashSet<>(0);
        }
        QFBuilder qfBuilder = new QFBuilder(ID, QCP.in, modelIds);
        DynamicObjectCollection models = QueryServiceHelper.query("bcm_model", NUMBER, qfBuilder.toArray());
        return models.stream().map(m -> m.getString(NUMBER)).collect(Collectors.toSet());
    }

    /**
     * CM024-报表录入时是否校验预设组织范围是否提交/校验
     *
     * @param modelId
     * @return
     */
    public static boolean getCM024CheckReportSubmit(Long modelId) {
        return ParamSettingServiceHelper.getBooleanWithChild(modelId, "CM024", "checkreportsubmit");
    }

    /**
     * CM024-报表录入时是否校验预设组织范围是否提交/校验，返回预设的忽略组织编码范围
     *
     * @param modelId      模型id
     * @param sceneId      场景id
     * @param yearId       年度id
     * @param periodId     期间id
     * @return
     */
    public static Set<String> getCM024IgnoreCheckOrg(Long modelId, Long sceneId, Long yearId, Long periodId) {
        // An entry applies when each of its positive scenario, year and period ids equals the
        // argument; zero or negative ids match anything. Example: entry (0, 7, 0) applies to (3,
        // 7, 9) but not to (3, 8, 9). Each applying entry adds its oid, pid and range as id, pid
        // and scope, and these ranges are resolved to entity member ids and then to organization
        // numbers.
        Set<String> orgNumberSet = new HashSet<>(16);
        JSONObject params = ParamSettingServiceHelper.getJSON(modelId, "CM024");
        JSONArray entry = params == null ? null : params.getJSONArray("entryentity");
        if (entry == null) {
            return orgNumberSet;
        }
        List<Map<String, String>> multiEntityList = new ArrayList<>(10);
        for (Object o : entry) {
            JSONObject jsonObject = (JSONObject) o;
            Long tmpScenarioId = LongUtil.toLong(jsonObject.get("scenario"));
            Long tmpYearId = LongUtil.toLong(jsonObject.get("year"));
            Long tmpPeriodId = LongUtil.toLong(jsonObject.getString("period"));
            boolean needIgnore = true;
            if (tmpScenarioId > 0 && !Objects.equals(sceneId, tmpScenarioId)) {
                needIgnore = false;
            }
            if (tmpYearId > 0 && !Objects.equals(yearId, tmpYearId)) {
                needIgnore = false;
            }
            if (tmpPeriodId > 0 && !Objects.equals(periodId, tmpPeriodId)) {
                needIgnore = false;
            }
            if (needIgnore) {
                Map<String, String> orgRange = new HashMap<>(16);
                orgRange.put("id", jsonObject.getString("oid"));
                orgRange.put("pid", jsonObject.getString("pid"));
                orgRange.put("scope", jsonObject.getString("range"));
                multiEntityList.add(orgRange);
            }
        }
        // With no applying entry, the member and organization queries are skipped and the empty
        // set is returned.
        if (!multiEntityList.isEmpty()) {
            Set<Long> orgIdSet = QueryMemberDetailsHelper.queryMemberIdsByListData(modelId, "bcm_entitymembertree", multiEntityList);
            orgNumberSet = OrgServiceHelper.getOrgList(modelId, new ArrayList<>(orgIdSet)).stream().map(r -> r.getString("number")).collect(Collectors.toSet());
        }
        return orgNumberSet;
    }

    /**
     * 是否支持合附录入
     *
     * @param modelId 模型ID
     * @param type    范围编码
     * @return
     */
    public static boolean getIsConInput(Long modelId, String type) {
        // Returns the isopen value of the first entry row whose number equals type. A null isopen,
        // no matching row, or no stored parameter gives false, and rows that are not JSONObject
        // are skipped. type must be non-null.
        try {
            JSONObject paramJson = ParamSettingServiceHelper.getJSON(modelId, "isConInput");
            if (paramJson == null || paramJson.getJSONArray("entryentity") == null) {
                return false;
            }
            for (Object row : paramJson.getJSONArray("entryentity")) {
                if (row instanceof JSONObject) {
                    JSONObject jo = (JSONObject) row;
                    if (type.equals(jo.getString("number"))) {
                        return jo.getBoolean("isopen") == null ? false : jo.getBoolean("isopen");
                    }
                }
            }
            return false;
        } catch (Exception e) {
            // 参数历史数据做下兼容
            DynamicObject param = QueryServiceHelper.queryOne("epbs_preset_param", ID,
                    new QFilter(NUMBER, QCP.equals, "isConInput").toArray());
            if (param == null || param.getLong(ID) == 0) {
                return false;
            }
            DynamicObject params = BusinessDataServiceHelper.loadSingle(param.getLong(ID), "epbs_preset_param");
            Optional<DynamicObject> entryentity = params.getDynamicObjectCollection("entryentity").stream().filter(
                    f -> f.getLong("model.id") == modelId).findFirst();
            if (entryentity.isPresent()) {
                DynamicObject config = entryentity.get();
                String isOpen = config.getString("params");
                if ("1".equals(isOpen)||"0".equals(isOpen)) {
                    if(config.getBoolean("params")){
                        // Rewrites the scalar as JSON that gives REPORT, FORMULA and INTEGRATION
                        // the old flag, so later reads take the JSON path.
                        config.set("params", "{\"entryentity\":[{\"number\":\"REPORT\",\"isopen\":true},{\"number\":\"FORMULA\",\"isopen\":true},{\"number\":\"INTEGRATION\",\"isopen\":true}]}");
                        BusinessDataServiceHelper.save(params.getDataEntityType(), new Object[] { params });
                        // Drops the cached entry for this parameter and model so that later reads
                        // are not served the stale value.
                        kd.epm.epbs.common.cache.helper.AppCacheServiceHelper
                            .remove(ParamSettingService.getNumberAndModelKey("isConInput", modelId));
                        return true;
                    }else{
                        config.set("params", "{\"entryentity\":[{\"number\":\"REPORT\",\"isopen\":false},{\"number\":\"FORMULA\",\"isopen\":false},{\"number\":\"INTEGRATION\",\"isopen\":false}]}");
                        BusinessDataServiceHelper.save(params.getDataEntityType(), new Object[] { params });
                        kd.epm.epbs.common.cache.helper.AppCacheServiceHelper
                            .remove(ParamSettingService.getNumberAndModelKey("isConInput", modelId));
                        return false;
                    }

                }
            }
        }
        return false;
    }

    /**
     * 判断是否开启上期余额自动结转
     *
     * @param modelId 模型id
     * @return 是否开启
     */
    public static boolean getCM055(long modelId,String childFiled) {
        // With a blank childFiled, the isopen field is read; otherwise childFiled names the field.
        // getBooleanValue gives false for a missing field, and no stored parameter also gives
        // false.
        try {
            JSONObject paramJson = ParamSettingServiceHelper.getJSON(modelId, "CM055");

            if (paramJson == null) {
                return false;
            }
            // 老数据都是isopen字段，新数据都是入口参数
            if (StringUtils.isEmpty(childFiled)) {
                return paramJson.getBooleanValue("isopen");
            }
            return paramJson.getBooleanValue(childFiled);
        } catch (Exception e) {
            // 参数历史数据做下兼容
            DynamicObject param = QueryServiceHelper.queryOne("epbs_preset_param", ID,
                    new QFilter(NUMBER, QCP.equals, "CM055").toArray());
            if (param == null || param.getLong(ID) == 0) {
                return false;
            }
            DynamicObject params = BusinessDataServiceHelper.loadSingle(param.getLong(ID), "epbs_preset_param");
            Optional<DynamicObject> entryentity = params.getDynamicObjectCollection("entryentity").stream().filter(
                    f -> f.getLong("model.id") == modelId).findFirst();
            if(entryentity.isPresent()) {
                String isOpenStr = entryentity.get().getString("params");
                // Empty gives false, "0" gives false, and any other text gives true: "1" is stored
                // as isopen true and true is returned.
                boolean oldValue = StringUtils.isEmpty(isOpenStr) ? false : !"0".equals(isOpenStr);
                JSONObject config = new JSONObject();
                config.put("isopen", oldValue);
                config.put("refreshdata", false);
                entryentity.get().set("params", config.toJSONString());
                BusinessDataServiceHelper.save(params.getDataEntityType(), new Object[] { params });
                kd.epm.epbs.common.cache.helper.AppCacheServiceHelper.remove(ParamSettingService.getNumberAndModelKey("CM055", modelId));
                return oldValue;
            }
        }
        return false;
    }

    /**
     * 删除记录后自动重置方案
     *
     * @param modelId 模型id
     * @param childFiled 入口参数字段
     * @return 是否开启
     */
    public static boolean getIsDeleteRecordWithReset(long modelId,String childFiled){
        // Returns the controlparam of the first entry row whose controlrange equals childFiled.
        // Without a stored parameter or a matching row, the result is true. Any exception is
        // logged and also gives true, including a row lacking controlrange or a matching row
        // lacking controlparam.
        try {
            JSONObject paramJson = ParamSettingServiceHelper.getJSON(modelId, "isDeleteRecordWithReset");
            if (paramJson != null) {
                JSONArray params = paramJson.getJSONArray("entryentity");
                for (int i = 0; i < params.size(); i++) {
                    JSONObject jo = params.getJSONObject(i);
                    if (jo.getString("controlrange").equals(childFiled)) {
                        return jo.getBoolean("controlparam");
                    }
                }
            }
        } catch (Exception e) {
            logger.error("getIsDeleteRecordWithReset" + e);
        }
        return true;
    }

    /**
     * Global parameter. The pair holds config_open, which can be null when that field is absent,
     * and the message types. The default (false, empty set) covers a missing parameter and any
     * error.
     */
    public static Pair<Boolean, Set<String>> getMqDoNothing() {
        try {
            JSONObject  paramJson= ParamSettingServiceHelper.getJSON(0L,"mqDoNothing");
            if(paramJson!=null){
                String msgtypeStr = paramJson.getString("msgtype");
                Set<String> msgtypes = new HashSet<>(16);
                if(msgtypeStr!=null){
                    // Splits on commas without trimming, so "a, b" yields "a" and " b"; an empty
                    // string yields one empty entry.
                    for (Object item : msgtypeStr.split(",")) {
                        msgtypes.add(item.toString());
                    }
                }
                return Pair.onePair(paramJson.getBoolean("config_open"), msgtypes);
            }

        }catch (Exception ignored){
        }
        return Pair.onePair(false, new HashSet<>(16));
    }

    /**
     * Returns cell_limit from the first row whose number equals module; a matching row without
     * cell_limit gives 0 through getIntValue. With no parameter, no matching row or any error, the
     * limit is 500000.
     */
    public static int getSheetCellLimit(Long modelId, String module){
        try {
            JSONObject  paramJson = ParamSettingServiceHelper.getJSON(modelId, "SheetCellLimit");
            if (paramJson != null && paramJson.getJSONArray("entryentity") != null) {
                for (Object row : paramJson.getJSONArray("entryentity")) {
                    if (row instanceof JSONObject) {
                        JSONObject jo = (JSONObject) row;
                        if (module.equals(jo.getString("number"))) {
                            return jo.getIntValue("cell_limit");
                        }
                    }
                }
            }
            return 500000;
        } catch (Exception ignored) {
        }
        return 500000;
    }

    /**
     * 获取计算错误日志配置
     *
     * @param modelId 模型ID
     * @return
     */
    public static Pair<Boolean, Boolean> getCalErrorLogConfig(Long modelId) {
        // First value is config and second is ignore, each null mapped to false. Example:
        // {"config":true} gives (true, false).
        try {
            JSONObject paramJson = ParamSettingServiceHelper.getJSON(modelId, "calErrorLogLevel");
            if (paramJson != null) {
                return Pair.onePair(paramJson.getBoolean("config") == null ? Boolean.FALSE : paramJson.getBoolean("config"), paramJson.getBoolean("ignore") == null ? Boolean.FALSE : paramJson.getBoolean("ignore"));
            }
        } catch (Exception e) {
            // Legacy fallback: a "1" or "0" scalar is rewritten as JSON with ignore false and
            // config set to the flag, saved, and the cache entry dropped, returning (flag, false).
            // Other scalars, a missing row, or a failure inside the fallback all give (false,
            // false).
            try {
                // 参数历史数据做下兼容
                DynamicObject param = QueryServiceHelper.queryOne("epbs_preset_param", ID,
                        new QFilter(NUMBER, QCP.equals, "calErrorLogLevel").toArray());
                if (param == null || param.getLong(ID) == 0) {
                    return Pair.onePair(Boolean.FALSE, Boolean.FALSE);
                }
                DynamicObject params = BusinessDataServiceHelper.loadSingle(param.getLong(ID), "epbs_preset_param");
                Optional<DynamicObject> entryentity = params.getDynamicObjectCollection("entryentity").stream().filter(
                        f -> f.getLong("model.id") == modelId).findFirst();
                if (entryentity.isPresent()) {
                    DynamicObject config = entryentity.get();
                    String isOpen = config.getString("params");
                    if ("1".equals(isOpen) || "0".equals(isOpen)) {
                        if (config.getBoolean("params")) {
                            config.set("params", "{\"ignore\":false,\"config\":true}");
                            BusinessDataServiceHelper.save(params.getDataEntityType(), new Object[]{params});
                            kd.epm.epbs.common.cache.helper.AppCacheServiceHelper.remove(ParamSettingService.getNumberAndModelKey("calErrorLogLevel", modelId));
                            return Pair.onePair(Boolean.TRUE, Boolean.FALSE);
                        } else {
                            config.set("params", "{\"ignore\":false,\"config\":false}");
                            BusinessDataServiceHelper.save(params.getDataEntityType(), new Object[]{params});
                            kd.epm.epbs.common.cache.helper.AppCacheServiceHelper.remove(ParamSettingService.getNumberAndModelKey("calErrorLogLevel", modelId));
                            return Pair.onePair(Boolean.FALSE, Boolean.FALSE);
                        }

                    }
                }
            } catch (Exception ignored) {
                return Pair.onePair(Boolean.FALSE, Boolean.FALSE);
            }
        }
        return Pair.onePair(Boolean.FALSE, Boolean.FALSE);
    }

    /**
     * 获取CM072附件配置
     *
     * @param modelId
     */
    public static Pair<Boolean, Pair<String,String>> getCM072Config(Long modelId) {
        // Returns the config flag, with null mapped to false, together with fixvalue and
        // fileshownum, which are null when absent. Only a missing parameter or an error gives the
        // empty-string defaults.
        try {
            JSONObject paramJson = ParamSettingServiceHelper.getJSON(modelId, "CM072");
            if (paramJson != null) {
                return Pair.onePair(paramJson.getBoolean("config") == null ? Boolean.FALSE : paramJson.getBoolean("config"),
                        Pair.onePair(paramJson.getString("fixvalue"),paramJson.getString("fileshownum")));
            }
        } catch (Exception e) {
                return Pair.onePair(Boolean.FALSE, Pair.onePair("",""));
        }
        return Pair.onePair(Boolean.FALSE, Pair.onePair("",""));
    }

    /**
     * isSupportTemplateTrans模板下发与模板铺面配置，返回是否开启及提示信息
     *
     * @param modelId
     */
    public static Pair<Boolean, String> getIsSupportTemplateTransConfig(Long modelId) {
        // prompt can be null when the stored JSON lacks it; the empty-string default applies only
        // when nothing is stored or the read throws.
        try {
            JSONObject paramJson = ParamSettingServiceHelper.getJSON(modelId, "isSupportTemplateTrans");
            if (paramJson != null) {
                return Pair.onePair(paramJson.getBoolean("config") == null ? Boolean.FALSE : paramJson.getBoolean("config"),
                paramJson.getString("prompt"));
            }
        } catch (Exception e) {
            return Pair.onePair(Boolean.FALSE, "");
        }
        return Pair.onePair(Boolean.FALSE, "");
    }

    /**
     * 批量运算中的公式切片大小
     *
     * @param modelId
     */
    public static Map<String, Integer> getBatchCalFormulaSize(Long modelId) {
        // Each of acct, acctcf and acctage is filled through getIntValue, so a missing one is 0:
        // {"acct":200} gives acct=200, acctcf=0 and acctage=0. A missing parameter or an error
        // gives an empty map, so callers must handle absent keys.
        HashMap<String, Integer> result = new HashMap<>(16);
        try {
            JSONObject paramJson = ParamSettingServiceHelper.getJSON(modelId, "formulasize");
            if (paramJson != null) {
                result.put("acct", paramJson.getIntValue("acct"));
                result.put("acctcf", paramJson.getIntValue("acctcf"));
                result.put("acctage", paramJson.getIntValue("acctage"));
            }
            return result;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * CM042 是否允许空值区域修改填写 兼容老计划 true允许
     * @param modelId
     * @param scenarioId
     * @return
     */
    public static boolean getCM042(long modelId,long scenarioId) {
        // true means filling is allowed. It is true when the parameter or either key is missing,
        // and false when value is false. When value is true, it is true unless scenarioId is in
        // the exempt list: with scenario [4, 6], id 6 gives false and id 5 gives true.
        try {
            JSONObject newParam = ParamSettingServiceHelper.getJSON(modelId, "CM042");
            if (newParam == null || !newParam.containsKey("value") || !newParam.containsKey("scenario")) {
                return true;
            }
            if (!newParam.getBoolean("value")) {
                return false;
            }
            // Each scenario element is parsed from its string form, so both numbers and numeric
            // strings are accepted.
            Set<Long> scenarioIds = newParam.getJSONArray("scenario").stream().map(f->Long.valueOf(f.toString())).collect(Collectors.toSet());
            return !scenarioIds.contains(scenarioId);
        } catch (Exception e) {
            // 参数历史数据做下兼容
            QFBuilder qfBuilder = new QFBuilder(NUMBER, QCP.equals, "CM042");
            DynamicObject param = QueryServiceHelper.queryOne("epbs_preset_param", ID, qfBuilder.toArray());
            if (param != null) {
                DynamicObject oldParam = BusinessDataServiceHelper.loadSingle(param.getLong(ID), "epbs_preset_param");
                DynamicObject entryEntity = oldParam.getDynamicObjectCollection("entryentity").stream().filter(f->f.getLong("model.id") == modelId).findFirst().orElse(null);
                if (entryEntity != null) {
                    // Only the legacy value "0" maps to true; any other value maps to false.
                    boolean oldValue = "0".equals(entryEntity.getString("params"));
                    JSONObject config = new JSONObject();
                    config.put("value", oldValue);
                    config.put("scenario", new ArrayList<>(0));
                    entryEntity.set("params", config.toJSONString());
                    SaveServiceHelper.save(oldParam.getDataEntityType(), new Object[]{oldParam});
                    kd.epm.epbs.common.cache.helper.AppCacheServiceHelper.remove(ParamSettingService.getNumberAndModelKey("CM042", modelId));
                    return oldValue;
                }
            }
            return true;
        }
    }

    /**
     * 获取CM042中配置的数据填入豁免组织
     * @param modelId
     */
    public static Set<String> getExceptOrgs4CM042(Long modelId){
        // Each entry row names an entity id and a range value. The entity's tree node is resolved
        // and expanded into member numbers with MEMBERPERM detail, and all rows are merged into
        // one set.
        Set<String> allEntityNumberSet = new HashSet<>(16);
        try {
                JSONArray entryentity = (JSONArray) ParamSettingServiceHelper.getJsonChildKey(modelId, "CM042", "entryentity");
                if (entryentity != null){
                    entryentity.forEach(e -> {
                        JSONObject p = (JSONObject)e;
                        IDNumberTreeNode entity = MemberReader.findEntityMemberById(modelId,p.getLong("entity"));
                        Set<String> entitySet = QueryMemberDetailsHelper.queryMemberNumbersByRange("bcm_entitymembertree", entity.getId(), entity.getNumber(), p.getInteger("rangevalue"), String.valueOf(modelId), DetailTypeEnum.MEMBERPERM);
                        allEntityNumberSet.addAll(entitySet);
                    });
                }
                return allEntityNumberSet;
        } catch (Exception e) {
            // The set is filled while rows are processed, so an exception partway returns the
            // numbers collected before it.
            return allEntityNumberSet;
        }
    }

    /**
     * 获取GLEmptyDimensionAlias总账凭证空值维度替换,第一个是参数是否打开，第二个是替换维度的拼接
     * @return
     */
    public static Pair<Boolean,String> getGLEmptyDimensionAliasSetting() {
        // Global and cached per thread. The flag child is read only when the "config" child is on;
        // otherwise the pair holds false and an empty string.
        return (Pair<Boolean, String>) ThreadCache.get("getConfig_GLEmptyDimensionAlias", () -> {
            boolean checkParam = getBoolChildParam(0L, "GLEmptyDimensionAlias", "config");
            String flag = "";
            if (checkParam) {
                flag = (String) ParamSettingServiceHelper.getJsonChildKey(0L, "GLEmptyDimensionAlias", "flag");
            }
            return Pair.onePair(checkParam, flag);
        });
    }
}
