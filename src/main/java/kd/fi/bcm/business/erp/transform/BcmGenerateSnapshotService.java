/*
 * Contract for turning one entity's rows, keyed by id, into a single BcmSnapshotData record.
 */
package kd.fi.bcm.business.erp.transform;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.erp.transform.model.BcmSnapshotData;

public interface BcmGenerateSnapshotService {

    BcmSnapshotData generateSnapshot(String entityNumber, Map<Long, DynamicObject> dataMap);
}
