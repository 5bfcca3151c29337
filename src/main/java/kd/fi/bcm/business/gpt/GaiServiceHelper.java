/*
 * Calls the platform's GAI prompt service to translate text. getTranslateLanguageResult checks the
 * model's template-translation setting and prompt number, finds the gai_prompt id for that number,
 * and sends a JSON payload with a random task id, the target language and the source strings
 * through getSyncCallGaiPrompt. It then reads the "tar" entry of the parsed reply as the
 * translated array. getSyncCallGaiPrompt invokes GaiPromptService.syncCall through
 * DispatchServiceHelper and reduces the reply to data.llmValue when that is present. Failures are
 * logged and become an empty array or an empty string rather than exceptions.
 */
package kd.fi.bcm.business.gpt;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * gai 提供服务
 */
public class GaiServiceHelper {
    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(GaiServiceHelper.class);

    /**
     * 获取翻译语言的结果
     * @param modelId    模型ID
     * @param tarLanguage 目标语言
     * @param inputs     输入
     * @return 翻译结果
     */
    public static String[] getTranslateLanguageResult(long modelId, String tarLanguage, String[] inputs) {
        try {
            Pair<Boolean, String> pair = ConfigServiceHelper.getIsSupportTemplateTransConfig(modelId);
            // p1 says whether translation is enabled for the model and p2 is the prompt number;
            // when it is disabled an empty array is returned without any service call.
            if (!pair.p1) {
                return new String[0];
            }
            LOG.info(String.format("====promptNum: %s", pair.p2));
            // 查询提示数据
            DynamicObject promptDyn = QueryServiceHelper.queryOne("gai_prompt", "id,name",
                    new QFilter[]{new QFilter("number", "=", pair.p2)});
            if (promptDyn == null) {
                return new String[0];
            }
            long promptId = promptDyn.getLong("id");
            LOG.info(String.format("====promptId: %s=====%s", promptId, Arrays.toString(inputs)));
            LOG.startWatch();
            // A random UUID without dashes, 32 hex characters, serves as the task id in the
            // payload.
            String taskId = UUID.randomUUID().toString().replace("-","");
            // 构造输入模型
            Map<String, Object> jsonObject = new HashMap<>(16);
            jsonObject.put("id", taskId);
            jsonObject.put("language", tarLanguage);
            jsonObject.put("src", inputs);
            // 调用服务获取返回结果
            String result = getSyncCallGaiPrompt(promptId, JSONUtils.toString(jsonObject), new HashMap<>());
            // 解析结果
            Map<String, Object> resMap = JSONUtils.cast(result, HashMap.class);
            LOG.info("total:" + inputs.length + " success:" + resMap.get("success") + " fail:" + resMap.get("fail"));
            Object tar = resMap.get("tar");
            LOG.infoEnd("==GaiPromptService.syncCall==" + result);
            // "tar" is accepted either as a JSON list or as an array; any other shape is logged
            // and yields an empty array.
            if (tar instanceof List) {
                return ((List<String>) tar).toArray(new String[0]);
            } else if (tar.getClass().isArray()) {
                return (String[]) tar;
            } else {
                LOG.error(new KDBizException("GaiPromptService error："+ result));
                return new String[0];
            }
        } catch (Exception e) {
            // Any exception, including a reply that cannot be parsed or cast, ends the watch log
            // and returns an empty array.
            LOG.errorEnd("GaiPromptService error" + e.getMessage());
            return new String[0];
        }
    }

    /**
     * 获取同步调用GaiPrompt的结果
     * @param promptId     promptId
     * @param input        输入
     * @param varParams  变量参数
     * @return llm的结果
     */
    public static String getSyncCallGaiPrompt(long promptId, String input, Map<String, String> varParams) {
        // 根据提供的参数调用GaiPrompt服务
        String result = "";
        try {
            Object re = DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService", "syncCall",
                    new Object[]{promptId, input, Collections.EMPTY_MAP});
            // A null reply leaves the result empty; otherwise the reply is serialised to JSON and,
            // if data.llmValue exists, replaced by that text, or else returned whole.
            if (re != null) {
                result = JSON.toJSONString(re);
                Map<String, Object> resMap = JSONUtils.cast(result, HashMap.class);
                if (resMap.get("data") instanceof Map) {
                    Map<String, Object> dataMap = (Map<String, Object>) resMap.get("data");
                    if (dataMap.get("llmValue") != null) {
                        result = dataMap.get("llmValue").toString();
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions are only logged, so callers receive the empty string.
            LOG.error("GaiPromptService syncCall result:" + e.getMessage());
        }
        return result;
    }
}
