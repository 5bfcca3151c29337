/*
 * Builds the snapshot record for one check setting. It takes the first object in the map, keeps
 * its id, number, localized name and modify time as a JSON summary, and nulls the noNeeds fields.
 * It then serializes and gzips the object as the payload. A null or empty map yields null.
 */
package kd.fi.bcm.business.erp.transform;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.util.JSONUtils;
import kd.fi.bcm.business.erp.transform.dto.CheckSettingSnapshot;
import kd.fi.bcm.business.erp.transform.model.BcmSnapshotData;
import kd.fi.bcm.common.util.ObjectSerialUtil;

import org.apache.commons.collections.MapUtils;

/**
 * 勾稽规则生成快照服务
 *
 */
public class CheckSettingBcmGenerateSnapshotService extends AbstractBcmGenerateSnapshotService{

    public CheckSettingBcmGenerateSnapshotService(Long batchId, Long schemeId, String strategyNumber, String entityNumber, List<Long> bizIds) {
        super(batchId, schemeId, strategyNumber, entityNumber, bizIds);
    }

    /**
     * These fields are nulled before serializing, so the payload does not carry them; the
     * receiving service sets creator, modifier and the times itself.
     */
    public static final Set<String> noNeeds = Sets.newHashSet("creator", "createtime", "modifier", "modifytime","mulcslscheme","mulstage","effective");
    @Override
    public BcmSnapshotData generateSnapshot(String entityNumber, Map<Long, DynamicObject> dynamicObjects) {
        if (MapUtils.isEmpty(dynamicObjects)) {
            return null;
        }
        // Only the first value in iteration order is used, and any further entries are ignored.
        DynamicObject dynamicObject = dynamicObjects.values().iterator().next();
        CheckSettingSnapshot checkRemarkSnapshot = new CheckSettingSnapshot();
        checkRemarkSnapshot.setId(dynamicObject.getLong("id"));
        checkRemarkSnapshot.setNumber(dynamicObject.getString("number"));
        checkRemarkSnapshot.setName(localeString2Map(dynamicObject.get("name")));
        // The summary is filled before the loop below nulls fields, so modifytime here still holds
        // the source value.
        checkRemarkSnapshot.setModifyTime(dynamicObject.getDate("modifytime"));

        // This changes the caller's object itself, not a copy.
        for(String prop : noNeeds){
            dynamicObject.set(prop,null);
        }

        String data = ObjectSerialUtil.toSerializedToDynaObj(dynamicObject);
        data = ObjectSerialUtil.compress4GZip(data);
        BcmSnapshotData bcmSnapshotData = new BcmSnapshotData();
        bcmSnapshotData.setId(checkRemarkSnapshot.getId());
        bcmSnapshotData.setNumber(checkRemarkSnapshot.getNumber());
        bcmSnapshotData.setEntityNumber(entityNumber);
        bcmSnapshotData.setData(data);
        bcmSnapshotData.setRemark(JSONUtils.toString(checkRemarkSnapshot));
        return bcmSnapshotData;
    }
}
