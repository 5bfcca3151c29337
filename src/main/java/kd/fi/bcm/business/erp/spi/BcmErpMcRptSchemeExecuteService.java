/*
 * Supplies the BCM hooks of the reporting-scheme execution flow, all built around one per-batch
 * upload data table. Snapshot generation and cleanup go to the table helper, and the integration
 * service is bound to that table's name on the BCM database route.
 */
package kd.fi.bcm.business.erp.spi;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeBean;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeExecuteRecordBean;
import kd.epm.epbs.business.erp.report.service.AbstractMcRptSchemeExecuteService;
import kd.epm.epbs.business.erp.report.service.ErpMcPRtCommonIscService;
import kd.epm.epbs.business.erp.service.IErpIntegrateService;
import kd.epm.epbs.common.configuration.annotation.SdkSpiApi;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.fi.bcm.business.erp.upload.BcmErpUploadDataTableHelper;
import kd.fi.bcm.common.BCMConstant;

@SdkSpiApi(name = "McRptSchemeExecuteService")
public class BcmErpMcRptSchemeExecuteService extends AbstractMcRptSchemeExecuteService {


    @Override
    protected EpbsOperationResult<Integer> genSnapshot(McRptSchemeBean schemeBean) {
        return BcmErpUploadDataTableHelper.genSnapshotData(schemeBean);
    }

    @Override
    protected IErpIntegrateService<McRptSchemeBean> getIscIntegrateService(McRptSchemeBean schemeBean) {
        // The raw cast adapts the shared service instance to the generic interface the parent
        // expects.
        return (IErpIntegrateService) ErpMcPRtCommonIscService.getInstance(BcmErpUploadDataTableHelper.genTableName(schemeBean), BCMConstant.DBROUTE);
    }

    @Override
    protected void deleteSnapshotRecord(McRptSchemeBean schemeBean) {
        BcmErpUploadDataTableHelper.dropTable(schemeBean);
    }

    @Override
    public void syncPreData(McRptSchemeBean bean, String config) {
        bean.setConfig(config);
        ((McRptSchemeExecuteRecordBean) bean.getDetail()).setConfig(config);
        try {
            BcmErpUploadDataTableHelper.createTable(bean.getBatchId(), config);
        } catch (Exception e) {
            // The cause is only logged here; the business exception thrown below carries just the
            // localized message.
            log.error("bcm erp create table error:", e);
            throw new KDBizException(ResManager.loadKDString("创建表失败", "BcmErpMcRptSchemeExecuteService_1", "fi-bcm-business"));
        }
    }
}
