/*
 * Scheduled job that purges old log rows from five entities. Adjustment progress and adjustment
 * operation logs are cut at a fixed two months before now. Investment sheet formula logs and the
 * two investment collection logs use month counts read from a parameter setting. Each cutoff is a
 * LocalDateTime turned into a Date in the system default zone, and rows strictly older than it are
 * deleted.
 */
package kd.fi.bcm.business.adjust.task.platDisPatchJobTask;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;

/**
 * @Description: 清理调整进度、调整操作及投资公式运行的历史日志
 */
public class AdjustOlapLogClearTask extends AbstractTask {


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        LocalDateTime localDateTime = LocalDateTime.now().minusMonths(2);
        Date firstDate = Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
        DeleteServiceHelper.delete("bcm_adjustprogressentity",new QFilter("begintime", "<", firstDate).toArray());
        DeleteServiceHelper.delete("bcm_adjustoper_log",new QFilter("optime", "<", firstDate).toArray());
        // 读取日志保留月数配置，默认6个月
        JSONObject json = ParamSettingServiceHelper.getJSON(0L,"InvestFourmlaLogSetting");
        Integer invSheetDelayTime = 6;
        Integer invFormulaDelayTime = 6;
        // If the setting is missing, both counts stay at six. If the setting lacks one of the
        // keys, getInteger gives null for it, and the null checks below turn that back into six.
        // Example: showview 3 and formulalog 12 keep three months of sheet formula logs and twelve
        // months of collection logs.
        if (json != null ) {
            invSheetDelayTime = json.getInteger("showview");
            invFormulaDelayTime = json.getInteger("formulalog");
        }
        /* 投资表公式运行日志 */
        LocalDateTime invSheetDelayDateTime = LocalDateTime.now().minusMonths(invSheetDelayTime == null ? 6 : invSheetDelayTime);
        DeleteServiceHelper.delete("bcm_invsheetformula_log",new QFilter("createdate", "<",
                Date.from(invSheetDelayDateTime.atZone(ZoneId.systemDefault()).toInstant())).toArray());
        /* 投资指标采集公式运行日志 */
        LocalDateTime invFormulaDelayDateTime = LocalDateTime.now().minusMonths(invFormulaDelayTime == null ? 6 : invFormulaDelayTime);
        DeleteServiceHelper.delete("bcm_invdatacollectlog",new QFilter("collecttime", "<",
                Date.from(invFormulaDelayDateTime.atZone(ZoneId.systemDefault()).toInstant())).toArray());
        /* 投资项目采集公式运行日志 */
        DeleteServiceHelper.delete("bcm_paperdatacollectlog",new QFilter("collecttime", "<",
                Date.from(invFormulaDelayDateTime.atZone(ZoneId.systemDefault()).toInstant())).toArray());
    }
}
