/*
 * Stand-in for the sub-tenant message helper of the platform's EPM base module (kd.epm.epbs).
 * Messages to the master tenant cross tenants, which the platform's messaging does; here they
 * are written to the log.
 */
package kd.epm.epbs.business.erp.service;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.enums.McSchemeRecordOpStatusEnum;

public class ErpMcSubTenantMessageHelper {

    private static final Log log = LogFactory.getLog(ErpMcSubTenantMessageHelper.class);

    public static void sendMasterMessage(List<McSchemeNoticeBean> successNotices, List<McSchemeNoticeBean> failNotices,
                                         McSchemeRecordOpStatusEnum opStatus, boolean isFinish) {
        for (McSchemeNoticeBean notice : successNotices) {
            log.info("master message: notice " + notice.getId() + ", batch " + notice.getBatchId() + ", status "
                    + opStatus + ", finish " + isFinish);
        }
        for (McSchemeNoticeBean notice : failNotices) {
            log.info("master message: notice " + notice.getId() + ", batch " + notice.getBatchId() + " failed");
        }
    }
}
