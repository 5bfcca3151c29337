/*
 * Reads a bundled SQL script from the classpath and runs it on the "aidb" route, but only when
 * table t_gai_prompt exists. A missing table yields a failed result with a message. Any exception
 * is logged and turned into a failed result built from its first cause.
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

/**
 * AI提示词升级
 *
 */
public class AIPromptUpgradeService implements IUpgrade {
    private static final Log log = LogFactory.getLog(AIPromptUpgradeService.class);

    @Override
    public EpbsOperationResult excute() {
        try {
            String fileFormat = "bcm/preinsdata/kd_gai_prompt_t_gai_prompt_8.0.0.0_250909151241.sql";
            String sql = ESUtils.getResourceFileAsString(fileFormat);
            DBRoute dbRoute = DBRoute.of("aidb");
            // The table check happens after the script is loaded, so a missing resource fails
            // first.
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
