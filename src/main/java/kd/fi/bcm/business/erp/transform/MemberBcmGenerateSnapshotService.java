/*
 * Packs a batch of members into one snapshot made of a remark JSON array of light summaries and a
 * GZip-compressed JSON map of member id to serialized member, which the receive side unzips and
 * remaps.
 */
package kd.fi.bcm.business.erp.transform;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.erp.transform.dto.MemberRemarkSnapshot;
import kd.fi.bcm.business.erp.transform.model.BcmSnapshotData;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class MemberBcmGenerateSnapshotService extends AbstractBcmGenerateSnapshotService {

    /**
     * 构造方法
     *
     * @param batchId        批次ID
     * @param schemeId       方案ID
     * @param strategyNumber 策略编码
     * @param entityNumber   实体编码
     * @param bizIds         需要处理的BizId
     */
    public MemberBcmGenerateSnapshotService(Long batchId, Long schemeId, String strategyNumber, String entityNumber, List<Long> bizIds) {
        super(batchId, schemeId, strategyNumber, entityNumber, bizIds);
    }

    @Override
    public BcmSnapshotData generateSnapshot(String entityNumber, Map<Long, DynamicObject> dynamicObjects) {
        // A null or empty batch yields no snapshot, and that early return also protects the get(0)
        // calls below.
        if (dynamicObjects == null || dynamicObjects.isEmpty()) {
            return null;
        }
        Map<Long, String> memberDataSnapshots = new HashMap<>(dynamicObjects.size());
        List<MemberRemarkSnapshot> memberRemarkSnapshots = new ArrayList<>(dynamicObjects.size());
        for (Map.Entry<Long, DynamicObject> dynamicObject : dynamicObjects.entrySet()) {
            // 1.构建备注快照
            MemberRemarkSnapshot memberRemarkSnapshot = new MemberRemarkSnapshot();
            memberRemarkSnapshot.setId(dynamicObject.getValue().getLong("id"));
            memberRemarkSnapshot.setNumber(dynamicObject.getValue().getString("number"));
            memberRemarkSnapshot.setName(localeString2Map(dynamicObject.getValue().get("name")));
            memberRemarkSnapshot.setParentId(dynamicObject.getValue().getLong("parent.id"));
            // Each remark carries id, number, localized name, parent id, display sequence and
            // modify time; the scheme id is added only for entity members.
            memberRemarkSnapshot.setDseq(dynamicObject.getValue().getInt("dseq"));
            memberRemarkSnapshot.setModifyTime(dynamicObject.getValue().getDate("modifytime"));
            if ("bcm_entitymembertree".equals(entityNumber)) {
                memberRemarkSnapshot.setCslSchemeId(dynamicObject.getValue().getLong("cslscheme.id"));
            }
            memberRemarkSnapshots.add(memberRemarkSnapshot);
            // 2.构建数据快照
            String memberStr = ObjectSerialUtil.toSerializedToDynaObj_SimpleProp(dynamicObject.getValue());
            // Data is keyed by the member's own id field, so two members sharing an id keep only
            // the last serialized form.
            memberDataSnapshots.put(dynamicObject.getValue().getLong("id"), memberStr);
        }
        String data = JSON.toJSONString(memberDataSnapshots);
        data = ObjectSerialUtil.compress4GZip(data);

        BcmSnapshotData bcmSnapshotData = new BcmSnapshotData();
        // A single-member snapshot takes that member's id and number. A larger batch gets id 0 and
        // number "Count#<n>", e.g. three members give "Count#3".
        bcmSnapshotData.setId(memberRemarkSnapshots.size() > 1 ? 0L : memberRemarkSnapshots.get(0).getId());
        bcmSnapshotData.setNumber(memberRemarkSnapshots.size() > 1 ? "Count#" + memberRemarkSnapshots.size() : memberRemarkSnapshots.get(0).getNumber());
        bcmSnapshotData.setEntityNumber(entityNumber);
        bcmSnapshotData.setData(data);
        bcmSnapshotData.setRemark(JSON.toJSONString(memberRemarkSnapshots));
        return bcmSnapshotData;
    }

}
