/*
 * Loads, through GlobalCacheServiceHelper, the configuration of formulas served by other
 * applications. Each enabled bcm_formularegister row names a microservice whose JSON reply
 * describes formula catalogs, definitions and the service to call. A reply that parses becomes an
 * ExternalFormulaConfig and also the row's new backup. When a call fails, an error row goes to
 * bcm_datacollectlog and the last saved backup is parsed instead. Backups are rewritten together
 * at the end under a distributed lock, and the lookup methods search the loaded configs by formula
 * name.
 */
package kd.fi.bcm.business.formula.register;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.DataCollectLogEnum;
import kd.fi.bcm.common.enums.invest.InvFormulaLogTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.msservice.MsServiceHelper;

public class ExternalFormulaLoader {
    private static ExternalFormulaLoader loader;
    private static Object lock = new Object();
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(false, ExternalFormulaLoader.class);

    private ExternalFormulaLoader() {
    }

    /**
     * The first check skips synchronization once the instance exists. The second check, inside the
     * block, stops two threads that both saw null from creating two instances.
     */
    public static ExternalFormulaLoader getInstance() {
        if (loader != null) {
            return loader;
        }
        synchronized (lock) {
            if (loader != null)
                return loader;
            loader = new ExternalFormulaLoader();
            return loader;
        }
    }


    public List<ExternalFormulaConfig> loadExternalFormulaConfig() {

        // The loading lambda is handed to the common cache under the key externalFormulaConfig.
        // FormulaConfig and the lookups below all obtain their configs through this method.
        return (List<ExternalFormulaConfig>) GlobalCacheServiceHelper.getOrLoadFromCommonCache("externalFormulaConfig", () -> {
            log.startWatch();
            Collection<DynamicObject> colls = QueryServiceHelper.query("bcm_formularegister", "id,cloudid,appid,service,method,classpath",
                    QFilter.of("isenable=?", "1").toArray());
            Set<Long> formulaIds = colls.stream().map(s -> s.getLong("id")).collect(Collectors.toSet());
            // Earlier backups, keyed by registration id, are read up front and are consulted only
            // when a service call fails.
            Map<Object, DynamicObject> data = getFormulaBackUpData(formulaIds);
            List<ExternalFormulaConfig> configs = new ArrayList<>();
            List<DynamicObject> updataBackUpData = new ArrayList<>(colls.size());
            for (DynamicObject dyna : colls) {
                String cloudId = dyna.getString("cloudid");
                String appId = dyna.getString("appid");
                String serviceName = dyna.getString("service");
                String methodName = dyna.getString("method");
                String clazzPath = dyna.getString("classpath");
                Long formulaId = dyna.getLong("id");
                // The backup reuses the registration id as its own id. This lets
                // getFormulaBackUpData find it by formula id and lets updataFormulaBackUpData
                // replace it by id.
                DynamicObject backupDy = BusinessDataServiceHelper.newDynamicObject("bcm_formulabackup");
                backupDy.set("appid",appId);
                backupDy.set("id",formulaId);
                try {
                    String json = "";
                    // A non-empty class path selects invokeBizServiceByGivenClassPath; otherwise
                    // the service is invoked by cloud, app, service and method alone.
                    if (StringUtils.isNotEmpty(clazzPath)) {
                        json = (String) MsServiceHelper.invokeBizServiceByGivenClassPath(cloudId, appId, clazzPath,
                                serviceName, methodName);
                    } else {
                        json = (String) MsServiceHelper.invokeService(cloudId, appId, serviceName, methodName);
                    }
                    // A backup is queued only after a successful call whose response parses. A failing registration
                    // keeps its old backup because its id is not in the replace list.
                    ExternalFormulaConfig config = getConfigFormJson(json, clazzPath);
                    // Null here means the reply was empty, so the row adds neither a config nor a
                    // backup. A reply that fails to parse throws and goes to the catch below.
                    if (config != null) {
                        backupDy.set("backupdata",json);
                        updataBackUpData.add(backupDy);
                        configs.add(config);
                    }
                } catch (Exception e) {
                    // Records a user-visible error row for the app and logs the exception, then
                    // falls back to the saved backup if one exists.
                    try{
                        regiestErrorLog(appId);
                        log.error(String.format("loadExternalFormulaConfig failed,cloudId::%s, appId::%s, serviceName::%s, methodName::%s",
                                cloudId, appId, serviceName, methodName), e);
                        if(data.get(formulaId)!=null){
                            // The class path is not part of the saved JSON, so it is taken from
                            // the current row.
                            ExternalFormulaConfig config = getConfigFormJson(data.get(formulaId).getString("backupdata"),clazzPath);
                            if (config != null)
                                configs.add(config);
                        }
                    }catch (Exception ex){
                        log.error(String.format("loadExternalFormulaConfig failed,cloudId::%s, appId::%s, serviceName::%s, methodName::%s",
                                cloudId, appId, serviceName, methodName), e);
                    }
                }
            }
            updataFormulaBackUpData(updataBackUpData);
            log.info("loaded external formula config ");
            return configs;
        });
    }

    private  Map<Object, DynamicObject> getFormulaBackUpData(Set<Long> formulaIds){
        return BusinessDataServiceHelper.loadFromCache(formulaIds.toArray(),
                "bcm_formulabackup");
    }

    /**
     * Expects a top-level object whose formula_catalog_list and formula_def_list values are
     * strings, each holding JSON text that is parsed a second time. An empty or null reply gives
     * null. A null resModule becomes an empty string, which FormulaConfig relies on when it calls
     * isEmpty.
     */
    private ExternalFormulaConfig getConfigFormJson(String json , String clazzPath) {
        if (StringUtils.isEmpty(json))
            return null;
        Map<String, String> jsonArr = JSON.parseObject(json, Map.class);
        Pair<List<ExternalFormulaCatlog>, ExternalFormulaServiceConfig> catlog =
                parseFormulaCatlogConfig(jsonArr.get("formula_catalog_list"));
        List<Map> formulas = parseFormulaConfig(jsonArr.get("formula_def_list"));
        ExternalFormulaConfig config = new ExternalFormulaConfig();
        config.setCatlogs(catlog.p1);
        config.setServiceConfig(catlog.p2);
        catlog.p2.setClazzPath(clazzPath);
        config.setFormulas(formulas);
        config.setResModule(catlog.p2.getResModule() == null ? "" : catlog.p2.getResModule());
        return config;
    }

    /**
     * Deletes every id in the batch, then saves the new rows, so each registration keeps a single
     * backup row. An empty batch does nothing.
     */
    private void updataFormulaBackUpData(List<DynamicObject> data){
        if(data.isEmpty()){
            return ;
        }
        try(DLock lock = DLock.create("loaded external formula config ")){
            try{
                // Waits up to 5000 ms for the distributed lock. If the lock is not obtained,
                // nothing is written this time and the older backups stay.
                if(lock.tryLock(5000)){
                    try{
                        Set<Object> ids = data.stream().map(s->s.get("id")).collect(Collectors.toSet());
                        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_formulabackup"), ids.toArray());
                        SaveServiceHelper.save(data.toArray(new DynamicObject[0]));
                    }finally {
                        lock.unlock();
                    }
                }
            }catch (Throwable e){
                log.error(String.format("loaded external formula config %s",e.getMessage()));
            }
        }

    }

    /**
     * Saves one bcm_datacollectlog row with model 0, the current time, the error type and the
     * report formula log type. Its localized message says the app's formula registration failed
     * and should be redone from the execution log list page.
     */
    private void regiestErrorLog(String appId){
        DynamicObject error = BusinessDataServiceHelper.newDynamicObject("bcm_datacollectlog");
        error.set("model", 0L);
        error.set("collecttime", TimeServiceHelper.now());
        String errorMsg=String.format(ResManager.loadKDString("%s 应用公式注册失败，请在执行日志列表页面重新注册。","ExternalFormulaLoader_1","fi-bcm-business"),appId );
        error.set("error", errorMsg);
        error.set("type", DataCollectLogEnum.ERROR.index);
        error.set("logtype", InvFormulaLogTypeEnum.ReoprtFormulaLog.getLogType());
        SaveServiceHelper.save(new DynamicObject[]{error});
    }

    /**
     * Reloads through the cache on each call, then returns the service config of the first config,
     * in query order, that holds the name case-insensitively. A name that no config holds throws
     * RuntimeException.
     */
    public ExternalFormulaServiceConfig getFormulaServiceConfig(String formulaName) {
        List<ExternalFormulaConfig> configs = loadExternalFormulaConfig();
        for (ExternalFormulaConfig cfg :
                configs) {
            if (cfg.containsFormula(formulaName))
                return cfg.getServiceConfig();
        }
        throw new RuntimeException(String.format("not found formula [%s] service", formulaName));
    }


    /**
     * Runs the same search as getFormulaServiceConfig but returns the formula's definition map. A
     * miss throws with a localized message saying the formula does not exist and, if it is custom,
     * should be registered again.
     */
    public Map getFormulaConfig(String formulaName) {
        List<ExternalFormulaConfig> configs = loadExternalFormulaConfig();
        for (ExternalFormulaConfig cfg :
                configs) {
            if (cfg.containsFormula(formulaName))
                return cfg.getFormulaByName(formulaName);
        }
        String errorMsg=String.format(ResManager.loadKDString("%s 公式不存在，如为二开公式，请在执行日志列表页面重新注册。","ExternalFormulaLoader_2","fi-bcm-business"),formulaName );
        throw new RuntimeException(errorMsg);
    }


    /**
     * Expects "catalogs", a list of objects with name and number, and "mservice", an object of
     * string settings whose isFilterMember key fills filterMethod. A missing entry throws
     * NullPointerException, which the loader's catch treats like a failed call.
     */
    private Pair<List<ExternalFormulaCatlog>, ExternalFormulaServiceConfig> parseFormulaCatlogConfig(String json) {
        ExternalFormulaServiceConfig service = new ExternalFormulaServiceConfig();
        Map<String, Object> catlogMap = JSON.parseObject(json, Map.class);
        List items = (List) catlogMap.get("catalogs");
        List<ExternalFormulaCatlog> catlogs = new ArrayList<>(items.size());
        for (Object item : items) {
            Map map = (Map) item;
            catlogs.add(ExternalFormulaCatlog.of((String) map.get("name"), (String) map.get("number")));
        }
        Map<String, String> serviceCfg = (Map) catlogMap.get("mservice");
        service.setCloudId(serviceCfg.get("cloudId"));
        service.setAppId(serviceCfg.get("appId"));
        service.setService(serviceCfg.get("service"));
        service.setMethod(serviceCfg.get("method"));
        service.setBatchMethod(serviceCfg.get("batchMethod"));
        service.setFilterMethod(serviceCfg.get("isFilterMember"));
        service.setResModule(serviceCfg.get("resModule"));
        return Pair.onePair(catlogs, service);
    }

    /**
     * formula_def_list must be a JSON array of objects; each becomes a Map that
     * ExternalFormulaConfig indexes by its number.
     */
    private List<Map> parseFormulaConfig(String json) {
        return JSON.parseArray(json, Map.class);
    }

}
