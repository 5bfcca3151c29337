/*
 * Copies consolidation, report and public models from t_bcm_model into t_epbs_model on the EPM
 * route, together with their multi-language rows from t_bcm_model_l. Two dataset passes run in
 * order. The first collects the kept model ids and their insert rows, and the second uses those
 * ids to filter the language rows. Nothing is written when no model qualifies; otherwise the
 * existing target rows for those ids are deleted and reinserted in one new transaction.
 */
package kd.fi.bcm.business.upgrade.epbs;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.enums.CloudTypeEnum;
import kd.fi.bcm.business.upgrade.BcmUpgradeService;
import kd.fi.bcm.business.util.UpgradeUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

import org.apache.commons.collections4.CollectionUtils;

public class EpbsModelUpgradeService extends BcmUpgradeService {
    @Override
    public Map<String, Object> upgrade() {
        List<Object[]> params = new ArrayList<>(16);
        List<Object[]> multiLangParams = new ArrayList<>(16);
        // Only models whose freporttype is one of these three indexes are copied; rows of any
        // other type are skipped entirely.
        Set<String> reporttypes = Sets.newHashSet(ApplicationTypeEnum.CM.getOIndex(), ApplicationTypeEnum.RPT.getOIndex(), ApplicationTypeEnum.PUB.getOIndex());

        //查询源数据
        String field = "fid,fnumber,fshownumber,fname,fdescription,fcreatorid,fcreatetime,fmodifierid,fmodifytime,fstatus,fenable,freporttype,fdatasource";
        DataSet dataSet = DB.queryDataSet(this.getClass().getSimpleName() + ".upgrade",
                BCMConstant.DBROUTE, String.format("select %s from t_bcm_model", field));

        List<Long> pkIds = new ArrayList<>(16);
        String[] fieldArr = field.split(",");
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            String freporttype = next.getString("freporttype");
            if (!reporttypes.contains(freporttype)) {
                continue;
            }

            // Values follow the source field order minus freporttype. The enum name in lower case
            // is then appended as fappnum, which lines up with epbsField, where fappnum comes
            // last.
            List<Object> list1 = new ArrayList<>(16);
            for (String f : fieldArr) {
                if (Objects.equals("freporttype", f)) {
                    continue;
                }
                Object value = next.get(f);
                list1.add(value);
            }
            list1.add(ApplicationTypeEnum.getEnumByIndex(freporttype).name().toLowerCase(Locale.ROOT));
            params.add(list1.toArray());
            pkIds.add(next.getLong("fid"));
        }
        dataSet.close();
        //多语言
        String multiLangField = "fpkid,fid,flocaleid,fname,fdescription";
        dataSet = DB.queryDataSet(this.getClass().getSimpleName() + ".upgrade",
                BCMConstant.DBROUTE, String.format("select %s from t_bcm_model_l", multiLangField));
        // Counted on a copy so dataSet can still be iterated. index takes one generated id per
        // kept row.
        int multiLangCount = dataSet.copy().count("fpkid", false);
        // Ids are generated for every language row read, including rows skipped later, so some
        // generated keys go unused.
        String[] pkId = DB.genStringIds("t_epbs_model_l", multiLangCount);//多语言pk
        int index = 0;
        String[] multiLangFieldArr = multiLangField.split(",");
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            // Language rows of models that were not kept are dropped, which keeps both target
            // tables in step.
            if (!pkIds.contains(next.getLong("fid"))) {
                continue;
            }
            List<Object> list1 = new ArrayList<>(16);
            // The source fpkid is replaced by a new key; the other values keep the multiLangField
            // order fid, flocaleid, fname, fdescription.
            list1.add(pkId[index]);
            for (String f : multiLangFieldArr) {
                if (Objects.equals("fpkid", f)) {
                    continue;
                }
                Object value = next.get(f);
                list1.add(value);
            }
            multiLangParams.add(list1.toArray());
            index++;
        }
        dataSet.close();

        String deleteSql = String.format("delete from t_epbs_model where fid in (%s)", UpgradeUtil.placeHolder(pkIds.size()));
        String epbsField = "fid,fnumber,fshownumber,fname,fdescription,fcreatorid,fcreatetime,fmodifierid,fmodifytime,fstatus,fenable,fdatasource,fappnum";
        String sql = String.format("insert into t_epbs_model (%s) values (%s)", epbsField,
                UpgradeUtil.placeHolder(epbsField.split(",").length));
        String deletemultiLangSql = String.format("delete from t_epbs_model_l where fid in (%s)", UpgradeUtil.placeHolder(pkIds.size()));
        String multiLangSql = String.format("insert into t_epbs_model_l (%s) values (%s)", multiLangField,
                UpgradeUtil.placeHolder(multiLangField.split(",").length));
        // When no model qualified, return before opening the transaction so that no delete runs.
        if (CollectionUtils.isEmpty(pkIds)) {
            return success();
        }
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // 删除已有数据
                DB.execute(DBRoute.of(CloudTypeEnum.EPM.name()), deleteSql, pkIds.toArray());
                DB.execute(DBRoute.of(CloudTypeEnum.EPM.name()), deletemultiLangSql, pkIds.toArray());
                DB.executeBatch(DBRoute.of(CloudTypeEnum.EPM.name()), sql, params);
                DB.executeBatch(DBRoute.of(CloudTypeEnum.EPM.name()), multiLangSql, multiLangParams);

            } catch (Exception ex) {
                // A failure rolls back the deletes and inserts together and is rethrown as a
                // KDBizException with a localized message.
                tx.markRollback();
                throw new KDBizException(ex, new ErrorCode("", ResManager.loadKDString("升级失败。", "EpbsParamSetUpgradeService_1", "fi-bcm-business")));
            }
        }
        return success();
    }
}
