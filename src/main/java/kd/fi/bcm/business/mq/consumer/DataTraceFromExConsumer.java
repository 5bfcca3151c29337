/*
 * Keeps the bcm_isdatatrace_fromex records of a model and its extends model in step with an MQ
 * message. onMessage lets deleteZero drop rows for the message's deleteIds and parses the
 * dataFromList JSON into DataTraceInfo entries. It builds a record for each entry that has a dtf
 * value and collects every entry's search key. In one transaction it then deletes the existing
 * rows for those keys and saves the new records. There is no saveId filter, so every existing row
 * for a key is replaced.
 */
package kd.fi.bcm.business.mq.consumer;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integrationnew.model.DataTraceInfo;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * MQ任务的消费者
 */
public class DataTraceFromExConsumer implements IConsumer {

    private static final Log LOG = LogFactory.getLog(DataTraceFromExConsumer.class);

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {

        Map<String, Object> messageBody = message.getSendMessage();
        // Both ids are cast straight to Long and are used in every delete filter and every new
        // record.
        Long modelId = (Long) messageBody.get("modelId");
        Long extendsmodelId = (Long) messageBody.get("extendsmodelId");
        LOG.info("DataTraceFrom consumerEx message: " + messageId + " modelId: " + modelId + "; extendsmodelId: " + extendsmodelId);
        //先删除零记录
        deleteZero(modelId, extendsmodelId, messageBody);

        String dataFromListStr = (String) messageBody.get("dataFromList");
        List<DataTraceInfo> dataFromTempList = JSON.parseArray(dataFromListStr, DataTraceInfo.class);
        List<DynamicObject> dataEntities = new ArrayList<>(dataFromTempList.size());
        List<Object> searchKeyList = new ArrayList<>(16);
        String year = null;
        String period = null;
        // year and period are overwritten on each pass, so after the loop they hold the last
        // entry's values; an empty list leaves them null and skips the delete.
        for (DataTraceInfo info : dataFromTempList) {
            year = info.getYear();
            period = info.getPeriod();
            String searchKey = info.getSearchKey();
            if (info.getDtf() != null) {
                DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject("bcm_isdatatrace_fromex");
                dataEntity.set("model", modelId);
                dataEntity.set("extendsmodel", extendsmodelId);
                dataEntity.set("yearnumber", year);
                dataEntity.set("periodnumber", period);
                dataEntity.set("modifydate", info.getUpdateDate());
                dataEntity.set("modifier", info.getModifierId());
                dataEntity.set("searchkey", searchKey);
                dataEntity.set("exeid", info.getDtf().getE());
                dataEntity.set("datafrom", JacksonUtils.toJson(info.getDtf()));
                dataEntities.add(dataEntity);
            }
            // Keys are collected for every entry, with or without a dtf, so entries without one
            // only clear old rows.
            searchKeyList.add(searchKey);
        }

        try (TXHandle tx = TX.required()) {
            SqlBuilder sqlb = new SqlBuilder();
            try {
                if (!searchKeyList.isEmpty()) {

                    sqlb = new SqlBuilder();
                    // A single delete applies the last entry's year and period to all collected
                    // keys, so an entry from another year or period has its old rows matched under
                    // the last entry's year and period instead of its own.
                    sqlb.append("delete from t_bcm_isdatatracefromex where fmodelid = ? and fextendsmodelid = ? and fyearnumber = ? and fperiodnumber = ?  and ", new Object[]{modelId, extendsmodelId, year, period});
                    sqlb.appendIn("fsearchkey", searchKeyList);
                    DB.execute(BCMConstant.DBROUTE, sqlb);
                }
                // The save runs in the same transaction after the delete. On any failure both are
                // rolled back, and the exception is rethrown with the delete SQL text.
                SaveServiceHelper.save(dataEntities.toArray(new DynamicObject[0]));
            } catch (Exception ex) {
                tx.markRollback();
                throw new KDBizException(String.format(ResManager.loadKDString("SQL语句：%1$s，失败原因：%2$s。", "AdjustmentServiceHelper_12", "fi-bcm-business", new Object[0]),
                        "delete t_bcm_isdatatracefromex:" + sqlb, ThrowableHelper.toString(ex)));
            }
        }


    }


    /**
     * 删除零
     *
     * @param modelId         模型id
     * @param extendsmodelId  数据表id
     * @param messageBody     消息内容
     */
    private void deleteZero(Long modelId, Long extendsmodelId, Map<String, Object> messageBody) {
        // This delete spans all years and periods of the model and extends model; an empty
        // deleteIds array issues no SQL.
        String deleteIdsStr = (String) messageBody.get("deleteIds");
        List<Object> deleteIds = JSON.parseArray(deleteIdsStr, Object.class);
        //先删除零记录
        if (deleteIds.size() > 0) {

            SqlBuilder sqlb = new SqlBuilder();
            sqlb.append("delete from t_bcm_isdatatracefromex where fmodelid = ? and fextendsmodelid = ? and ", new Object[]{modelId,extendsmodelId});
            sqlb.appendIn("fsearchkey", deleteIds);
            DB.execute(BCMConstant.DBROUTE, sqlb);
        }
    }

}
