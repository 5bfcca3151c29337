/*
 * Contract for receivers: execReceive runs the import, and readSnapshotData supplies rows keyed by
 * id.
 */
package kd.fi.bcm.business.erp.transform;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface BcmErpReceiveService {

    Map<Long, DynamicObject> readSnapshotData();

    void execReceive();
}
