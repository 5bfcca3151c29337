/*
 * Builds the snapshot record for one business rule. The rule's key fields go into a JSON remark.
 * The rule itself, with its audit fields cleared, is serialized and gzip-compressed into the data
 * field that BizRuleBcmErpReceiveService later unpacks with the same utility.
 */
package kd.fi.bcm.business.erp.transform;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.util.JSONUtils;
import kd.fi.bcm.business.erp.transform.dto.BizRuleSnapshot;
import kd.fi.bcm.business.erp.transform.model.BcmSnapshotData;
import kd.fi.bcm.common.util.ObjectSerialUtil;

import org.apache.commons.collections.MapUtils;

public class BizRuleBcmGenerateSnapshotService extends AbstractBcmGenerateSnapshotService {

    public BizRuleBcmGenerateSnapshotService(Long batchId, Long schemeId, String strategyNumber, String entityNumber, List<Long> bizIds) {
        super(batchId, schemeId, strategyNumber, entityNumber, bizIds);
    }

    /**
     * Audit fields cleared before serializing; the receiver refills creator and modifier with the
     * current user, and the times with now.
     */
    public static final Set<String> noNeeds = Sets.newHashSet("creator", "createtime", "modifier", "modifytime");

    @Override
    public BcmSnapshotData generateSnapshot(String entityNumber, Map<Long, DynamicObject> dynamicObjects) {
        if (MapUtils.isEmpty(dynamicObjects)) {
            return null;
        }
        // Only the first value in the map's iteration order is used; any other entries are
        // ignored.
        DynamicObject dynamicObject = dynamicObjects.values().iterator().next();
        BizRuleSnapshot bizRuleSnapshot = new BizRuleSnapshot();
        bizRuleSnapshot.setId(dynamicObject.getLong("id"));
        bizRuleSnapshot.setNumber(dynamicObject.getString("number"));
        bizRuleSnapshot.setModifyTime(dynamicObject.getDate("modifytime"));
        // The remark values are taken before the audit fields are cleared, so the remark keeps the
        // source modify time.
        bizRuleSnapshot.setName(localeString2Map(dynamicObject.get("name")));
        // Clears the fields on the caller's own object, not on a copy.
        for (String prop : noNeeds) {
            dynamicObject.set(prop, null);
        }
        String data = ObjectSerialUtil.toSerializedToDynaObj(dynamicObject);
        data = ObjectSerialUtil.compress4GZip(data);
        BcmSnapshotData bcmSnapshotData = new BcmSnapshotData();
        bcmSnapshotData.setId(bizRuleSnapshot.getId());
        bcmSnapshotData.setNumber(bizRuleSnapshot.getNumber());
        bcmSnapshotData.setEntityNumber(entityNumber);
        bcmSnapshotData.setData(data);
        bcmSnapshotData.setRemark(JSONUtils.toString(bizRuleSnapshot));
        return bcmSnapshotData;
    }

}
