/*
 * Keeps one model's bcm_isdatatrace_from records in step with an MQ message from an import.
 * onMessage first lets deleteZero remove rows for the message's deleteIds. It then parses the
 * dataFromList JSON into DataTraceInfo entries, builds a record for each entry that carries a dtf
 * value, and groups every entry's search key by year, period and saveId. In one transaction it
 * deletes, for each group, the rows that other saves wrote for those keys, and then saves the new
 * records.
 */
package kd.fi.bcm.business.mq.consumer;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.mq.MessageAcker;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integrationnew.model.DataTraceInfo;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * MQ任务的消费者
 */
public class DataTraceFromConsumer implements IConsumer {

    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(DataTraceFromConsumer.class);

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {

        // modelId and saveId are cast straight to Long, so the producer must store Long values
        // under these keys.
        Map<String, Object> messageBody = message.getSendMessage();
        Long modelId = (Long) messageBody.get("modelId");
        Long deleteSaveId = (Long) messageBody.get("saveId");
        LOG.debug("DataTraceFrom consume123 message: " + messageId + " modelId: " + modelId + "; saveId: " + deleteSaveId);
        //先删除零记录
        deleteZero(modelId, deleteSaveId, messageBody);

        String dataFromListStr = (String) messageBody.get("dataFromList");
        List<DataTraceInfo> dataFromTempList = JSON.parseArray(dataFromListStr, DataTraceInfo.class);
        List<DynamicObject> dataEntities = new ArrayList<>(dataFromTempList.size());
        Map<String, List<Object>> searchKeyMap = new HashMap<>(16);

        // Entries without a dtf still add their search key, so their old rows from other saves are
        // deleted and nothing replaces them.
        for (DataTraceInfo info : dataFromTempList) {
            String year = info.getYear();
            String period = info.getPeriod();
            String searchKey = info.getSearchKey();
            long saveId = info.getSaveId();
            if (info.getDtf() != null) {
                DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject("bcm_isdatatrace_from");
                dataEntity.set("model", modelId);
                dataEntity.set("yearnumber", year);
                dataEntity.set("periodnumber", period);
                dataEntity.set("saveId", saveId);
                dataEntity.set("modifydate", info.getUpdateDate());
                dataEntity.set("modifier", info.getModifierId());
                dataEntity.set("searchkey", searchKey);
                dataEntity.set("datafrom", JacksonUtils.toJson(info.getDtf()));
                dataEntities.add(dataEntity);
            }
            // The grouping key joins year, period and saveId with ';'. For example, year "Y1",
            // period "P1" and saveId 7 give "Y1;P1;7", which the loop below splits back into the
            // three delete parameters.
            String key = String.join(";", year, period, String.valueOf(saveId));
            searchKeyMap.computeIfAbsent(key,l ->new ArrayList<>());
            List<Object> searchKeyList = searchKeyMap.get(key);
            searchKeyList.add(searchKey);
        }
        try (TXHandle tx = TX.required()) {
            // The builder is created before the try so the error message always has SQL text; it
            // holds the last delete issued, even when the save is what failed.
            SqlBuilder sqlb = new SqlBuilder();
            try {
                if (!searchKeyMap.isEmpty()) {
                    for (Map.Entry<String, List<Object>> entry : searchKeyMap.entrySet()) {

                        if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                            String[] keys = entry.getKey().split(";");
                            sqlb = new SqlBuilder();
                            // Rows with the same model, year, period and search key but a
                            // different saveId are removed; rows already written under this
                            // entry's saveId stay.
                            sqlb.append("delete from t_bcm_isdatatrace_from where fmodelid = ? and fyearnumber = ? and fperiodnumber = ? and fsaveid <> ? and ", new Object[] {modelId, keys[0], keys[1],Long.parseLong(keys[2])});
                            sqlb.appendIn("fsearchkey", entry.getValue());
                            DB.execute(BCMConstant.DBROUTE, sqlb);
                        }else {
                            return;
                        }
                    }

                }
                // The save runs after all deletes in the same transaction, so a failure rolls back
                // the deletes and the inserts together.
                SaveServiceHelper.save(dataEntities.toArray(new DynamicObject[0]));
            } catch (Exception ex) {
                // The KDBizException passed to the caller carries both the last delete's SQL text
                // and the cause's text.
                tx.markRollback();
                throw new KDBizException(String.format(ResManager.loadKDString("SQL语句：%1$s，失败原因：%2$s。", "AdjustmentServiceHelper_12", "fi-bcm-business", new Object[0]),
                        "delete t_bcm_isdatatrace_from:" + sqlb, ThrowableHelper.toString(ex)));
            }
        }
    }

    /**
     * 删除零
     *
     * @param modelId  模型id
     * @param saveId   导入id
     * @param messageBody 消息内容
     */
    private void  deleteZero(Long modelId,Long saveId,Map<String, Object> messageBody) {
        // deleteIds arrives as a JSON array string, and an empty array skips the delete. Unlike
        // the per-group delete, this one has no year or period filter, so matching search keys are
        // removed across every period of the model except rows of the given saveId.
        String deleteIdsStr = (String) messageBody.get("deleteIds");
        List<Object> deleteIds = JSON.parseArray(deleteIdsStr, Object.class);
        //先删除零记录
        if (deleteIds.size() > 0) {
            SqlBuilder sqlb = new SqlBuilder();
            sqlb.append("delete from t_bcm_isdatatrace_from where fmodelid = ? and fsaveid <> ? and ", new Object[] {modelId, saveId});
            sqlb.appendIn("fsearchkey", deleteIds);
            DB.execute(BCMConstant.DBROUTE, sqlb);
        }
    }

}
