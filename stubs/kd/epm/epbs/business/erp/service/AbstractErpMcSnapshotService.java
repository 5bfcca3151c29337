/*
 * Stand-in for the snapshot SPI of the platform's EPM base module (kd.epm.epbs): an application
 * turns the details of a distribution scheme into snapshot rows.
 */
package kd.epm.epbs.business.erp.service;

import java.util.List;

import kd.epm.epbs.business.erp.bean.McDisSchemeDetailBean;
import kd.epm.epbs.business.erp.bean.McSnapshotDynamicBuilder;
import kd.epm.epbs.common.util.EpbsOperationResult;

public abstract class AbstractErpMcSnapshotService {

    protected abstract EpbsOperationResult createSnapshot(List<McDisSchemeDetailBean> mcDisSchemeDetailBeans,
                                                          McSnapshotDynamicBuilder mcSnapshotDynamicBuilder);
}
