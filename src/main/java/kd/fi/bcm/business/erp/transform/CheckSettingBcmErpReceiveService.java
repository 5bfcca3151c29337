/*
 * Converts check-setting snapshots received from another model into objects that belong to the
 * target model. beforeReceive fills the inherited id, number, delete and update mapping maps for
 * the target model. readSnapshotData then unpacks each wanted snapshot and passes it to
 * replaceDynamicObject, which swaps source ids for target ids using those maps. beforeReceive has
 * to run first, because the conversion reads the maps it fills. Records flagged for update go to
 * the inherited updateData list, and the rest are returned keyed by business id.
 */
package kd.fi.bcm.business.erp.transform;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.business.erp.bean.McToDoListBean;
import kd.fi.bcm.business.erp.dis.DisSnapshotHandlerEnum;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 勾稽设置接收服务
 *
 */
public class CheckSettingBcmErpReceiveService extends AbstractBcmErpReceiveService{

    public CheckSettingBcmErpReceiveService(Long batchId, String strategyNumber, String entityNumber, String tenant, Long srcModelId, Long tarModelId){
        super(batchId,strategyNumber,entityNumber,tenant, srcModelId,tarModelId);
    }


    /**
     * The entity-number maps are loaded first, and the strategy-number maps are then merged over
     * them with putAll. For a key present in both, the strategy-number entry wins.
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
     * An empty map is returned when queryMcSnapshot yields null. Snapshots whose business id is
     * not in needBizIds are skipped without being decoded. Each kept record is gunzipped,
     * deserialized as entityNumber and converted, and a mapping failure in replaceDynamicObject
     * throws and ends the whole read.
     */
    @Override
    public Map<Long, DynamicObject> readSnapshotData(){
        List<McToDoListBean> mcSnapshotDataList = queryMcSnapshot();
        Map<Long, DynamicObject> newDataMap = new HashMap<>(16);
        if (mcSnapshotDataList == null) {
            return newDataMap;
        }
        for (McToDoListBean mcSnapshotData : mcSnapshotDataList) {
            if(needBizIds.contains(mcSnapshotData.getBizId())) {
                String data = ObjectSerialUtil.uncompress4GZip(mcSnapshotData.getData());
                DynamicObject dynamicObject = ObjectSerialUtil.deSerializedToDynaObj(entityNumber, data);
                // A record in needUpdateBizIds goes only to updateData and is left out of the
                // returned map, so callers must read both to see every converted record.
                if (needUpdateBizIds.contains(mcSnapshotData.getBizId())) {
                    //需要更新的数据
                    updateData.add(replaceDynamicObject(dynamicObject));
                } else {
                    newDataMap.put(mcSnapshotData.getBizId(), replaceDynamicObject(dynamicObject));
                }
            }
        }
        return newDataMap;
    }

    /**
     * Works on a clone of the source. It throws KDBizException, checked in this order, when
     * entityNumber has no id map, when the target id is missing or zero, or when there is no
     * number map.
     */
    private DynamicObject replaceDynamicObject(DynamicObject oldDynamicObject) {
        String dimKey = DisSnapshotHandlerEnum.DIMENSION.getNumber();
        String memberKey = DisSnapshotHandlerEnum.MEMBER.getNumber();
        String customKey = DisSnapshotHandlerEnum.CUSTOM_ATTRIBUTES.getNumber();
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
                    throw new KDBizException(String.format(ResManager.loadKDString("勾稽设置number=[%s]找不到映射关系。", "CheckSettingBcmErpReceiveService_2", "fi-bcm-business", new Object[0]), srcNumber));
                }
            }else{
                throw new KDBizException(String.format(ResManager.loadKDString("勾稽设置id=[%s]未设置映射id。", "CheckSettingBcmErpReceiveService_3", "fi-bcm-business", new Object[0]), srcId));
            }
        }else{
            throw new KDBizException(String.format(ResManager.loadKDString("勾稽设置id=[%s]找不到映射关系。", "CheckSettingBcmErpReceiveService_1", "fi-bcm-business", new Object[0]), srcId));
        }
        // Model is set to the target model, and creator and modifier to the current user. The two
        // times keep the source values and use now only when a source value is null.
        newDynamicObject.set("model", getDynamicObject("bcm_model",tarModelId));
        newDynamicObject.set("creator", getDynamicObject("bos_user", RequestContext.get().getCurrUserId()));
        newDynamicObject.set("modifier", getDynamicObject("bos_user", RequestContext.get().getCurrUserId()));
        newDynamicObject.set("createtime", oldDynamicObject.getDate("createtime") != null ? oldDynamicObject.getDate("createtime"): TimeServiceHelper.now());
        newDynamicObject.set("modifytime", oldDynamicObject.getDate("modifytime") != null ? oldDynamicObject.getDate("modifytime"): TimeServiceHelper.now());

        //组织，如果没有则会默认值给公司
        long orgId = newDynamicObject.getLong("org_id");
        // A positive org_id is looked up in the bcm_entitymembertree mapping. If org_id is 0 or
        // has no mapping, tarOrgId stays 0 and the target model's member numbered "Entity" is
        // used. Example: org_id 100 mapped to 200 gives org 200, while org_id 100 with no mapping
        // gives the Entity member.
        long tarOrgId = 0L;
        if (orgId > 0) {
            Map<Long, Long> orgIdMap = bizIdMapping.getOrDefault("bcm_entitymembertree", new HashMap<>(16));
            tarOrgId = orgIdMap.getOrDefault(orgId, 0L);
        }
        if(tarOrgId == 0){
            String modelNumber = MemberReader.findModelNumberById(tarModelId);
            tarOrgId = MemberReader.findEntityMemberByNum(modelNumber,"Entity").getId();
        }
        newDynamicObject.set("org", getDynamicObject("bcm_entitymembertree",tarOrgId));

        // Rows are remapped in place. A member listed as deleted gets memberid 0 and dimension 0,
        // then skips the rest, so its propertyid keeps the cloned source value. Otherwise
        // dimension, property and member are each mapped on their own, and any one without a
        // mapping becomes 0.
        for(DynamicObject memberRange : newDynamicObject.getDynamicObjectCollection("memberrange")){
            //如果该成员被标记为删除的则设置为所有成员。
            if(deleteBizIdMap.get(memberKey) != null && deleteBizIdMap.get(memberKey).contains(memberRange.getLong("memberid"))){
                memberRange.set("memberid",0L);
                memberRange.set("dimension",getDynamicObject("bcm_dimension",0));
                continue;
            }
            if(bizIdMapping.get(dimKey) != null && bizIdMapping.get(dimKey).containsKey(memberRange.getLong("dimension_id"))){
                memberRange.set("dimension",getDynamicObject("bcm_dimension",bizIdMapping.get(dimKey).get(memberRange.getLong("dimension_id"))));
            }else{
                memberRange.set("dimension",getDynamicObject("bcm_dimension",0));
            }
            if(bizIdMapping.get(customKey) != null && bizIdMapping.get(customKey).containsKey(memberRange.getLong("propertyid_id"))){
                memberRange.set("propertyid",getDynamicObject("bcm_definedproperty",bizIdMapping.get(customKey).get(memberRange.getLong("propertyid_id"))));
            }else{
                memberRange.set("propertyid",getDynamicObject("bcm_definedproperty",0));
            }
            if(bizIdMapping.get(memberKey) != null && bizIdMapping.get(memberKey).containsKey(memberRange.getLong("memberid"))){
                memberRange.set("memberid",bizIdMapping.get(memberKey).get(memberRange.getLong("memberid")));
            }else{
                memberRange.set("memberid",0L);
            }
        }

        // A row is kept only if its year id and its period id are both found in the member
        // mapping. Example: year 10 maps to 20 but period 11 has no entry, so isDelete is true and
        // the whole row is dropped rather than set to 0.
        DynamicObjectCollection newEffectiveList = new DynamicObjectCollection();
        for(DynamicObject effective : newDynamicObject.getDynamicObjectCollection("effective")) {
            boolean isDelete = false;
            if (bizIdMapping.get(memberKey) != null && bizIdMapping.get(memberKey).containsKey(effective.getLong("effectiveyear_id"))) {
                effective.set("effectiveyear", getDynamicObject("bcm_fymembertree", bizIdMapping.get(memberKey).get(effective.getLong("effectiveyear_id"))));
            } else {
                isDelete = true;
            }
            if (bizIdMapping.get(memberKey) != null && bizIdMapping.get(memberKey).containsKey(effective.getLong("effectiveperiod_id"))) {
                effective.set("effectiveperiod", getDynamicObject("bcm_periodmembertree", bizIdMapping.get(memberKey).get(effective.getLong("effectiveperiod_id"))));
            } else {
                isDelete = true;
            }
            if(!isDelete){
                newEffectiveList.add(effective);
            }
        }
        newDynamicObject.set("effective",newEffectiveList);

        return newDynamicObject;
    }
}
