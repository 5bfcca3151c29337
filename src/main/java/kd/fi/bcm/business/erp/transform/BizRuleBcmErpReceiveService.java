/*
 * Receives business rules. It reads the current entity's to-do rows, unpacks each needed rule from
 * its gzip snapshot and rewrites it for the target model. readSnapshotData sends each rewritten
 * rule either to updateData or to the returned map, which the base receive then saves.
 * replaceDynamicObject swaps the source id and number for mapped target values, points model and
 * audit fields at the target and the current user, and ensures the rule has an allocation-process
 * row. A missing mapping throws, which rolls back the whole entity group.
 */
package kd.fi.bcm.business.erp.transform;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.erp.bean.McToDoListBean;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class BizRuleBcmErpReceiveService extends AbstractBcmErpReceiveService {

    public BizRuleBcmErpReceiveService(Long batchId, String strategyNumber, String entityNumber, String tenant, Long srcModelId, Long tarModelId) {
        super(batchId, strategyNumber, entityNumber, tenant, srcModelId, tarModelId);
    }

    @Override
    public Map<Long, DynamicObject> readSnapshotData() {
        // Reads only the rows for the current entityNumber, which receive has set to this group's
        // key.
        List<McToDoListBean> mcSnapshotDataList = queryMcSnapshot();
        Map<Long, DynamicObject> newDataMap = new HashMap<>(16);
        if (mcSnapshotDataList == null) {
            return newDataMap;
        }
        for (McToDoListBean mcSnapshotData : mcSnapshotDataList) {
            // Rows outside needBizIds (already mapped, deleted or ignored) are skipped without
            // being unpacked.
            if (needBizIds.contains(mcSnapshotData.getBizId())) {
                String data = ObjectSerialUtil.uncompress4GZip(mcSnapshotData.getData());
                DynamicObject dynamicObject = ObjectSerialUtil.deSerializedToDynaObj(entityNumber, data);
                // Ids in needUpdateBizIds go to updateData, which receive updates before the
                // insert. Other rows are keyed by source bizId, so a repeated bizId keeps its last
                // row.
                if (needUpdateBizIds.contains(mcSnapshotData.getBizId())) {
                    updateData.add(replaceDynamicObject(dynamicObject));
                } else {
                    newDataMap.put(mcSnapshotData.getBizId(), replaceDynamicObject(dynamicObject));
                }
            }
        }
        return newDataMap;
    }

    public DynamicObject replaceDynamicObject(DynamicObject oldDynamicObject) {
        Map<Long, Long> idMap = bizIdMapping.get(entityNumber);
        Map<String, String> numberMap = bizNumberMapping.get(entityNumber);
        // The source id is read before cloning. The clone gets the mapped target id, so a mapped
        // value of null or 0 throws: source 100 mapped to 0 fails here.
        long srcId = oldDynamicObject.getLong("id");
        DynamicObject newDynamicObject = (DynamicObject) OrmUtils.clone(oldDynamicObject, false, true);
        if (idMap != null) {
            Long id = idMap.get(srcId);
            if (id != null && id != 0) {
                newDynamicObject.set("id", id);
                String srcNumber = newDynamicObject.getString("number");
                if (numberMap != null) {
                    newDynamicObject.set("number", numberMap.get(srcNumber));
                    newDynamicObject.set("model", getDynamicObject("bcm_model", tarModelId));
                    newDynamicObject.set("creator", getDynamicObject("bos_user", RequestContext.get().getCurrUserId()));
                    newDynamicObject.set("modifier", getDynamicObject("bos_user", RequestContext.get().getCurrUserId()));
                    // Snapshots are built with these four audit fields nulled, so the times
                    // normally fall back to now.
                    newDynamicObject.set("createtime",oldDynamicObject.getDate("createtime") != null ? oldDynamicObject.getDate("createtime") : TimeServiceHelper.now());
                    newDynamicObject.set("modifytime",oldDynamicObject.getDate("modifytime") != null ? oldDynamicObject.getDate("modifytime") : TimeServiceHelper.now());

                    // The allocation row refers to the rule by its target id and to the target
                    // model's Process dimension and EIRpt member, with execsort 0. It is saved
                    // here, inside the entity's transaction, before the rule itself is saved.
                    DynamicObject bizRule2Process = BusinessDataServiceHelper.newDynamicObject("bcm_bizrulealloprocess");
                    bizRule2Process.set("bizrule", newDynamicObject.getLong("id"));
                    String modelNumber = MemberReader.findModelNumberById(tarModelId);
                    Long processDimId = MemberReader.getDimensionIdByNum(tarModelId, "Process");
                    bizRule2Process.set("dimension", getDynamicObject("bcm_dimension", processDimId));
                    IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(modelNumber, "EIRpt");
                    bizRule2Process.set("member", processNode.getId());
                    bizRule2Process.set("model", getDynamicObject("bcm_model", tarModelId));
                    bizRule2Process.set("execsort", 0L);
                    // A rule received again keeps its one allocation row.
                    if (!QueryServiceHelper.exists("bcm_bizrulealloprocess", new QFilter("bizrule", "=", id).and("member", "=", processNode.getId()).toArray())) {
                        SaveServiceHelper.save(new DynamicObject[]{bizRule2Process});
                    }
                    return newDynamicObject;
                } else {
                    // Reached when the id is mapped but the entity has no number map.
                    throw new KDBizException(String.format(ResManager.loadKDString("业务规则number=[%s]找不到映射关系。", "BizRuleBcmErpReceiveService_2", "fi-bcm-business", new Object[0]), srcNumber));
                }
            } else {
                // Reached when the entity has an id map but none or 0 for this source id.
                throw new KDBizException(String.format(ResManager.loadKDString("业务规则id=[%s]未设置映射id。", "BizRuleBcmErpReceiveService_3", "fi-bcm-business", new Object[0]), srcId));
            }
        } else {
            // Reached when the entity has no id map at all.
            throw new KDBizException(String.format(ResManager.loadKDString("业务规则id=[%s]找不到映射关系。", "BizRuleBcmErpReceiveService_1", "fi-bcm-business", new Object[0]), srcId));
        }
    }

}
