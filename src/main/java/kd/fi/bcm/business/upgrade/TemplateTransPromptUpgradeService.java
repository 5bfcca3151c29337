/*
 * Loads a bundled SQL resource and executes it on the aidb database route, but only when table
 * t_gai_prompt exists there. A missing table gives a failed result with a message instead of an
 * exception. Any exception from reading or running the script is logged and also returned as a
 * failed result whose message ThrowableHelper builds.
 */
package kd.fi.bcm.business.upgrade;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.common.IUpgrade;
import kd.epm.epbs.common.elasticsearch.ESUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.fi.bcm.common.util.ThrowableHelper;

public class TemplateTransPromptUpgradeService implements IUpgrade {
    private static final Log log = LogFactory.getLog(TemplateTransPromptUpgradeService.class);

    @Override
    public EpbsOperationResult excute() {
        try {
            String fileFormat = "bcm/preinsdata/kd_gai_prompt_t_gai_prompt_8.0.0.0_251010165924.sql";
            String sql = ESUtils.getResourceFileAsString(fileFormat);
            DBRoute dbRoute = DBRoute.of("aidb");
            boolean tableExist = DB.exitsTable(dbRoute, "t_gai_prompt");
            if (tableExist) {
                DB.execute(dbRoute, sql);
                return new EpbsOperationResult();
            }
            return new EpbsOperationResult(false, "table 't_gai_prompt' not exists!");
        } catch (Exception e) {
            log.error("AIPromptUpgradeService error", e);
            return new EpbsOperationResult(false, ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
    }
}
