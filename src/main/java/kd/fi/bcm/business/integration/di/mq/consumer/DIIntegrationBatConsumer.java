/*
 * Consumes one batch-integration message and runs that batch on a shared worker pool. The
 * serialized "mqMap" payload is turned into a context built from id/name pairs for model, scheme,
 * currency, scene, year, period and org, plus a few custom params. The consumer thread then blocks
 * while the batch pool is larger than the configured limit. After that, a runner goes to the pool,
 * and it picks the standard or the extended integration service by fromType. Both services get the
 * same offset, mark and batchNumber from paramMap.
 */
package kd.fi.bcm.business.integration.di.mq.consumer;

import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.fi.bcm.business.allinone.service.thread.IRunner;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.integration.di.ctx.DIIntegrateContext;
import kd.fi.bcm.business.integration.di.service.DIExtendIntegrationService;
import kd.fi.bcm.business.integration.di.service.DIIntegrationService;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class DIIntegrationBatConsumer implements IConsumer {

    private static final Log LOG = LogFactory.getLog(DIIntegrationBatConsumer.class);

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {

        Map<String, Object> messageBody = message.getSendMessage();
        // The payload holds two inner maps: "contentMap" with the id and name of each context
        // member, and "paramMap" with the run parameters read below.
        String mqMapStr = (String) messageBody.get("mqMap");
        LOG.info("DIIntegrationBatConsumer consume message: " + messageId + " mqMap: " + mqMapStr);
        Map<String, Map<String, Object>> mqMap = (Map<String, Map<String, Object>>) ObjectSerialUtil.deSerializedBytes(mqMapStr);
        Map<String, Object> contentMap = mqMap.get("contentMap");
        // Each Pair is id first and name second. The casts require the ids to arrive as Long and
        // the names as String.
        final DIIntegrateContext context = new DIIntegrateContext(Pair.onePair((Long)contentMap.get("modelId"),(String)contentMap.get("modelName")),
                Pair.onePair((Long)contentMap.get("schemeId"),(String)contentMap.get("schemeName")),
                Pair.onePair((Long)contentMap.get("currencyId"),(String)contentMap.get("currencyName")),
                Pair.onePair((Long)contentMap.get("sceneId"),(String)contentMap.get("sceneName")),
                Pair.onePair((Long)contentMap.get("fyId"),(String)contentMap.get("fyName")),
                Pair.onePair((Long)contentMap.get("periodId"),(String)contentMap.get("periodName")),
                Pair.onePair((Long)contentMap.get("orgId"),(String)contentMap.get("orgName")), null);
        Map<String, Object> paramMap = mqMap.get("paramMap");
        // These values go into the context's custom params so the integration service can read
        // them from the context, not from the message.
        context.putCustomParam("singlemetric", paramMap.get("singlemetric"));
        context.putCustomParam("textfield", paramMap.get("textfield"));
        context.putCustomParam("executeId", paramMap.get("executeId"));
        // Throttle: polls every 60 seconds until the pool size drops to the configured limit or
        // below. An interrupt is only logged, and waiting continues.
        while (checkIsTooMuch()) {
            try {
                Thread.sleep(60 * 1000);
            } catch (InterruptedException e) {
                LOG.error("DIIntegrationBatConsumer consume error", e);
            }
        }

        // The lambda captures context and paramMap. It runs on the pool thread after onMessage has
        // returned.
        IRunner runner = () -> {
            // fromType must be present as an Integer, or the unboxing throws on the pool thread. A
            // value of 1 selects DIIntegrationService, and any other value selects
            // DIExtendIntegrationService.
            int fromType = (int) paramMap.get("fromType");
            if (fromType == 1) {
                new DIIntegrationService(context).dohand((Integer) paramMap.get("offset"), (String) paramMap.get("mark"), (Integer) paramMap.get("batchNumber"));
            } else {
                new DIExtendIntegrationService(context).dohand((Integer) paramMap.get("offset"), (String) paramMap.get("mark"), (Integer) paramMap.get("batchNumber"));
            }

        };
        ThreadPoolService.runInIntegrateBatThread(runner);
    }

    /**
     * Returns true only when "IntegrationLineSize" holds a non-negative number and the batch pool
     * has more threads than that. For example, with a limit of 4, pool size 5 gives true and 4
     * gives false. An empty setting turns the throttle off.
     */
    private boolean checkIsTooMuch() {
        String configSize = ConfigServiceHelper.getStringParamNoModel("IntegrationLineSize");
        if (!StringUtils.isEmpty(configSize) && Integer.parseInt(configSize) >= 0) {
            ThreadPoolExecutor integrateTreadPool = ThreadPoolService.getTreadPoolByName("bcm_Integrate-detail_bat"); // 固定线程名称
            return integrateTreadPool.getPoolSize() > Integer.parseInt(configSize);
        }
        return false;
    }
}
