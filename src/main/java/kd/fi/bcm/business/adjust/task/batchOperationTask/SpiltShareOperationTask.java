/*
 * Batch task that shares its group of adjustments. It picks this group's entries out of the org
 * map given in the parameters and fills in the model, scenario, year and period of the context. It
 * then passes both, with the shared log, to CslSchemeAdjustShareHelper. Each id the helper returns
 * as successful adds one success to the log.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.bcm.business.adjust.CslSchemeAdjustShareHelper;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * Shares (splits) adjustments to other orgs: the orgs each adjustment goes to are given under
 * "commonSettingOrgs" (adjustment id -> org ids), "iscover" replaces earlier shares and
 * "isApplyRateCvtSetSchemes" applies the conversion schemes to the shared entries.
 */
public class SpiltShareOperationTask implements IBatchOperationTask {

    private AdjRecordLog log = new AdjRecordLog();
    private AdjustOperationContext ctx;
    private List<Long> pkIds = Collections.emptyList();
    private Map<String, Object> userDefineParam = Collections.emptyMap();

    @Override
    public void setLog(AdjRecordLog log) {
        this.log = log;
    }

    @Override
    public void setAdjustOperTypeEnum(AdjustOperTypeEnum operTypeEnum) {
        // always a share
    }

    @Override
    public void set_ctx(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public void setPkIds(List<Long> pkIds) {
        this.pkIds = pkIds;
    }

    @Override
    public void setUserDefineParam(Map<String, Object> userDefineParam) {
        this.userDefineParam = userDefineParam == null ? Collections.emptyMap() : userDefineParam;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void doJob() {
        Multimap<Long, Long> allOrgs = (Multimap<Long, Long>) userDefineParam.get("commonSettingOrgs");
        // Without the org map, the task does nothing and logs nothing.
        if (allOrgs == null) {
            return;
        }
        Multimap<Long, Long> groupOrgs = ArrayListMultimap.create();
        // Only this group's ids are kept; an id with no orgs in the map adds no entry.
        for (Long pkId : pkIds) {
            groupOrgs.putAll(pkId, allOrgs.get(pkId));
        }
        // A copy, so the defaults below do not change the parameters shared with other groups.
        Map<String, Object> paramMap = new HashMap<>(userDefineParam);
        // Values already in the parameters win over those of the context.
        paramMap.putIfAbsent("model", ctx.getModelId());
        paramMap.putIfAbsent("scenario", ctx.getScenarioId());
        paramMap.putIfAbsent("year", ctx.getFyId());
        paramMap.putIfAbsent("period", ctx.getPeriodId());
        CslSchemeAdjustShareHelper helper = new CslSchemeAdjustShareHelper(groupOrgs,
                Boolean.TRUE.equals(userDefineParam.get("iscover")), true, paramMap, log,
                Boolean.TRUE.equals(userDefineParam.get("isApplyRateCvtSetSchemes")));
        OperationResult result = helper.createShareEntry(paramMap);
        // Only successes are counted here; the helper is given the same log.
        result.getSuccessPkIds().forEach(id -> log.addSuccessCount());
    }
}
