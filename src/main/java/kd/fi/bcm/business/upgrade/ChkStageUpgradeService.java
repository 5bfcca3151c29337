/*
 * Rebuilds t_bcm_chkstage, which links each check formula setting to the stages of the templates
 * its entries reference. The rebuild runs in one transaction and only when t_bcm_datalockscene has
 * rows. It deletes all existing links, reads the formula entries of settings in the lock-scene
 * models, and maps each template to a stage. It then inserts one row for each distinct
 * setting–stage pair. Any failure rolls back the delete as well and is rethrown as KDBizException.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.db.DataSetUtil;

@SuppressWarnings({"all"})
public class ChkStageUpgradeService extends BcmUpgradeService {


    @Override
    public Map<String, Object> upgrade() {
        try (TXHandle tx = TX.required("ChkStageUpgradeService")) {
            try {
                // 查询所有数据锁定场景
                String queryStageSql = "select fmodelid from t_bcm_datalockscene";
                DataSet allStage = DB.queryDataSet("query_all_stage", BCMConstant.DBROUTE, queryStageSql, null);
                // With no lock scenes, the existing t_bcm_chkstage rows are left untouched.
                if (!allStage.isEmpty()) {
                    DB.execute(BCMConstant.DBROUTE, "delete from t_bcm_chkstage");
                    Set<String> modelIds = new HashSet<>();
                    // The model ids are read as strings and joined directly into the IN list
                    // below, and the set removes repeats.
                    allStage.forEach(row -> modelIds.add(row.getString("fmodelid")));
                    // 查询所有勾稽设置
                    String queryChkSql = "select t1.*,t2.fid from t_bcm_chkformulaentry t1 left join t_bcm_chkformulasetting t2 on t1.fid = t2.fid where t2.fmodelid in ("
                            + String.join(",", modelIds) + ");";
                    DataSet allChk = DB.queryDataSet("query_all_chk", BCMConstant.DBROUTE, queryChkSql, null);
                    // 查询所有的模板对应的阶段数据
                    String queryTempStage = "select ftemplateid,fstageid from t_bcm_distributionstage;";
                    DataSet allTempStage = DB.queryDataSet("query_all_tempStage", BCMConstant.DBROUTE, queryTempStage, null);

                    HashMap<Long, Long> temp2StageMap = new HashMap<>(64);
                    // putIfAbsent keeps the first stage seen for a template, so a template with
                    // several stages links to just one.
                    allTempStage.forEach(row -> temp2StageMap.putIfAbsent(row.getLong("ftemplateid"), row.getLong("fstageid")));
                    List<Object[]> paramList = new ArrayList<>(1000);
                    String cacheId = DataSetUtil.cacheDataSet(allChk);
                    List<Row> allChkData = DataSetUtil.getAllData(cacheId);

                    HashMap<Long, Set<Long>> chk2Stage = new HashMap<>(allChkData.size());
                    // Entries whose fbasedataid matches no template in the stage map are skipped.
                    // The per-setting set makes two entries that point to the same stage yield one
                    // row.
                    for (Row row : allChkData) {
                        if (null != temp2StageMap.get(row.getLong("fbasedataid"))) {
                            chk2Stage.computeIfAbsent(row.getLong("fid"), s -> new HashSet<>(10))
                                    .add(temp2StageMap.get(row.getLong("fbasedataid")));
                        }
                    }
                    // Each entry row adds at most one setting–stage pair, so the pair count never
                    // exceeds allChkData.size(). That makes this many ids enough for the running
                    // index i.
                    long[] pkIds = DB.genGlobalLongIds(allChkData.size());
                    AtomicInteger i = new AtomicInteger();
                    chk2Stage.forEach((chk, stages) -> stages.forEach(stageId -> {
                        Object[] param = new Object[]{pkIds[i.get()], chk, stageId};
                        paramList.add(param);
                        i.getAndIncrement();
                    }));

                    if (!paramList.isEmpty()) {
                        String insertSql = "insert into t_bcm_chkstage (fpkid, fid, fbasedataid) values(?, ?, ?);";
                        DB.executeBatch(BCMConstant.DBROUTE, insertSql, paramList);
                    }
                }
            } catch (Exception e) {
                // Marking rollback undoes the earlier delete, so a failed rebuild leaves the old
                // links in place.
                tx.markRollback();
                log.error("勾稽设置升级所属阶段数据失败！", e);
                throw new KDBizException(e.getMessage());
            }
        }
        return success();
    }

}
