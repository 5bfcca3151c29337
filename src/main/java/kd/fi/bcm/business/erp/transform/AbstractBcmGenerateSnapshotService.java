/*
 * Base for snapshot generators. It holds the batch, scheme, strategy, entity number and business
 * ids given to the constructor, exposed through getters, and offers a helper that turns a
 * localized value into a language map. The default generateSnapshot returns null.
 */
package kd.fi.bcm.business.erp.transform;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.fi.bcm.business.erp.transform.model.BcmSnapshotData;

public class AbstractBcmGenerateSnapshotService implements BcmGenerateSnapshotService {

    private Long batchId;
    private Long schemeId;
    private String entityNumber;
    private String strategyNumber;
    private List<Long> bizIds;

    public AbstractBcmGenerateSnapshotService(Long batchId, Long schemeId, String strategyNumber, String entityNumber, List<Long> bizIds) {
        this.batchId = batchId;
        this.schemeId = schemeId;
        this.strategyNumber = strategyNumber;
        this.entityNumber = entityNumber;
        this.bizIds = bizIds;
    }

    @Override
    public BcmSnapshotData generateSnapshot( String entityNumber, Map<Long, DynamicObject> dataMap) {
        return null;
    }

    /**
     * An OrmLocaleValue is returned as the map itself. Any other value becomes a single GLang
     * entry: 42 gives {GLang="42"}, and null gives an empty string.
     */
    protected Map<String, String> localeString2Map(Object value) {
        Map<String, String> locMap = new HashMap<>(16);
        if (value instanceof OrmLocaleValue) {
            locMap = (OrmLocaleValue) value;
        } else {
            locMap.put("GLang", value == null ? "" : value.toString());
        }
        return locMap;
    }


    public Long getBatchId() {
        return batchId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getStrategyNumber() {
        return strategyNumber;
    }

    public List<Long> getBizIds() {
        return bizIds;
    }

}
