/*
 * Builds a snapshot record for a dimension. One object from the supplied map becomes a
 * gzip-compressed serialized payload. Its identifying and ordering fields, including short number,
 * dseq and the system-dimension flag, go into a JSON remark. The payload is in the form the
 * dimension receive service reverses: uncompress, then deserialize.
 */
package kd.fi.bcm.business.erp.transform;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.erp.transform.dto.DimensionRemarkSnapshot;
import kd.fi.bcm.business.erp.transform.model.BcmSnapshotData;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * @ClassName: DimensionBcmGenerateSnapshotService
 */
public class DimensionBcmGenerateSnapshotService extends AbstractBcmGenerateSnapshotService {

    public DimensionBcmGenerateSnapshotService(Long batchId, Long schemeId, String strategyNumber, String entityNumber, List<Long> bizIds) {
        super(batchId, schemeId, strategyNumber, entityNumber, bizIds);
    }

    @Override
    public BcmSnapshotData generateSnapshot(String entityNumber, Map<Long, DynamicObject> dynamicObjects) {
        // Null or empty input returns null instead of a snapshot.
        if (dynamicObjects == null || dynamicObjects.isEmpty()) {
            return null;
        }

        // Only the first value from the map's iterator is used; other entries are dropped.
        DynamicObject dynamicObject = dynamicObjects.values().iterator().next();
        DimensionRemarkSnapshot dimensionRemarkSnapshot = new DimensionRemarkSnapshot();
        dimensionRemarkSnapshot.setId(dynamicObject.getLong("id"));
        dimensionRemarkSnapshot.setNumber(dynamicObject.getString("number"));
        dimensionRemarkSnapshot.setName(localeString2Map(dynamicObject.get("name")));
        dimensionRemarkSnapshot.setShortNumber(dynamicObject.getString("shortnumber"));
        dimensionRemarkSnapshot.setDseq(dynamicObject.getInt("dseq"));
        dimensionRemarkSnapshot.setIsSysDimension(dynamicObject.getBoolean("issysdimension"));
        dimensionRemarkSnapshot.setModifyTime(dynamicObject.getDate("modifytime"));

        // The remark is written with fastjson, whereas the check-template service uses JSONUtils.
        String dimensionRemark = JSON.toJSONString(dimensionRemarkSnapshot);
        // The SimpleProp serializer is used here rather than the one the check-template service
        // calls.
        String data = ObjectSerialUtil.toSerializedToDynaObj_SimpleProp(dynamicObject);
        String dimensionData = ObjectSerialUtil.compress4GZip(data);

        BcmSnapshotData bcmSnapshotData = new BcmSnapshotData();
        bcmSnapshotData.setId(dynamicObject.getLong("id"));
        bcmSnapshotData.setNumber(dynamicObject.getString("number"));
        bcmSnapshotData.setEntityNumber(entityNumber);
        bcmSnapshotData.setData(dimensionData);
        bcmSnapshotData.setRemark(dimensionRemark);

        return bcmSnapshotData;
    }
}
