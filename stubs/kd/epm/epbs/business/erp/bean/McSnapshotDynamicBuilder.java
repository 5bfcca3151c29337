/*
 * Stand-in for the snapshot builder of the platform's EPM base module (kd.epm.epbs): makes the
 * snapshot rows (entity epbs_mc_snapshot) of one batch of a scheme and holds them for the module
 * to store.
 */
package kd.epm.epbs.business.erp.bean;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class McSnapshotDynamicBuilder {

    public static final String SNAPSHOT_ENTITY = "epbs_mc_snapshot";

    private final Long schemeId;
    private final Long batchId;
    private final List<DynamicObject> snapshots = new ArrayList<>(16);
    private DynamicObject current;

    public McSnapshotDynamicBuilder(Long schemeId, Long batchId) {
        this.schemeId = schemeId;
        this.batchId = batchId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public Long getBatchId() {
        return batchId;
    }

    /** Starts a new row for the detail's entity number and strategy. */
    public McSnapshotDynamicBuilder newDy(McDisSchemeDetailBean detail) {
        current = BusinessDataServiceHelper.newDynamicObject(SNAPSHOT_ENTITY);
        current.set("scheme", schemeId);
        current.set("batchid", batchId);
        current.set("entitynumber", detail.getEntityNumber());
        current.set("strategynum", detail.getStrategyNum());
        snapshots.add(current);
        return this;
    }

    public McSnapshotDynamicBuilder setBigText(String remark, String data) {
        current.set("remark", remark);
        current.set("data", data);
        return this;
    }

    public McSnapshotDynamicBuilder setBiz(Long bizId, String bizNumber) {
        current.set("bizid", bizId);
        current.set("biznumber", bizNumber);
        return this;
    }

    public List<DynamicObject> getSnapshots() {
        return snapshots;
    }
}
