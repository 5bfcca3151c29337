/*
 * Forwards a batch-integration message to the "epdm" business service's exeDIIntegrationBat after
 * throttling on worker-pool size. The payload is deserialized only for logging and to read
 * batchType. The service receives the original serialized string unchanged. Output batches are
 * measured against their own pool, and all other batches against the detail pool.
 */
package kd.fi.bcm.business.integration.di.mq.consumer;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;

public class DIIntegrationBatEpdmConsumer implements IConsumer {

    private static final Log LOG = LogFactory.getLog(DIIntegrationBatEpdmConsumer.class);

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {

        Map<String, Object> messageBody = message.getSendMessage();
        String mqMapStr = (String) messageBody.get("mqMap");
        Map<String, Map<String, Object>> mqMap = (Map<String, Map<String, Object>>) ObjectSerialUtil.deSerializedBytes(mqMapStr);
        LOG.info("CM publishDIMessage result: cm Consumer:" + JSONObject.toJSONString(mqMap));

        Map<String, Object> paramMap = mqMap.get("paramMap");
        String batchType  = (String)paramMap.get("batchType");
        // Polls every 5 seconds until the chosen pool is within the limit. An interrupt is only
        // logged, and the loop keeps waiting.
        while (checkIsTooMuch(batchType)) {
            try {
                Thread.sleep(5 * 1000);
            } catch (InterruptedException e) {
                LOG.error("DIIntegrationBatConsumer consume error", e);
            }
        }

        DispatchServiceHelper.invokeBizService("epm", "epdm",
                "EtlTaskMsService",
                "exeDIIntegrationBat", new Object[] {mqMapStr});
    }
    /**
     * The limit comes from "DIIntegrationLineSize", read with id 0L. For example, batchType
     * "output" checks the output pool, while null or any other value checks the detail pool. An
     * empty setting means no throttling.
     */
    protected boolean checkIsTooMuch(String batchType) {
        String configSize = ParamSettingServiceHelper.getString(0L, "DIIntegrationLineSize");
        if (!StringUtils.isEmpty(configSize) && Integer.parseInt(configSize) >= 0) {
            // 输出批次使用单独的线程池
            String treadName = "di_Integrate-detail_bat";
            if("output".equals(batchType)){
                treadName = "di_Integrate-output_bat";
            }
            ThreadPoolExecutor integrateTreadPool = EpbsThreadPools.getTreadPoolByName(treadName);
            return integrateTreadPool.getPoolSize() > Integer.parseInt(configSize);
        }
        return false;
    }
}
