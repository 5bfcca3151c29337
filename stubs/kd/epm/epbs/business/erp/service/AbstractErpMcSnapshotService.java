/*
 * Stand-in for the snapshot SPI of the platform's EPM base module (kd.epm.epbs): an application
 * turns the details of a distribution scheme into snapshot rows. createSnapshot(scheme, batch) is
 * the module's distribution step that calls it: the scheme's details are handed to the
 * application, and the rows it builds are stored (epbs_mc_snapshot) when it succeeds.
 */
package kd.epm.epbs.business.erp.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailBean;
import kd.epm.epbs.business.erp.bean.McSnapshotDynamicBuilder;
import kd.epm.epbs.common.util.EpbsOperationResult;

public abstract class AbstractErpMcSnapshotService {

    protected abstract EpbsOperationResult createSnapshot(List<McDisSchemeDetailBean> mcDisSchemeDetailBeans,
                                                          McSnapshotDynamicBuilder mcSnapshotDynamicBuilder);

    public EpbsOperationResult createSnapshot(Long schemeId, Long batchId) {
        McDisSchemeDetailService details = McDisSchemeDetailService.getInstance();
        McSnapshotDynamicBuilder builder = new McSnapshotDynamicBuilder(schemeId, batchId);
        EpbsOperationResult result = createSnapshot(details.queryList(details.getIds(new QFilter("scheme", "=", schemeId))), builder);
        if (result.isSuccess()) {
            SaveServiceHelper.save(builder.getSnapshots().toArray(new DynamicObject[0]));
        }
        return result;
    }
}
