/*
 * The three steps share the import table picked by the year and period numbers, and the executeId.
 * The delete must come first, so that the count taken after callServiceFlow only sees rows of this
 * run; the derive rules then run last on those rows. The result gives the import, derive and total
 * counts, and msg joins the flow's time text with the derive rules' time text.
 */
package kd.fi.bcm.business.integration.di.provider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.integration.di.DiDeriveRuleHelper;
import kd.fi.bcm.business.integration.di.model.DimMappingFilter;
import kd.fi.bcm.business.integration.di.service.DIServiceFlowService;
import kd.fi.bcm.business.integration.di.util.DIImportDataUtil;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Import through the scheme's service flow: the execution's earlier import rows are removed, the
 * flow is started with the member filters of the scheme's mappings and fills the import table,
 * and the derive rules then add their rows.
 */
abstract class AbstractServiceFlowImportDataService implements IDIImportDataService {

    @Override
    public Map<String, Object> importData(long schemeId, Long executeId, Long modelId, long scenarioId, Long yearId, Long periodId,
            Long currencyId, Long orgId, Map<String, Object> otherParam) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
        String yearNum = MemberReader.findFyMemberById(modelId, yearId).getNumber();
        String periodNum = MemberReader.findPeriodMemberById(modelId, periodId).getNumber();
        Pair<Boolean, Pair<String, String>> levelTable = DIIntegrationUtil.getLevelTable(schemeId, yearNum, periodNum);
        // p2.p1 of the level table is the import table name.
        String importTable = levelTable.p2.p1;
        DB.execute(BCMConstant.DBROUTE, "delete from " + importTable + " where fexecuteid = ?", new Object[] { executeId });

        Map<String, List<DimMappingFilter>> filterMap = DIImportDataUtil.getParamMap(scheme, modelId, scenarioId, yearId, periodId,
                currencyId, orgId);
        String spendTime = new DIServiceFlowService(scheme, filterMap, otherParam).callServiceFlow();

        // Stays 0 when the count query returns no row; num is read as text and parsed to an int.
        int importCount = 0;
        try (DataSet count = DB.queryDataSet(getClass().getSimpleName(), BCMConstant.DBROUTE,
                "select count(*) as num from " + importTable + " where fexecuteid = ?", new Object[] { executeId })) {
            if (count.hasNext()) {
                importCount = Integer.parseInt(count.next().getString("num"));
            }
        }
        long start = System.currentTimeMillis();
        // generateDeriveRuleData returns the number of derived rows, and the time is measured
        // around this call alone.
        int deriveCount = DiDeriveRuleHelper.generateDeriveRuleData(schemeId, executeId, importTable);
        String deriveTime = ResManager.loadKDString("数据拓展耗时:%s;", "XExtendIntegrationService_5", "fi-bcm-business",
                new Object[] { System.currentTimeMillis() - start });

        Map<String, Object> result = new HashMap<>(8);
        result.put("success", true);
        result.put("import_count", importCount);
        result.put("derive_count", deriveCount);
        // For example, 120 imported rows and 30 derived rows give a total_count of 150.
        result.put("total_count", importCount + deriveCount);
        // A null spendTime from the flow leaves msg with only the derive time.
        result.put("msg", (spendTime == null ? "" : spendTime) + deriveTime);
        return result;
    }
}
