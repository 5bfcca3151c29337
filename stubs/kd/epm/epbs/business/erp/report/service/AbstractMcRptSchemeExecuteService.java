/*
 * Stand-in for the report-scheme SPI of the platform's EPM base module (kd.epm.epbs): an
 * application snapshots, hands on and deletes the data of a report scheme.
 */
package kd.epm.epbs.business.erp.report.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeBean;
import kd.epm.epbs.business.erp.service.IErpIntegrateService;
import kd.epm.epbs.common.util.EpbsOperationResult;

public abstract class AbstractMcRptSchemeExecuteService {

    protected static final Log log = LogFactory.getLog(AbstractMcRptSchemeExecuteService.class);

    protected abstract EpbsOperationResult<Integer> genSnapshot(McRptSchemeBean schemeBean);

    protected abstract IErpIntegrateService<McRptSchemeBean> getIscIntegrateService(McRptSchemeBean schemeBean);

    protected abstract void deleteSnapshotRecord(McRptSchemeBean schemeBean);

    public abstract void syncPreData(McRptSchemeBean bean, String config);
}
