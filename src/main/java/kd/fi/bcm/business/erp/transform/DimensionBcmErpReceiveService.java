/*
 * Rebuilds objects from received snapshot rows by reversing the generate step: each row's payload
 * is gzip-uncompressed and then deserialized as the configured entity type.
 */
package kd.fi.bcm.business.erp.transform;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.erp.bean.McToDoListBean;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * @ClassName: DimensionBcmErpReceiveService
 */
public class DimensionBcmErpReceiveService extends AbstractBcmErpReceiveService {
    public DimensionBcmErpReceiveService(Long batchId, String strategyNumber, String entityNumber, String tenant,
                                         Long srcModelId, Long tarModelId) {
        super(batchId, strategyNumber, entityNumber, tenant, srcModelId, tarModelId);
    }

    @Override
    public Map<Long, DynamicObject> readSnapshotData() {
        List<McToDoListBean> mcSnapshotDataList = queryMcSnapshot();

        // The map is keyed by business id, so a row sharing an id overwrites the earlier one and
        // the last wins; no rows gives an empty map.
        Map<Long, DynamicObject> newDataMap = new HashMap<>(mcSnapshotDataList.size());

        for (McToDoListBean mcSnapshotData : mcSnapshotDataList) {
            String data = mcSnapshotData.getData();
            data = ObjectSerialUtil.uncompress4GZip(data);
            // Every row is deserialized with the same entityNumber, not a type stored per row.
            DynamicObject dynamicObject = ObjectSerialUtil.deSerializedToDynaObj(entityNumber, data);
            newDataMap.put(mcSnapshotData.getBizId(), dynamicObject);
        }

        return newDataMap;
    }

}
