/*
 * Copies every data source row from t_bcm_datasource into t_epbs_datasource on the EPM route, plus
 * one Chinese-locale row per source in t_epbs_datasource_l. Rows are first read into maps keyed by
 * column name, with the password re-encoded on the way, and the maps are then reordered into the
 * target column lists. Existing target rows with the same fids are deleted and reinserted in one
 * new transaction, so a rerun replaces rather than duplicates. AppCacheServiceHelper.clear is
 * called after the write.
 */
package kd.fi.bcm.business.upgrade.epbs;

import java.util.ArrayList;
import java.util.HashMap;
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
import kd.bos.lang.Lang;
import kd.epm.epbs.common.enums.CloudTypeEnum;
import kd.epm.epbs.common.util.EncryptUtils;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.upgrade.BcmUpgradeService;
import kd.fi.bcm.business.util.UpgradeUtil;
import kd.fi.bcm.common.BCMConstant;

public class EpbsDataSourceUpgradeService extends BcmUpgradeService {
    @Override
    public Map<String, Object> upgrade() {
        String field = "fid,fnumber,fname,fserveraddress,fport,fusername,fpassword,fdiscription,fdataconnect,faccountid,fcreatorid,fcreatetime,fmodifierid,fmodifytime";
        //查询源数据
        DataSet dataSet = DB.queryDataSet(this.getClass().getSimpleName() + ".upgrade",
                BCMConstant.DBROUTE, String.format("select %s from t_bcm_datasource",
                        field));

        // Holds one map per source row, in read order; pkIds holds the same rows' fids at the same
        // positions.
        List<Map<String, Object>> list = new ArrayList<>(16);
        List<Long> pkIds = new ArrayList<>(16);
        String[] fieldArr = field.split(",");
        try {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                Map<String, Object> map = new HashMap<>(16);

                for (String f : fieldArr) {
                    Object value = next.get(f);

                    // A password starting with "OlapPwd_" keeps only the text after that prefix.
                    // Any other value is AES-decrypted and encrypted again, including a null,
                    // which String.valueOf turns into "null".
                    if (f.equals("fpassword")) {
                        //处理密码加密
                        if (String.valueOf(value).startsWith("OlapPwd_")) {
                            value = String.valueOf(value).substring("OlapPwd_".length());
                        } else {
                            value = EncryptUtils.aesEncrypt(EncryptUtils.aesDecrypt(String.valueOf(value)));
                        }

                    }

                    map.put(f, value);

                }

                list.add(map);
                pkIds.add(next.getLong("fid"));
            }
            // Column order for the insert. fdesc is filled from the source fdiscription, and
            // faccountnumber has no source column, so data.get returns null for it.
            String epbsField = "fid,fnumber,fname,fserveraddress,fport,fusername,fpassword,fdataconnect,fdesc,faccountid,faccountnumber,fcreatorid,fcreatetime,fmodifierid,fmodifytime";
            String[] epbsfieldArr = epbsField.split(",");
            String sql = String.format("insert into t_epbs_datasource (%s) values (%s)",
                    epbsField, UpgradeUtil.placeHolder(epbsfieldArr.length));

            List<Object[]> params = new ArrayList<>(16);
            List<Object[]> multiLangParams = new ArrayList<>(16);
            // One generated key per source row, taken by position i.
            String[] pkId = DB.genStringIds("t_epbs_datasource_l", list.size());//多语言pk

            for (int i = 0; i < list.size(); i++) {
                Map<String, Object> data = list.get(i);
                List<Object> list1 = new ArrayList<>();
                List<Object> list2 = new ArrayList<>();
                // The multi-language row is built as fpkid, fid, flocaleid, then fname and fdesc
                // in the order they appear in epbsField. This matches multiLangField only because
                // fname comes before fdesc there.
                list2.add(pkId[i]);
                list2.add(data.get("fid"));//epbsfid
                list2.add(Lang.zh_CN.name());//flocaleid
                for (String f : epbsfieldArr) {
                    if (f.equals("fdesc")) {
                        list1.add(data.get("fdiscription"));
                        list2.add(data.get("fdiscription"));
                    } else if (f.equals("fname")) {
                        list2.add(data.get(f));
                        list1.add(data.get(f));
                    } else {
                        list1.add(data.get(f));
                    }
                }
                params.add(list1.toArray());
                multiLangParams.add(list2.toArray());
            }

            // 删除已有数据
            String deleteSql = String.format("delete from t_epbs_datasource where fid in (%s)", UpgradeUtil.placeHolder(pkIds.size()));
            //多语言
            String multiLangField = "fpkid,fid,flocaleid,fname,fdesc";
            String multiLangSql = String.format("insert into t_epbs_datasource_l (%s) values (%s)", multiLangField,
                    UpgradeUtil.placeHolder(multiLangField.split(",").length));

            String deletemultiLangSql = String.format("delete from t_epbs_datasource_l where fid in (%s)", UpgradeUtil.placeHolder(pkIds.size()));
            // With no source rows, nothing is deleted or inserted and the cache is not cleared.
            if (!pkIds.isEmpty()) {
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        // 删除已有数据
                        DB.execute(DBRoute.of(CloudTypeEnum.EPM.name()), deleteSql, pkIds.toArray());
                        DB.executeBatch(DBRoute.of(CloudTypeEnum.EPM.name()), sql, params);
                        DB.execute(DBRoute.of(CloudTypeEnum.EPM.name()), deletemultiLangSql,pkIds.toArray());
                        DB.executeBatch(DBRoute.of(CloudTypeEnum.EPM.name()), multiLangSql, multiLangParams);
                    } catch (Exception ex) {
                        // Any failure rolls back all four statements and is rethrown as a
                        // KDBizException with a localized failure message.
                        tx.markRollback();
                        throw new KDBizException(ex, new ErrorCode("", ResManager.loadKDString("升级失败。", "EpbsParamSetUpgradeService_1", "fi-bcm-business")));
                    }
                }
                AppCacheServiceHelper.clear();
            }
        } finally {
            // Closed in finally so the dataset is released even when the write throws.
            dataSet.close();
        }

        return success();
    }
}
