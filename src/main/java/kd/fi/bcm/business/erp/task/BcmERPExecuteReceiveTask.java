/*
 * Runs as a scheduled job that applies a received distribution batch to a target model. It parses
 * the notice JSON passed under MC_SCHEME_NOTICE_BEAN, then runs six receive services in a fixed
 * order over the same batch, tenant and source and target models, reporting progress between them.
 * After all of them return, it marks the notice as finished in the EPBS database, sends the master
 * tenant an all-received message and reports a success job result.
 */
package kd.fi.bcm.business.erp.task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.enums.McSchemeNoticeStatusEnum;
import kd.epm.epbs.business.erp.enums.McSchemeRecordOpStatusEnum;
import kd.epm.epbs.business.erp.service.ErpMcSubTenantMessageHelper;
import kd.epm.epbs.common.enums.AppDBRouteEnum;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.job.JobResult;
import kd.fi.bcm.business.erp.dis.DisSnapshotHandlerEnum;
import kd.fi.bcm.business.erp.transform.BizRuleBcmErpReceiveService;
import kd.fi.bcm.business.erp.transform.CheckSettingBcmErpReceiveService;
import kd.fi.bcm.business.erp.transform.CheckTemplateBcmErpReceiveService;
import kd.fi.bcm.business.erp.transform.MemberBcmBcmErpReceiveService;
import kd.fi.bcm.business.erp.transform.PropertyBcmErpReceiveService;
import kd.fi.bcm.business.erp.transform.ReportTemplateBcmErpReceiveService;
import kd.fi.bcm.spread.common.util.StringUtil;

public class BcmERPExecuteReceiveTask  extends AbstractTask {

    private static final Log log = LogFactory.getLog(BcmERPExecuteReceiveTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Map<String, Object> returnData = new HashMap<>(16);
        feedbackProgress(0,  ResManager.loadKDString("执行接收任务", "BcmERPExecuteReceiveTask_1", "fi-bcm-business"), null);
        // The notice arrives as a JSON string; when it is missing or empty the task does nothing
        // and reports neither final progress nor a result.
        String disNotice = (String) map.get("MC_SCHEME_NOTICE_BEAN");

        if (!StringUtil.isEmptyString(disNotice)) {
            McSchemeNoticeBean mcSchemeNoticeBean = JSONUtils.parse(disNotice, McSchemeNoticeBean.class);

            // If parsing yields null, no data is received, but the success result and 100%
            // progress below are still reported.
            if (mcSchemeNoticeBean != null) {
                // 目标模型id
                long modelId = mcSchemeNoticeBean.getTarModelId();
                // 源模型id
                long srcModelId = mcSchemeNoticeBean.getSrcModelId();
                // 批次id
                long batchId = mcSchemeNoticeBean.getBatchId();
                // 租户编码
                String tenantCode = mcSchemeNoticeBean.getTenantCode();

                // Every receive service gets the same batch id, tenant code and source and target
                // model ids; only the strategy number from DisSnapshotHandlerEnum and the table
                // name differ, and the table name is empty for members.
                feedbackProgress(5,  ResManager.loadKDString("正在处理自定义属性", "BcmERPExecuteReceiveTask_2", "fi-bcm-business"), null);
                // 处理自定义属性
                PropertyBcmErpReceiveService propertyBcmReadSnapshotService = new PropertyBcmErpReceiveService(batchId,
                        DisSnapshotHandlerEnum.CUSTOM_ATTRIBUTES.getNumber(), "bcm_definedpropertyvalue", tenantCode, srcModelId, modelId);

                // The steps run one after another on this thread, so an exception from any of them
                // ends the task before the notice is marked finished or the master tenant is
                // notified.
                propertyBcmReadSnapshotService.execReceive();

                // The progress percentages are fixed milestones for each step and are not measured
                // from the work done.
                feedbackProgress(50,  ResManager.loadKDString("正在处理维度成员", "BcmERPExecuteReceiveTask_3", "fi-bcm-business"), null);
                // 处理维度成员
                MemberBcmBcmErpReceiveService memberBcmReadSnapshotService = new MemberBcmBcmErpReceiveService(batchId,
                        DisSnapshotHandlerEnum.MEMBER.getNumber(), "", tenantCode, srcModelId, modelId);

                memberBcmReadSnapshotService.execReceive();

                feedbackProgress(60,  ResManager.loadKDString("正在处理报表模板", "BcmERPExecuteReceiveTask_4", "fi-bcm-business"), null);
                // 处理报表模板
                ReportTemplateBcmErpReceiveService reportTemplateBcmErpReceiveService = new ReportTemplateBcmErpReceiveService(
                        batchId, DisSnapshotHandlerEnum.REPORT_TEMPLATE.getNumber(), "bcm_templateentity", tenantCode,
                        srcModelId, modelId);
                reportTemplateBcmErpReceiveService.execReceive();

                feedbackProgress(80,  ResManager.loadKDString("正在处理勾稽设置", "BcmERPExecuteReceiveTask_5", "fi-bcm-business"), null);
                // 处理勾稽设置
                CheckSettingBcmErpReceiveService checkSettingBcmErpReceiveService = new CheckSettingBcmErpReceiveService(
                        batchId, DisSnapshotHandlerEnum.CHK_SETTING.getNumber(), "bcm_chkformulasetting", tenantCode,
                        srcModelId, modelId);
                checkSettingBcmErpReceiveService.execReceive();

                feedbackProgress(90,  ResManager.loadKDString("正在处理业务规则", "BcmERPExecuteReceiveTask_6", "fi-bcm-business"), null);
                // 处理业务规则
                BizRuleBcmErpReceiveService bizRuleBcmErpReceiveService = new BizRuleBcmErpReceiveService(
                        batchId, DisSnapshotHandlerEnum.BIZ_RULE.getNumber(), "bcm_bizruleentityconfig", tenantCode,
                        srcModelId, modelId);
                bizRuleBcmErpReceiveService.execReceive();

                feedbackProgress(95,  ResManager.loadKDString("正在处理对账模板", "BcmERPExecuteReceiveTask_7", "fi-bcm-business"), null);
                // 处理对账模板
                CheckTemplateBcmErpReceiveService checkTemplateBcmErpReceiveService = new CheckTemplateBcmErpReceiveService(
                        batchId, DisSnapshotHandlerEnum.CHECK_TEMPLATE.getNumber(), "bcm_checktmpl", tenantCode,
                        srcModelId, modelId);
                checkTemplateBcmErpReceiveService.execReceive();

                // The status update runs only after all six services have returned, and it stamps
                // the current time and current user onto the notice row matched by id.
                String sql = "update t_epbs_mc_scnotice set fstatus = ?,fmodifytime=?,fmodifierid=? where fid = ?";
                DB.execute(AppDBRouteEnum.EPBS.getDbRoute(), sql, new Object[]{McSchemeNoticeStatusEnum.FINISH_CONFIRM.getCode(), TimeServiceHelper.now(), RequestContext.getOrCreate().getCurrUserId(),mcSchemeNoticeBean.getId()});

                // Notifies the master tenant with the ALL_RECEIVE status for this single notice,
                // passing an empty second list.
                ErpMcSubTenantMessageHelper.sendMasterMessage(Collections.singletonList(mcSchemeNoticeBean), Collections.emptyList(), McSchemeRecordOpStatusEnum.ALL_RECEIVE,true);

            }
            // The code 000 with success is what the job reports back through feedbackCustomdata
            // under the result key.
            JobResult jobResult = new JobResult("000", "success");
            returnData.put("result", jobResult);
            feedbackProgress(100,  ResManager.loadKDString("接收完成", "BcmERPExecuteReceiveTask_8", "fi-bcm-business"), null);
            feedbackCustomdata(returnData);
        }

    }
}
