/*
 * Binds consolidation schemes that have no dimension (fdimensionid 0) to their model's Entity
 * dimension, and then sets that dimension's fopendimview flag to '1'. upgrade runs this for all
 * models. doUpgrade with a non-zero model id limits every query and update to that model. Only
 * Entity dimensions still flagged '0' are used. The scheme updates and the flag update share one
 * transaction.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 升级维度和其方案的关系
 */
@SuppressWarnings({"all"})
public class DimSchemeUpgradeService extends BcmUpgradeService {

    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(DimSchemeUpgradeService.class);

    @Override
    public Map<String, Object> upgrade() {
        this.doUpgrade(0);
        return success();
    }

    /**
     * 升级数据, 给维度赋值方案
     * 这边只升级了entity
     */
    public void doUpgrade(long importModelId) {
        String sqlDim = "select fid, fmodelid from t_bcm_dimension where fnumber = 'Entity' and fopendimview = '0'";
        // Zero means all models; any other value appends a filter for that single model to each
        // statement.
        if (importModelId != 0) {
            sqlDim += " and fmodelid = " + importModelId;
        }
        DataSet dimSet = DB.queryDataSet("select_all_entity", BCMConstant.DBROUTE, sqlDim);
        Map<Long, Long> model2Dim = new HashMap<>(32);
        while (dimSet.hasNext()) {
            Row next = dimSet.next();
            Long modelId = next.getLong("fmodelid");
            Long dimId = next.getLong("fid");
            // If a model has several matching Entity rows, the last one read wins.
            model2Dim.put(modelId, dimId);
        }

        if (model2Dim.size() == 0) {
            // Returning here, or at the next early return, also skips the flag update, so a
            // dimension stays at '0' until some scheme of its model needs binding.
            return;
        }

        String sqlCsl = "select fid, fmodel from t_bcm_cslscheme where fdimensionid = 0";
        if (importModelId != 0) {
            sqlCsl += " and fmodel = " + importModelId;
        }
        DataSet schemeSet = DB.queryDataSet("select_all_scheme", BCMConstant.DBROUTE, sqlCsl);

        Map<Long, List<Long>> model2Csls = new HashMap<>(32);
        while (schemeSet.hasNext()) {
            Row next = schemeSet.next();
            Long modelId = next.getLong("fmodel");
            Long dimId = model2Dim.get(modelId);
            // Schemes whose model has no matching Entity dimension are left unbound.
            if (dimId != null && dimId != 0) {
                Long cslId = next.getLong("fid");
                model2Csls.computeIfAbsent(dimId, k -> new ArrayList<>(10)).add(cslId);
            }
        }

        if (model2Csls.size() == 0) {
            return;
        }

        String updateCslSql = "update t_bcm_cslscheme set fdimensionid = ? where fid = ?";
        // 更新csl的绑定关系
        List<Object[]> params = new ArrayList<>(32);
        model2Csls.forEach((k, v) -> {
            for (Long cslId : v) {
                Object[] param = new Object[2];
                param[0] = k;
                param[1] = cslId;
                params.add(param);
            }
        });
        // 更新维度状态
        String updateDimOpenSql = "update t_bcm_dimension set fopendimview = '1' where fnumber = 'Entity'";
        if (importModelId != 0) {
            updateDimOpenSql += " and fmodelid = " + importModelId;
        }
        try (TXHandle tx = TX.required()) {
            try {
                DB.executeBatch(BCMConstant.DBROUTE, updateCslSql, params);
                DB.execute(BCMConstant.DBROUTE, updateDimOpenSql);
            } catch (Exception e) {
                tx.markRollback();
                LOG.error(e.getMessage(), e);
            }
        }
    }
}
