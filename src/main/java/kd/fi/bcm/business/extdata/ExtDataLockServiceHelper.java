/*
 * Reads and writes lock records for extended data models, one per model, extended model, entity,
 * scenario, year, period and currency, with islock "1" for locked and "0" for unlocked. Each
 * operation first asks the OLAP service whether the model has the lock measure. Without it,
 * locking and unlocking do nothing and the checks report unlocked or return an empty collection.
 * An entity stored as a shared member is swapped for the member found by its number, and the
 * single-cell checks keep their answers in ThreadCache.
 */
package kd.fi.bcm.business.extdata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

import org.apache.commons.collections.CollectionUtils;

public class ExtDataLockServiceHelper {

    /**
     * Separator for the ThreadCache keys built by isLocked and isLockedFromCache.
     */
    public static final String SPLIT = "|";
    public static final String ENTITY_NAME = "bcm_extdatalock";

    public static void lockExtData(long modelId, long extendModel, long entity, long scenario, long year, long period, long currency) {

        lockMultiExtData(modelId, Collections.singleton(extendModel), entity, scenario, year, period, currency);
    }

    public static void lockMultiExtData(long modelId, Set<Long> extendModels, long entity, long scenario, long year, long period, long currency) {
        // checkMeasure gets the model's number and the lock field; when it returns false no record
        // is read or written.
        boolean exist = OlapServiceHelper.checkMeasure(MemberReader.findModelNumberById(modelId), FacTabFieldDefEnum.FIELD_LOCK.getField());
        if (exist) {
            // Loading, updating and inserting all run inside the transaction handle opened here,
            // which is closed when the block ends.
            try (TXHandle tx = TX.required()){
                QFBuilder qfBuilder = getQfBuilder(modelId, entity, scenario, year, period, currency);
                // The filter has no extmodel condition, so records of every extended model for
                // this cell are loaded, and the loop keeps only those in extendModels.
                DynamicObject[] isLocks = BusinessDataServiceHelper.load(ENTITY_NAME, "extmodel,modifier,modifydate,islock", qfBuilder.toArray());
                Map<Long, DynamicObject> map = new HashMap<>();
                List<DynamicObject>  newInserts = new ArrayList<>();
                for (DynamicObject isLock : isLocks) {
                    long extModel = isLock.getLong("extmodel.id");
                    if (extendModels.contains(extModel)) {
                        map.put(extModel, isLock);
                    }
                }
                for(Long extModelId : extendModels){
                    DynamicObject obj = map.get(extModelId);
                    // An extended model with no record gets a new one with a global id, marked
                    // locked. A shared entity is stored under the id of the member found by its
                    // number, the same id getQfBuilder filters on, so later lookups find the
                    // record.
                    if(obj == null) {
                        DynamicObject temp = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
                        temp.set("id", GlobalIdUtil.genGlobalLongId());
                        temp.set("model", modelId);
                        temp.set("extmodel", extModelId);
                        IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(modelId, entity);
                        temp.set("entity", entityNode.getStorageType() == StorageTypeEnum.SHARE
                            ? MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), entityNode.getNumber()).getId() : entity);
                        temp.set("scenario", scenario);
                        temp.set("year", year);
                        temp.set("period", period);
                        temp.set("currency", currency);
                        temp.set("islock", "1");
                        newInserts.add(temp);
                        continue;
                    }
                    // An existing record is set to locked whatever its prior state.
                    obj.set("islock", "1");
                }
                // Updated and new records are saved in separate calls, and each call is skipped
                // when its list is empty.
                if(!map.isEmpty()){
                    SaveServiceHelper.save(map.values().toArray(new DynamicObject[0]));
                }
                if(!newInserts.isEmpty()){
                    SaveServiceHelper.save(newInserts.toArray(new DynamicObject[0]));
                }
            }
        }
    }

    public static void unlockExtData(long modelId, long extendModel, long entity, long scenario, long year, long period, long currency) {
        unlockMulExtData(modelId, Collections.singleton(extendModel), entity, scenario, year, period, currency);
    }

    public static void unlockMulExtData(long modelId, Set<Long> extendModels, long entity, long scenario, long year, long period, long currency) {
        boolean exist = OlapServiceHelper.checkMeasure(MemberReader.findModelNumberById(modelId), FacTabFieldDefEnum.FIELD_LOCK.getField());
        if (exist) {
            try (TXHandle tx = TX.required()){
                QFBuilder qfBuilder = getQfBuilder(modelId, entity, scenario, year, period, currency);
                DynamicObject[] isLocks = BusinessDataServiceHelper.load(ENTITY_NAME, "extmodel.id,modifier,modifydate,islock", qfBuilder.toArray());
                Map<Long, DynamicObject> map = new HashMap<>();
                for (DynamicObject isLock : isLocks) {
                    long extModel = isLock.getLong("extmodel.id");
                    if (extendModels.contains(extModel)) {
                        map.put(extModel, isLock);
                    }
                }
                // Only existing records are set to "0". An extended model with no record gets
                // none, and the checks already read that as unlocked.
                for(Long  extModelId : extendModels){
                    DynamicObject obj = map.get(extModelId);
                    if(obj != null) {
                        obj.set("islock", "0");
                    }
                }
                if(!map.isEmpty()){
                    SaveServiceHelper.save(map.values().toArray(new DynamicObject[0]));
                }
            }
        }
    }

    public static DynamicObjectCollection isLocked(long modelId, long extendModel, Set<Long> entityIds, Set<Long> scenarioIds, Set<Long> yearIds, Set<Long> periodIds, Set<Long> currencyIds) {
        boolean exist = OlapServiceHelper.checkMeasure(MemberReader.findModelNumberById(modelId), FacTabFieldDefEnum.FIELD_LOCK.getField());
        if (!exist) {
            return new DynamicObjectCollection();
        }
        // Maps the id each record is stored under to the id the caller passed, so shared entities
        // come back under the caller's id. If two passed ids resolve to the same stored id, the
        // later one wins.
        Map<Long, Long> storageToShare = new HashMap<>(8);
        for (Long entityId : entityIds) {
            IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(modelId, entityId);
            if (treeNode.getStorageType() == StorageTypeEnum.SHARE) {
                storageToShare.put(MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), treeNode.getNumber()).getId(),
                    entityId);
            } else {
                storageToShare.put(entityId, entityId);
            }
        }

        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.and("extmodel", "=", extendModel);
        // An empty set adds no condition for its field, so it matches every value rather than
        // none; the same holds for a null set of scenarios, years, periods or currencies.
        if (CollectionUtils.isNotEmpty(storageToShare.keySet())) {
            qfBuilder.add("entity", "in", storageToShare.keySet());
        }
        if (CollectionUtils.isNotEmpty(scenarioIds)) {
            qfBuilder.add("scenario", "in", scenarioIds);
        }
        if (CollectionUtils.isNotEmpty(yearIds)) {
            qfBuilder.add("year", "in", yearIds);
        }
        if (CollectionUtils.isNotEmpty(periodIds)) {
            qfBuilder.add("period", "in", periodIds);
        }
        if (CollectionUtils.isNotEmpty(currencyIds)) {
            qfBuilder.add("currency", "in", currencyIds);
        }
        qfBuilder.add("islock", "=", "1");
        DynamicObjectCollection res = QueryServiceHelper.query(ENTITY_NAME, "id,entity,scenario,year,period,currency", qfBuilder.toArray());
        for (DynamicObject re : res) {
            // Stored entity ids are mapped back to the caller's ids; an id not in the map is kept
            // as read.
            re.set("entity", storageToShare.getOrDefault(re.getLong("entity"), re.getLong("entity")));
        }
        return res;
    }

    public static boolean isLocked(long modelId, long extendModel, long entity, long scenario, long year, long period, long currency) {
        // The key joins all seven arguments, e.g. 1|2|3|4|5|6|7, so each cell and extended model
        // gets its own cached answer. The measure check runs inside the loader, so its outcome is
        // cached too.
        StringJoiner sj = new StringJoiner(SPLIT);
        sj.add(String.valueOf(modelId)).add(String.valueOf(extendModel)).add(String.valueOf(entity))
            .add(String.valueOf(scenario)).add(String.valueOf(year)).add(String.valueOf(period)).add(String.valueOf(currency));
        return ThreadCache.get(sj.toString(), () -> {
            boolean exist = OlapServiceHelper.checkMeasure(MemberReader.findModelNumberById(modelId), FacTabFieldDefEnum.FIELD_LOCK.getField());
            if (!exist) {
                return false;
            }
            QFBuilder qfBuilder = getQfBuilder(modelId, entity, scenario, year, period, currency);
            qfBuilder.and("extmodel", "=", extendModel);
            DynamicObjectCollection query = QueryServiceHelper.query(ENTITY_NAME, "entity,currency,islock", qfBuilder.toArray());
            // With no record the cell counts as unlocked; otherwise the first record's islock
            // decides.
            return !query.isEmpty() && query.get(0).getBoolean("islock");
        });
    }

    /**
     * Filters by equality on every cell field except extmodel, which callers add or check
     * themselves, after swapping a shared entity for the member found by its number.
     */
    private static QFBuilder getQfBuilder(long modelId, long entity, long scenario, long year, long period, long currency) {
        IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(modelId, entity);
        if (treeNode.getStorageType() == StorageTypeEnum.SHARE) {
            treeNode =  MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), treeNode.getNumber());
        }
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("entity", "=", treeNode.getId());
        qfBuilder.add("scenario", "=", scenario);
        qfBuilder.add("year", "=", year);
        qfBuilder.add("period", "=", period);
        qfBuilder.add("currency", "=", currency);
        return qfBuilder;
    }

    /**
     * Unlike isLocked, entity comes after period in the parameter list, and the measure check runs
     * on every call rather than inside the cache.
     */
    public static boolean isLockedFromCache(long modelId, long extendModel, long scenario, long year, long period, long entity, long currency) {
        boolean exist = OlapServiceHelper.checkMeasure(MemberReader.findModelNumberById(modelId), FacTabFieldDefEnum.FIELD_LOCK.getField());
        if (!exist) {
            return false;
        }
        // The key leaves out entity and currency, so one query per model, extended model,
        // scenario, year and period loads every entity's records into an
        // entity-to-currency-to-islock map, which later calls reuse for any entity.
        StringJoiner sj = new StringJoiner(SPLIT);
        sj.add(String.valueOf(modelId)).add(String.valueOf(extendModel)).add(String.valueOf(scenario))
            .add(String.valueOf(year)).add(String.valueOf(period));
        Map<Long, Map<Long, Boolean>> cache = ThreadCache.get(sj.toString(), () -> {
            Map<Long, Map<Long, Boolean>> map1 = new HashMap<>();
            DynamicObjectCollection query = QueryServiceHelper.query(ENTITY_NAME, "entity,currency,islock",
                new QFBuilder("model", "=", modelId).and("extmodel", "=", extendModel).and("scenario", "=", scenario).and("year", "=", year).and("period", "=", period).toArray());
            for (DynamicObject obj : query) {
                long entityId = obj.getLong("entity");
                map1.putIfAbsent(entityId, new HashMap<>());
                map1.get(entityId).put(obj.getLong("currency"), obj.getBoolean("islock"));
            }
            return map1;
        });
        Map<Long, Boolean> map = cache.get(entity);
        if (map == null) {
            return false;
        }
        // An entity or currency missing from the map reads as unlocked.
        return map.get(currency) != null && map.get(currency);
    }

    /**
     *@description: 获取扩展数据模型数据锁定角色
     *@param: modelId, 体系id
     *@param: extendInfo, 扩展模型信息
     *@return: Set<String>
     */
    public static Set<String> getDataLockSceneNumbers(long modelId, ExtendInfo extendInfo){
        // A null extendInfo, or no extended model matching the model id, model number and group
        // number, yields an empty set.
        if (extendInfo != null){
            QFBuilder qb = new QFBuilder("model", "=", modelId);
            qb.add(new QFilter("number", "=", extendInfo.getExtModelNumber()));
            qb.add(new QFilter("extendsgroup.number", "=", extendInfo.getExtGroup()));
            DynamicObject extendModel = BusinessDataServiceHelper.loadSingle("bcm_extendsmodel", "lockscene", qb.toArray());
            if(extendModel != null ){
                // Each lockscene entry adds the number of the base data it points to, and
                // duplicates collapse in the set.
                return  extendModel.getDynamicObjectCollection("lockscene").stream()
                        .map(m -> m.getString("fbasedataid.number"))
                        .collect(Collectors.toSet());
            }
        }
        return new HashSet<>(0);
    }
    /**
     *@description: 获取扩展数据模型数据锁定角色
     *@param: modelId, 体系id
     *@param: extendInfo, 扩展模型信息
     *@return: Set<Long>
     */
    public static Set<Long> getDataLockStageIds(long modelId, ExtendInfo extendInfo){
        if (extendInfo != null){
            QFBuilder qb = new QFBuilder("model", "=", modelId);
            qb.add(new QFilter("number", "=", extendInfo.getExtModelNumber()));
            qb.add(new QFilter("extendsgroup.number", "=", extendInfo.getExtGroup()));
            DynamicObject extendModel = BusinessDataServiceHelper.loadSingle("bcm_extendsmodel", "lockscene", qb.toArray());
            if(extendModel != null ){
                // Uses the same lookup as getDataLockSceneNumbers, but each lockscene entry adds
                // its base data id instead of its number.
                return  extendModel.getDynamicObjectCollection("lockscene").stream()
                        .map(m -> m.getLong("fbasedataid.id"))
                        .collect(Collectors.toSet());
            }
        }
        return new HashSet<>(0);
    }



}
