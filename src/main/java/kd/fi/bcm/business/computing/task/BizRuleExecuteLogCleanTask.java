/*
 * Scheduled job that deletes business-rule execution log rows whose start time is more than one
 * calendar month before the run, using neither the request context nor the parameter map.
 */
package kd.fi.bcm.business.computing.task;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.common.BCMConstant;

/**
 * @描述: 
 * 1. 清除业务规则执行日志
 **/
public class BizRuleExecuteLogCleanTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 清除开始时间早于一个月前的业务规则执行日志
        LocalDateTime localDateTime = LocalDateTime.now().minusMonths(1);
        // The local cutoff is turned into an instant through the server's default time zone. For
        // example, a run on 31 March gets a cutoff on the last day of February, because
        // minusMonths clamps to a valid day.
        Date from = Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
        String sql = "delete from t_bcm_brexecinfo where fstarttime < ?";
        DB.execute(BCMConstant.DBROUTE, sql, new Object[]{from});
    }
}
