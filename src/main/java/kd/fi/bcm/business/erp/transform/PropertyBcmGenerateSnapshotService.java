/*
 * Builds the snapshot of one custom property member from the first object in the given map, and
 * returns null when the map is null or empty. The result carries the member's id, number and
 * entity number. It also holds a JSON remark with id, number, parent id and localized name. The
 * full object, serialized with simple properties and GZip-compressed, is stored as the data that
 * the receiving service decompresses and deserializes.
 */
package kd.fi.bcm.business.erp.transform;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.erp.transform.dto.PropertyRemarkSnapshot;
import kd.fi.bcm.business.erp.transform.model.BcmSnapshotData;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * bcm自定义属性快照处理类型
 * 
 */
public class PropertyBcmGenerateSnapshotService extends AbstractBcmGenerateSnapshotService {

	public PropertyBcmGenerateSnapshotService(Long batchId, Long schemeId, String strategyNumber, String entityNumber, List<Long> bizIds) {
		super(batchId, schemeId, strategyNumber, entityNumber, bizIds);
	}

	@Override
	public BcmSnapshotData generateSnapshot(String entityNumber, Map<Long, DynamicObject> dynamicObjects) {
		if (dynamicObjects != null && !dynamicObjects.isEmpty()) {
			// Only one value is read, so a map with several members yields a snapshot of just the
			// first in iteration order.
			DynamicObject dynamicObject = dynamicObjects.values().iterator().next();
			PropertyRemarkSnapshot propertySimpleSnapshot = new PropertyRemarkSnapshot();
			propertySimpleSnapshot.setId(dynamicObject.getLong("id"));
			propertySimpleSnapshot.setNumber(dynamicObject.getString("number"));
			propertySimpleSnapshot.setParentId(dynamicObject.getLong("parentid_id"));
			propertySimpleSnapshot.setName(localeString2Map(dynamicObject.get("name")));
			// The remark holds only id, number, parent id and name as JSON, kept apart from the
			// compressed full payload set as data.
			String propertyRemark = JSON.toJSONString(propertySimpleSnapshot);
			String data = ObjectSerialUtil.toSerializedToDynaObj_SimpleProp(dynamicObject);
            String propertySnapshot = ObjectSerialUtil.compress4GZip(data);
			BcmSnapshotData bcmSnapshotData = new BcmSnapshotData();
			bcmSnapshotData.setId(propertySimpleSnapshot.getId());
			bcmSnapshotData.setNumber(propertySimpleSnapshot.getNumber());
			bcmSnapshotData.setEntityNumber(entityNumber);
			bcmSnapshotData.setData(propertySnapshot);
			bcmSnapshotData.setRemark(propertyRemark);
			return bcmSnapshotData;
		}
		return null;

	}
}
