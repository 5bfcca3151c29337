/*
 * Builds a snapshot record for a check template. One object taken from the supplied map is
 * serialized and gzip-compressed into the data field. A small set of its fields (id, number, name,
 * sequence and modify time) is written as JSON into the remark. Constructor arguments go straight
 * to the shared base class.
 */
package kd.fi.bcm.business.erp.transform;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.util.JSONUtils;
import kd.fi.bcm.business.erp.transform.dto.CheckTemplateRemarkSnapshot;
import kd.fi.bcm.business.erp.transform.model.BcmSnapshotData;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * @ClassName: CheckTemplateBcmGenerateSnapshotService
 */
public class CheckTemplateBcmGenerateSnapshotService extends AbstractBcmGenerateSnapshotService {
    public CheckTemplateBcmGenerateSnapshotService(Long batchId, Long schemeId, String strategyNumber,
                                                   String entityNumber,
                                                   List<Long> bizIds) {
        super(batchId, schemeId, strategyNumber, entityNumber, bizIds);
    }

    @Override
    public BcmSnapshotData generateSnapshot(String entityNumber, Map<Long, DynamicObject> dynamicObjects) {

        // A null or empty map yields null rather than an empty snapshot, so callers must check for
        // null.
        if (dynamicObjects == null || dynamicObjects.isEmpty()) {
            return null;
        }

        // Only one entry is snapshotted; if the map holds several, the rest are ignored.
        DynamicObject dynamicObject = dynamicObjects.values().iterator().next();

        String data = ObjectSerialUtil.toSerializedToDynaObj(dynamicObject);
        // Compression follows serialization, so a reader must uncompress before deserializing, as
        // the receive service does.
        data = ObjectSerialUtil.compress4GZip(data);

        CheckTemplateRemarkSnapshot checkTemplateRemarkSnapshot = new CheckTemplateRemarkSnapshot();
        checkTemplateRemarkSnapshot.setId(dynamicObject.getLong("id"));
        checkTemplateRemarkSnapshot.setNumber(dynamicObject.getString("number"));
        checkTemplateRemarkSnapshot.setName(localeString2Map(dynamicObject.get("name")));
        checkTemplateRemarkSnapshot.setSequence(dynamicObject.getInt("sequence"));
        checkTemplateRemarkSnapshot.setModifyTime(dynamicObject.getDate("modifytime"));

        BcmSnapshotData bcmSnapshotData = new BcmSnapshotData();
        // Id and number repeat the remark's values, which were read from the same object.
        bcmSnapshotData.setId(checkTemplateRemarkSnapshot.getId());
        bcmSnapshotData.setNumber(checkTemplateRemarkSnapshot.getNumber());
        bcmSnapshotData.setEntityNumber(entityNumber);
        bcmSnapshotData.setData(data);
        bcmSnapshotData.setRemark(JSONUtils.toString(checkTemplateRemarkSnapshot));

        return bcmSnapshotData;
    }
}
