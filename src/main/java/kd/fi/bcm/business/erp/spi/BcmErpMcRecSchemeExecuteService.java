/*
 * Plugs BCM behaviour into the shared receive-scheme flow. Executing a scheme hands the bean to
 * the receive-data helper, and deleting drops the upload data table keyed by the scheme id.
 * Pre-data sync adds the master model's dimension info to the scheme config, persists it, and
 * creates the data table when the tenant is not the current one. The config JSON returned by
 * syncPreData is the same string stored on the bean and passed to table creation.
 */
package kd.fi.bcm.business.erp.spi;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.erp.report.bean.McRecSchemeBean;
import kd.epm.epbs.business.erp.report.service.AbstractMcRecSchemeExectueService;
import kd.epm.epbs.business.erp.report.service.McRecSchemeService;
import kd.epm.epbs.common.configuration.annotation.SdkSpiApi;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.fi.bcm.business.erp.upload.BcmErpUploadDataTableHelper;
import kd.fi.bcm.business.erp.upload.BcmRepReceiveDataHelper;
import kd.fi.bcm.business.erp.upload.ErpUploadSchemeConfigHelper;
import kd.fi.bcm.common.erp.upload.ErpUploadModelDimensionInfoBean;
import kd.fi.bcm.common.erp.upload.ErpUploadSchemeConfigBean;

@SdkSpiApi(name = "McRecSchemeExecuteService")
public class BcmErpMcRecSchemeExecuteService extends AbstractMcRecSchemeExectueService {
    protected static final Log logger = LogFactory.getLog(BcmErpMcRecSchemeExecuteService.class);

    @Override
    protected void doExecute(McRecSchemeBean bean) {
        BcmRepReceiveDataHelper.receiveData(bean);
    }

    @Override
    public void delete(McRecSchemeBean bean) {
        BcmErpUploadDataTableHelper.dropTableByBatchId(bean.getId());
    }

    @Override
    public EpbsOperationResult<String> syncPreData(McRecSchemeBean bean) {

        // The bean's config string is parsed into a config bean so the master model fields can be
        // added before it is serialised again.
        ErpUploadSchemeConfigBean configBean = ErpUploadSchemeConfigHelper.getConfigBean(bean.getConfig());

        // 查询主模型维度信息
        ErpUploadModelDimensionInfoBean masterModelDimensionInfo =  ErpUploadSchemeConfigHelper.getModelDimensionInfo(bean.getModelId(), "master");
        configBean.setMasterModelDimensionInfo(masterModelDimensionInfo);
        configBean.setMasterModelId(bean.getModelId());

        // Written back onto the bean before updateConfig, so the stored scheme carries the
        // enriched config.
        bean.setConfig(configBean.toJsonString());

        McRecSchemeService.getInstance().updateConfig(bean);

        // 非本租户时创建表
        if (!bean.getTenantBean().isSelf()) {
            try {
                BcmErpUploadDataTableHelper.createTable(bean.getId(), configBean.toJsonString());

            } catch (Exception e) {
                logger.error("bcm erp master create table error:", e);
                // Failure is reported in the result rather than thrown, still carrying the
                // enriched config as data; the config update above has already been persisted at
                // this point.
                return new EpbsOperationResult<>(false, ResManager.loadKDString("主租户创建表失败。", "BcmErpMcRecSchemeExecuteService_1", "fi-bcm-business"), configBean.toJsonString());
            }
        }
        return EpbsOperationResult.successOf(configBean.toJsonString());
    }

}
