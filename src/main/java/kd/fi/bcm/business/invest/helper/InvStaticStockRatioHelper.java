/*
 * Maintains the investment relation snapshot table bcm_invrelation and its effect templates.
 * queryLatestInvestRelations picks, for each shareholder and investee pair, the newest
 * bcm_invsharerela record dated on or before the period's end. loadRelationByF7 reads snapshot
 * rows for a set of org units, newAddSave inserts new snapshot objects, and updateStockRadioInfo
 * rewrites existing rows with direct SQL. It then replaces each row's template entries, deleting
 * old ones before inserting the new set.
 */
package kd.fi.bcm.business.invest.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.sheet.GlobalIdDistributer;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;

public class InvStaticStockRatioHelper {

    /**
     * 查询快照中每个投资关系的最新的一条信息
     */
    public static Collection<Long> queryLatestInvestRelations(long modelId, long yearId, long periodId, QFBuilder qfBuilder) {

        Date[] dates = PeriodUtils.calcStartAndEndDate(modelId, yearId, periodId);
        // This mutates the caller's builder: the filter stays on it after the call, keyed to the
        // end date of the given period.
        qfBuilder.add("investdate","<=",dates[1]);

        Map<String, Long> result = new HashMap<>();

        // Rows come newest first, so the first row seen for a key is the latest one; each key
        // joins the shareholder and investee numbers, e.g. "S01_C02".
        try (DataSet dst = QueryServiceHelper.queryDataSet("", "bcm_invsharerela", "id,concat(shareholder.number,concat('_', investeecompany.number)) as relaKey", qfBuilder.toArray(), "investdate desc")) {
            dst.forEachRemaining(row -> {
                // Example: for key "S01_C02", rows with ids 7 (March) and 3 (January) arrive in
                // that order, so id 7 is kept and id 3 is skipped. With equal dates, whichever row
                // the query returns first wins.
                if (!result.containsKey(row.getString("relaKey"))) {
                    result.put(row.getString("relaKey"), row.getLong("id"));
                }
            });
        }
        // Ids are returned in the map's hash order, not by date.
        return result.values();
    }


    /**
     * 通过 基础 id集 或者 组织单位 加载投资关系
     */
    public static DynamicObjectCollection loadRelationByF7(long modelId, long scenarioId, long yearId, long periodId, Collection<Long> baseIds, String selectFields) {
        // Only rows matching all of model, scenario, year and period whose orgunit is one of
        // baseIds are returned, with just the requested selectFields.
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId).add("scenario", "=", scenarioId).add("year", "=", yearId)
                .add("period", "=", periodId).add("orgunit", "in", baseIds);
        return QueryServiceHelper.query("bcm_invrelation", selectFields, qfBuilder.toArray());
    }

    public static void newAddSave(Set<DynamicObject> dynamicObjects) {

        if (dynamicObjects.isEmpty()) return;

        // This empty object is used only to obtain the bcm_invrelation entity type for the save
        // call.
        DynamicObject stockRatio = BusinessDataServiceHelper.newDynamicObject("bcm_invrelation");

        SaveServiceHelper.save(stockRatio.getDynamicObjectType(), dynamicObjects.toArray(new Object[0]));

    }

    /**
     * Each element must already carry an id, because rows are updated and templates replaced by
     * fid; an empty set returns before any SQL is run.
     */
    public static void updateStockRadioInfo(Set<DynamicObject> needUpdateData) {
        //1.更新快照表数据
        if (needUpdateData.isEmpty()) return;
        String updateSql = "UPDATE t_bcm_invrelation SET fmodelid=?, fscenarioid=?, ffyid=?, fperiodid=?, forgunitid=?, fshareholderid=?, finvesteecompanyid=?, fequvscale=?, fconfirmscale=?, " +
                "fminconfirmscale=?, fisusedinvrule=?, fmodifierid=?, fmodifytime=?, fisconfirmed=?, fisdelete=?, fseq=?, finvrelatype=?,fsharecaseid=? WHERE fid=?";
        List<Object[]> paramsList = new ArrayList<>(16);
        List<Object[]> insertParamsList = new ArrayList<>(16);

        GlobalIdDistributer idDistributor = new GlobalIdDistributer();
        for (DynamicObject dyn : needUpdateData) {
            // The 19 values follow the placeholder order in updateSql, with the row id last for
            // the WHERE clause.
            Object[] params = new Object[19];
            params[0] = dyn.getLong("model");
            params[1] = dyn.getLong("scenario");
            params[2] = dyn.getLong("year");
            params[3] = dyn.getLong("period");
            params[4] = dyn.getLong("orgunit");
            params[5] = dyn.getLong("shareholder");
            params[6] = dyn.getLong("investeecompany");
            params[7] = dyn.getBigDecimal("equvscale");
            params[8] = dyn.getBigDecimal("confirmscale");
            params[9] = dyn.getBigDecimal("minconfirmscale");
            params[10] = dyn.get("isusedinvrule");
            params[11] = dyn.get("modifier");
            params[12] = dyn.get("modifytime");
            params[13] = dyn.get("isconfirmed");
            params[14] = dyn.get("isdelete");
            params[15] = dyn.get("relaseq");
            params[16] = dyn.get("invrelatype");
            // fsharecaseid is always written as 0 for updated rows.
            params[17] = 0L;
            params[18] = dyn.get("id");
            paramsList.add(params);

            DynamicObjectCollection invElimTemplate = dyn.getDynamicObjectCollection("effecttemp");
            // Template sequence restarts at 0 for every relation, so a relation with three
            // effecttemp entries gets fseq 0, 1 and 2, each entry with a fresh id from the
            // distributer.
            int i = 0;
            for (DynamicObject d : invElimTemplate) {
                Object[] insertParams = new Object[8];
                insertParams[0] = dyn.getLong("id");
                insertParams[1] = idDistributor.getLongId();
                insertParams[2] = i++;
                insertParams[3] = d.get("temtype");
                insertParams[4] = d.getLong("temp.id");
                insertParams[5] = d.get("isexcept");
                insertParams[6] = d.get("group");
                insertParams[7] = d.get("number");
                insertParamsList.add(insertParams);
            }

        }
        // The main rows are updated in one batch before any template table is touched.
        DB.executeBatch(BCMConstant.DBROUTE, updateSql, paramsList);


        // 2. 更新 快照表 模板
        // 2.1 删除模板表
        String deleteTemplateSql = "delete from t_bcm_invrelation_temp where fid in (%s)";
        // The id list is joined from every updated row, including rows with no template entries,
        // so their old templates are removed as well.
        String rltIds = String.join(",", needUpdateData.stream().map(e -> e.getString("id")).collect(Collectors.toSet()));
        DB.execute(BCMConstant.DBROUTE, String.format(deleteTemplateSql, rltIds));

        // 2.2 删除模板表
        String deleteNewTemplateSql = "DELETE FROM t_bcm_invrlteffecttemp WHERE fid in (%s)";
        // Old entries are deleted from both template tables before inserting, so the insert below
        // leaves exactly the new entries for each updated relation.
        DB.execute(BCMConstant.DBROUTE, String.format(deleteNewTemplateSql, rltIds));

        // 2.3 更新模板
        if (!insertParamsList.isEmpty()) {
            String insetTemplate = "INSERT INTO t_bcm_invrlteffecttemp (fid, fentryid, fseq, ftemtype, ftempid, fisexcept, fgroupid, fnumber) VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
            DB.executeBatch(BCMConstant.DBROUTE, insetTemplate, insertParamsList);
        }
    }


}
