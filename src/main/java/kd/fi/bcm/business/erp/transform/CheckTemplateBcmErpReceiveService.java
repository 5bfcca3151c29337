/*
 * Converts reconciliation-template snapshots received from another model into target-model
 * objects, in the same steps as the check-setting receiver. beforeReceive fills the mapping maps,
 * and readSnapshotData unpacks each wanted snapshot and passes it to replaceDynamicObject. Update
 * records go to updateData, while new ones are returned keyed by business id. The conversion
 * differs in that unmapped references become 0 instead of rows being dropped. Scenario, effective
 * and entry rows are remapped in place, and every template is placed under the target model's root
 * catalog.
 */
package kd.fi.bcm.business.erp.transform;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.business.erp.bean.McToDoListBean;
import kd.fi.bcm.business.erp.dis.DisSnapshotHandlerEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 对账模板接收服务
 *
 */
public class CheckTemplateBcmErpReceiveService extends AbstractBcmErpReceiveService {

    public CheckTemplateBcmErpReceiveService(Long batchId, String strategyNumber, String entityNumber, String tenant, Long srcModelId, Long tarModelId){
        super(batchId, strategyNumber, entityNumber, tenant, srcModelId, tarModelId);
    }

    /**
     * Strategy-number maps are merged over the entity-number maps, so for a shared key the
     * strategy-number entry wins.
     */
    @Override
    protected void beforeReceive(){
        bizIdMapping = bcmErpReceiveMappingService.getBizIdMapping(tarModelId);
        deleteBizIdMap = bcmErpReceiveMappingService.getDeleteBizIdMapByEntityNumber(tarModelId);
        bizNumberMapping = bcmErpReceiveMappingService.getBizNumberMapping(tarModelId);
        // members and property values are looked up by their strategy number (bcm_member, bcm_custom_property)
        bizIdMapping.putAll(bcmErpReceiveMappingService.getBizIdMappingByStrategyNumber(tarModelId));
        deleteBizIdMap.putAll(bcmErpReceiveMappingService.getDeleteBizIdMapByStrategyNumber(tarModelId));
        ignoreUpdateBizIdMap = bcmErpReceiveMappingService.getIgnoreUpdateBizIdGroupByEntityNumber(tarModelId);
        needUpdateBizIdMap = bcmErpReceiveMappingService.getNeedUpdateBizIdGroupByEntityNumber(tarModelId);
    }

    /**
     * A null result from queryMcSnapshot gives an empty map, and snapshots outside needBizIds are
     * skipped without being decoded. A mapping failure in replaceDynamicObject throws and ends the
     * whole read.
     */
    @Override
    public Map<Long, DynamicObject> readSnapshotData() {
        List<McToDoListBean> mcSnapshotDataList = queryMcSnapshot();
        Map<Long, DynamicObject> newDataMap = new HashMap<>(16);
        if (mcSnapshotDataList == null) {
            return newDataMap;
        }
        for (McToDoListBean mcSnapshotData : mcSnapshotDataList) {
            if (needBizIds.contains(mcSnapshotData.getBizId())) {
                String data = ObjectSerialUtil.uncompress4GZip(mcSnapshotData.getData());
                DynamicObject dynamicObject = ObjectSerialUtil.deSerializedToDynaObj(entityNumber, data);
                // Update records land only in updateData, not in the returned map.
                if (needUpdateBizIds.contains(mcSnapshotData.getBizId())) {
                    updateData.add(replaceDynamicObject(dynamicObject));
                } else {
                    newDataMap.put(mcSnapshotData.getBizId(), replaceDynamicObject(dynamicObject));
                }
            }
        }
        return newDataMap;
    }

    /**
     * Clones the source and maps its id and number. It throws KDBizException for a missing entity
     * id map, a missing or zero target id, or a missing number map, checked in that order. Unlike
     * the check-setting conversion, creator is left as cloned and no deleted-member check is made.
     */
    private DynamicObject replaceDynamicObject(DynamicObject oldDynamicObject){
        String dimKey = DisSnapshotHandlerEnum.DIMENSION.getNumber();
        String memberKey = DisSnapshotHandlerEnum.MEMBER.getNumber();
        Map<Long,Long> idMap = bizIdMapping.get(entityNumber);
        Map<String,String> numberMap = bizNumberMapping.get(entityNumber);

        long srcId = oldDynamicObject.getLong("id");
        DynamicObject newDynamicObject = (DynamicObject) OrmUtils.clone(oldDynamicObject,false,true);
        if(idMap != null){
            Long id = idMap.get(srcId);
            if(id != null && id != 0L){
                newDynamicObject.set("id",id);
                String srcNumber = newDynamicObject.getString("number");
                if(numberMap != null){
                    newDynamicObject.set("number",numberMap.get(srcNumber));
                }else{
                    throw new KDBizException(String.format(ResManager.loadKDString("对账模板number=[%s]找不到映射关系。", "CheckTemplateBcmErpReceiveService_2", "fi-bcm-business", new Object[0]), srcNumber));
                }
            }else{
                throw new KDBizException(String.format(ResManager.loadKDString("对账模板id=[%s]未设置映射id。", "CheckTemplateBcmErpReceiveService_3", "fi-bcm-business", new Object[0]), srcId));
            }
        }else{
            throw new KDBizException(String.format(ResManager.loadKDString("对账模板id=[%s]找不到映射关系。", "CheckTemplateBcmErpReceiveService_1", "fi-bcm-business", new Object[0]), srcId));
        }
        // Model becomes the target model and modifier the current user. Create and modify times
        // keep the source value and use now only when it is null.
        newDynamicObject.set("model", getDynamicObject("bcm_model",tarModelId));
        newDynamicObject.set("modifier", getDynamicObject("bos_user", RequestContext.get().getCurrUserId()));
        newDynamicObject.set("createtime", oldDynamicObject.getDate("createtime") != null ? oldDynamicObject.getDate("createtime"): TimeServiceHelper.now());
        newDynamicObject.set("modifytime", oldDynamicObject.getDate("modifytime") != null ? oldDynamicObject.getDate("modifytime"): TimeServiceHelper.now());
        // 目录默认接受到 根目录下
        newDynamicObject.set("templatecatalog", getCheckTplCatalogRootId());
        // Defaulting to an empty map means every getOrDefault below falls back to 0 when no member
        // mapping was loaded, instead of failing on null.
        Map<Long, Long> memberIdMapping = bizIdMapping.getOrDefault(memberKey, new HashMap<>(16));
        // 处理场景设置
        DynamicObjectCollection scenarios = newDynamicObject.getDynamicObjectCollection("scenarios");
        // Each scenario row is kept, and a scenario member without a mapping gets reference id 0.
        if (scenarios != null && !scenarios.isEmpty()) {
            for (DynamicObject scenario : scenarios) {
                long scenariomebId = scenario.getLong("scenariomeb_id");
                scenario.set("scenariomeb", getDynamicObject("bcm_scenemembertree", memberIdMapping.getOrDefault(scenariomebId, 0L)));
            }
        }
        // 处理生效设置
        DynamicObjectCollection effective = newDynamicObject.getDynamicObjectCollection("effective");
        // Effective rows are kept even when unmapped, and an unmapped year or period becomes
        // reference 0. Example: year 10 mapped to 20 with period 11 unmapped gives year 20 and
        // period 0 in the same row.
        if (effective != null && !effective.isEmpty()) {
            for (DynamicObject effect : effective) {
                long yearId = effect.getLong("effectiveyear_id");
                long periodId = effect.getLong("effectiveperiod_id");
                effect.set("effectiveyear", getDynamicObject("bcm_fymembertree", memberIdMapping.getOrDefault(yearId, 0L)));
                effect.set("effectiveperiod", getDynamicObject("bcm_periodmembertree", memberIdMapping.getOrDefault(periodId, 0L)));
            }
        }
        // Each single reference on an entry row is remapped only when its source id is positive,
        // so an id of 0 stays as cloned, and a positive id with no mapping becomes 0. Example:
        // changetype_id 5 mapped to 9 gives changetype 9, while changetype_id 6 with no entry
        // gives 0.
        DynamicObjectCollection entryEntity = newDynamicObject.getDynamicObjectCollection("entryentity");
        if (entryEntity != null && !entryEntity.isEmpty()) {
            for (DynamicObject item : entryEntity) {
                long mappingAccountId = item.getLong("mappingaccount_id");
                if (mappingAccountId > 0) {
                    mappingAccountId = memberIdMapping.getOrDefault(mappingAccountId, 0L);
                    item.set("mappingaccount", getDynamicObject("bcm_accountmembertree", mappingAccountId));
                }
                long changeTypeId = item.getLong("changetype_id");
                if (changeTypeId > 0) {
                    changeTypeId = memberIdMapping.getOrDefault(changeTypeId, 0L);
                    item.set("changetype", getDynamicObject("bcm_changetypemembertree", changeTypeId));
                }
                long myCompanyId = item.getLong("mycompany_id");
                if (myCompanyId > 0) {
                    myCompanyId = memberIdMapping.getOrDefault(myCompanyId, 0L);
                    item.set("mycompany", getDynamicObject("bcm_mycompanymembertree", myCompanyId));
                }
                // The elimination fields are read through the ".id" path instead of the "_id"
                // property used above, but they follow the same positive-id mapping rule.
                long elim_ChangeTypeId = item.getLong("elim_changetype.id");
                if (elim_ChangeTypeId > 0) {
                    elim_ChangeTypeId = memberIdMapping.getOrDefault(elim_ChangeTypeId, 0L);
                    item.set("elim_changetype", getDynamicObject("bcm_changetypemembertree", elim_ChangeTypeId));
                }
                long elim_MyCompanyId = item.getLong("elim_mycompany.id");
                if (elim_MyCompanyId > 0) {
                    elim_MyCompanyId = memberIdMapping.getOrDefault(elim_MyCompanyId, 0L);
                    item.set("elim_mycompany", getDynamicObject("bcm_mycompanymembertree", elim_MyCompanyId));
                }
                // 内部单体维度映射
                DynamicObjectCollection detailScopeList = item.getDynamicObjectCollection("detailscope");
                // Dimension and member are mapped separately, each falling back to 0 when its
                // source id has no entry, so a row can end up with a mapped dimension and member
                // 0.
                if (detailScopeList != null && !detailScopeList.isEmpty()) {
                    for (DynamicObject detailScope : detailScopeList) {
                        if (bizIdMapping.get(dimKey) != null && bizIdMapping.get(dimKey).containsKey(detailScope.getLong("dimension_id"))) {
                            detailScope.set("dimension", getDynamicObject("bcm_dimension", bizIdMapping.get(dimKey).get(detailScope.getLong("dimension_id"))));
                        } else {
                            detailScope.set("dimension", getDynamicObject("bcm_dimension", 0));
                        }
                        if (bizIdMapping.get(memberKey) != null && bizIdMapping.get(memberKey).containsKey(detailScope.getLong("memberid"))) {
                            detailScope.set("memberid", bizIdMapping.get(memberKey).get(detailScope.getLong("memberid")));
                        } else {
                            detailScope.set("memberid", 0L);
                        }
                    }
                }
                // 内部合并维度范围维度映射
                DynamicObjectCollection elimDetailScopeList = item.getDynamicObjectCollection("elimdetailscope");
                // Follows the same rule as the detail scope, using the elimdimension and
                // elimmemberid fields.
                if (elimDetailScopeList != null && !elimDetailScopeList.isEmpty()) {
                    for (DynamicObject elimDetailScope : elimDetailScopeList) {
                        if (bizIdMapping.get(dimKey) != null && bizIdMapping.get(dimKey).containsKey(elimDetailScope.getLong("elimdimension_id"))) {
                            elimDetailScope.set("elimdimension", getDynamicObject("bcm_dimension", bizIdMapping.get(dimKey).get(elimDetailScope.getLong("elimdimension_id"))));
                        } else {
                            elimDetailScope.set("elimdimension", getDynamicObject("bcm_dimension", 0));
                        }
                        if (bizIdMapping.get(memberKey) != null && bizIdMapping.get(memberKey).containsKey(elimDetailScope.getLong("elimmemberid"))) {
                            elimDetailScope.set("elimmemberid", bizIdMapping.get(memberKey).get(elimDetailScope.getLong("elimmemberid")));
                        } else {
                            elimDetailScope.set("elimmemberid", 0L);
                        }
                    }
                }
            }
        }
        return newDynamicObject;
    }


    /**
     * Looks up the target model's catalog with number "root" and parent 0. The result is cached
     * per thread under a key that includes tarModelId, so each target model gets its own catalog.
     */
    private DynamicObject getCheckTplCatalogRootId() {
        // The query selects only the id field, so the cached object carries just the id that the
        // templatecatalog reference needs.
        return (DynamicObject) ThreadCache.get("checkTplCatalogId" + tarModelId,()->{
            QFilter modelFilter = new QFilter("model" ,"=" ,tarModelId);
            modelFilter.and("number","=","root");
            modelFilter.and("parent","=",0L);
            return BusinessDataServiceHelper.loadSingle("bcm_checktmplcatalog", "id", modelFilter.toArray());
        });
    }

}
