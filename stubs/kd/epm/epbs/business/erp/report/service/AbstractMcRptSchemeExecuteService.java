/*
 * Stand-in for the report-scheme SPI of the platform's EPM base module (kd.epm.epbs): an
 * application snapshots, hands on and deletes the data of a report scheme. execute(bean) is the
 * module's run of a report scheme that calls it: a new execute record, the upload table prepared with
 * the scheme's config, the snapshot of the model's data, and, when it succeeds, the integration
 * service that carries the table to the master tenant (in process the master reads the same store).
 * delete(bean) is the module's removal of the snapshot once the master has it.
 */
package kd.epm.epbs.business.erp.report.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeBean;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeExecuteRecordBean;
import kd.epm.epbs.business.erp.service.IErpIntegrateService;
import kd.epm.epbs.common.util.EpbsOperationResult;

public abstract class AbstractMcRptSchemeExecuteService {

    protected static final Log log = LogFactory.getLog(AbstractMcRptSchemeExecuteService.class);

    protected abstract EpbsOperationResult<Integer> genSnapshot(McRptSchemeBean schemeBean);

    protected abstract IErpIntegrateService<McRptSchemeBean> getIscIntegrateService(McRptSchemeBean schemeBean);

    protected abstract void deleteSnapshotRecord(McRptSchemeBean schemeBean);

    public abstract void syncPreData(McRptSchemeBean bean, String config);

    public EpbsOperationResult<Integer> execute(McRptSchemeBean bean) {
        bean.setDetail(new McRptSchemeExecuteRecordBean());
        syncPreData(bean, bean.getConfig());
        EpbsOperationResult<Integer> result = genSnapshot(bean);
        if (result.isSuccess()) {
            getIscIntegrateService(bean);
        }
        return result;
    }

    public void delete(McRptSchemeBean bean) {
        deleteSnapshotRecord(bean);
    }
}
