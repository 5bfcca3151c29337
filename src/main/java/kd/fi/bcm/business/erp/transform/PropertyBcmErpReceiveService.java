/*
 * Turns received snapshot records of custom property members into objects for the target model.
 * readSnapshotData keeps only records whose business id is in needBizIds. It unzips and
 * deserializes each one, then passes it through replaceDynamicObject. That method swaps the source
 * id, number, model, dimension, property column and parent for their target-model counterparts,
 * using the id, number and parent mappings. Records whose business id is in needUpdateBizIds go to
 * the shared updateData list; the rest are returned keyed by their source business id, and a
 * missing id or number mapping stops the run with a KDBizException.
 */
package kd.fi.bcm.business.erp.transform;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.erp.bean.McToDoListBean;
import kd.fi.bcm.business.erp.dis.DisSnapshotHandlerEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 自定义属性成员，接收业务处理类
 *
 */
public class PropertyBcmErpReceiveService extends AbstractBcmErpReceiveService {
    public PropertyBcmErpReceiveService(Long batchId, String strategyNumber, String entityNumber, String tenant, Long srcModelId, Long tarModelId) {
        super(batchId, strategyNumber, entityNumber, tenant, srcModelId, tarModelId);
    }

    @Override
    public Map<Long, DynamicObject> readSnapshotData() {
        List<McToDoListBean> mcSnapshotDataList = queryMcSnapshot();
        Map<Long, DynamicObject> newDataMap = new HashMap<>(mcSnapshotDataList.size());
        for (McToDoListBean mcSnapshotData : mcSnapshotDataList) {
            //取本模型的 业务id
            if (needBizIds.contains(mcSnapshotData.getBizId())) {
                // Each record is unpacked in the reverse order of the snapshot side: the payload
                // is GZip-decompressed first, then deserialized against the save entity for
                // entityNumber.
                String data = ObjectSerialUtil.uncompress4GZip(mcSnapshotData.getData());
                DynamicObject propertyDynamicObject = ObjectSerialUtil.deSerializedToDynaObj(getSaveEntityNumber(entityNumber),data);
                // An update record goes into updateData without a key, so the returned map holds
                // only new members. For example, if ids 1 and 2 are needed and only 2 needs an
                // update, the map has key 1 only.
                if(needUpdateBizIds.contains(mcSnapshotData.getBizId())){
                    updateData.add(replaceDynamicObject(propertyDynamicObject));
                }else{
                    newDataMap.put(mcSnapshotData.getBizId(), replaceDynamicObject(propertyDynamicObject));
                }
            }
        }
        return newDataMap;
    }

    /**
     * Source ids are read before cloning, so the lookups below use source-model values while every
     * change goes to the copy. The id mapping for entityNumber is mandatory: a missing map, or a
     * mapped id of null or 0, throws.
     */
    private DynamicObject replaceDynamicObject(DynamicObject oldDynamicObject) {
        long srcPropertyId = oldDynamicObject.getLong("propertyid_id");
        long srcDimensionId = oldDynamicObject.getLong("dimension_id");
        Map<Long,Long> idMap = bizIdMapping.get(entityNumber);
        Map<String,String> numberMap = bizNumberMapping.get(entityNumber);
        long srcId = oldDynamicObject.getLong("id");
        //值传递，不修改原始数据
        DynamicObject newDynamicObject = (DynamicObject) OrmUtils.clone(oldDynamicObject, false, true);
        if(idMap != null){
            Long id = idMap.get(srcId);
            // Both null and 0 count as no mapping, so a member mapped to 0 fails here instead of
            // being saved with id 0.
            if(id == null || id == 0){
                throw new KDBizException(String.format(ResManager.loadKDString("自定义属性成员id=[%s]未设置映射id。", "PropertyBcmErpReceiveService_3", "fi-bcm-business", new Object[0]),srcId));
            }
            newDynamicObject.set("id", idMap.get(srcId));
            String srcNumber = newDynamicObject.getString("number");
            // Only the presence of the number map is checked; the number itself is replaced by
            // whatever the map holds for it.
            if(numberMap != null){
                newDynamicObject.set("number", numberMap.get(srcNumber));
            }else{
                throw new KDBizException(String.format(ResManager.loadKDString("自定义属性成员number=[%s]找不到映射关系。", "PropertyBcmErpReceiveService_2", "fi-bcm-business", new Object[0]),srcNumber));
            }
        }else{
            throw new KDBizException(String.format(ResManager.loadKDString("自定义属性成员id=[%s]找不到映射关系。", "PropertyBcmErpReceiveService_1", "fi-bcm-business", new Object[0]),srcId));
        }
        //重新设置目标模型下的模型、维度、属性、上级
        newDynamicObject.set("model", getDynamicObject("bcm_model", tarModelId));
        DynamicObject tarDimension = null;
        // The dimension is remapped through the dimension id map; when either that map or this
        // dimension's entry is absent, the copy is saved with no dimension.
        if (bizIdMapping.containsKey(DisSnapshotHandlerEnum.DIMENSION.getNumber())) {
            Map<Long, Long> dimensionIds = bizIdMapping.get(DisSnapshotHandlerEnum.DIMENSION.getNumber());
            if (dimensionIds.containsKey(srcDimensionId)) {
                tarDimension = getDynamicObject("bcm_dimension", dimensionIds.get(srcDimensionId));
            }
        }
        newDynamicObject.set("dimension", tarDimension);
        // The property reference becomes an object for id 0 that carries only the column name,
        // read from the property's definition in the source model.
        DynamicObject propertyDynamicObject = getDynamicObject("bcm_definedproperty", 0L);
        propertyDynamicObject.set("propertyn", getPropertyColumn(srcDimensionId, srcPropertyId));
        newDynamicObject.set("propertyid", propertyDynamicObject);
        // The parent comes from the parent mapping; Map.get yields null for an unmapped source id,
        // so such a member is saved with a null parent id.
        Map<Long,Long> parentIdMap = bizParentIdMapping.getOrDefault(entityNumber, new HashMap<>(16));
        if(parentIdMap != null){
            newDynamicObject.set("parentid",parentIdMap.get(srcId));
        }
        return newDynamicObject;
    }

    /**
     * 获取模型下自定义属性对应的属性列名
     *
     * @param srcDimensionId 自定义属性关联维度
     * @param srcPropertyId  自定义属性id
     * @return 属性列名
     */
    private String getPropertyColumn(long srcDimensionId, long srcPropertyId) {
        // Looks up the definition by source model, dimension and id together; if nothing matches,
        // an empty string is returned as the column name.
        QFBuilder qfBuilder = new QFBuilder("model", "=", srcModelId);
        qfBuilder.add("dimension", "=", srcDimensionId);
        qfBuilder.add("id", "=", srcPropertyId);
        DynamicObject dyProperty = QueryServiceHelper.queryOne("bcm_definedproperty", "propertyn", qfBuilder.toArray());
        return dyProperty == null ? "" : dyProperty.getString("propertyn");
    }
}
