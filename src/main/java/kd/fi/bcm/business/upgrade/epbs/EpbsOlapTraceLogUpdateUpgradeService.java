/*
 * Shortens trace log unique ids in t_epbs_traceoplog on the log route. Every funiqueid whose
 * decimal text ends in eight zeros loses those zeros, and all changes are written as one batch
 * update in a new transaction.
 */
package kd.fi.bcm.business.upgrade.epbs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.upgrade.BcmUpgradeService;

import org.apache.commons.collections4.CollectionUtils;

public class EpbsOlapTraceLogUpdateUpgradeService extends BcmUpgradeService {
    @Override
    public Map<String, Object> upgrade() {
        List<Object[]> params = new ArrayList<>(16);

        //查询源数据
        String field = "fid,funiqueid";
        DataSet dataSet = DB.queryDataSet(this.getClass().getSimpleName() + ".upgrade",
                DBRoute.log, String.format("select %s from t_epbs_traceoplog", field));

        // 去掉以 00000000 结尾的唯一标识的尾部零
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            Long id = next.getLong("fid");
            Long funiqueid = next.getLong("funiqueid");
            String idstr=String.valueOf(funiqueid);
            // For example, 12300000000 ends in eight zeros and becomes 123. A null funiqueid
            // becomes the text "null" and, like 0, is skipped.
            if(!idstr.endsWith("00000000")){
                continue;
            }

            List<Object> list1 = new ArrayList<>(2);
            // Parameter order matches the update statement: the new funiqueid first, then fid.
            list1.add(Long.parseLong(idstr.substring(0, idstr.length() - "00000000".length())));//funiqueid
            list1.add(id);

            params.add(list1.toArray());
        }
        dataSet.close();
        // If no rows match, no transaction is opened.
        if (CollectionUtils.isEmpty(params)) {
            return success();
        }
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DB.executeBatch(DBRoute.log, "update t_epbs_traceoplog set funiqueid=? where fid=?", params);
            } catch (Exception ex) {
                // Any failure rolls back the whole batch and is rethrown as a KDBizException.
                tx.markRollback();
                throw new KDBizException(ex, new ErrorCode("", ResManager.loadKDString("升级失败。", "EpbsParamSetUpgradeService_1", "fi-bcm-business")));
            }
        }
        return success();
    }
}
