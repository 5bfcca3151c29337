package kd.fi.bcm.business.epm;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.portal.model.BasLoginConfigParam;
import kd.bos.portal.service.IBasLoginConfigService;
import kd.bos.portal.service.impl.BasLoginConfigServiceImpl;
import kd.bos.portal.util.LoginConfigUtils;
import kd.bos.portal.util.LoginMCServiceUtil;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class EPMUtils {

    /**
     * Shared logger used only to record failures from the logo lookup.
     */
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, EPMUtils.class);

    public static String getEPMUrl(Integer appId, long modelId, JSONObject reportObject) {
        String epmUrl = "EPMClient://";
        JSONObject epmObject = new JSONObject();
        epmObject.put("AccessToken", RequestContext.get().getGlobalSessionId());
        epmObject.put("Url", RequestContext.get().getClientFullContextPath());
        epmObject.put("AccountId", RequestContext.get().getAccountId());
        epmObject.put("UserId", RequestContext.get().getCurrUserId());
        epmObject.put("Lang", RequestContext.get().getLang().name());
        epmObject.put("AppId", appId);
        epmObject.put("ModelId", modelId);
        epmObject.put("Report", reportObject);
        // Standard Base64, not the URL-safe variant, so the payload can contain '+', '/' and '='
        // padding.
        epmUrl += new String(Base64.getEncoder().encode(epmObject.toJSONString().getBytes(StandardCharsets.UTF_8)));
        return epmUrl;
    }


    public static String getLeftTopLogoImg() {
        try {
            boolean isEnableLoginConfig = LoginConfigUtils.isEnableLoginConfig();
            String configData = null;
            String key = "_tenant_login_config_values_";

            // The service result is tried first; MC data below is consulted only when it gives an
            // empty value.
            if (isEnableLoginConfig) {
                IBasLoginConfigService basLoginConfigService = new BasLoginConfigServiceImpl();
                BasLoginConfigParam basLoginConfigParam = wrapperData(key);
                BasLoginConfigParam loginConfigParam = basLoginConfigService.get(basLoginConfigParam);
                // A null loginConfigParam throws a NullPointerException, which the catch below
                // turns into an empty result.
                configData = loginConfigParam.getValue();
            }

            if (StringUtils.isEmpty(configData)) {
                configData = LoginMCServiceUtil.getMcData(key);
            }
            if (StringUtils.isNotEmpty(configData)) {
                // The configuration is expected to be a flat JSON object whose values are strings.
                Map<String, String> dataMap = (Map<String, String>) SerializationUtils.fromJsonString(configData, Map.class);
                String logoImg = dataMap.get("lefttoplogoimg");
                return UrlService.getImageFullUrl(logoImg);
            }
        } catch (Exception ex) {
            // Any failure is logged and the method falls through to return an empty string, the
            // same as when no configuration exists.
            log.error(ex);
        }
        return "";
    }

    /**
     * Builds the request with a fixed zh_CN locale and isSynCommon "0", so the value read does not
     * depend on the user's language.
     */
    private static BasLoginConfigParam wrapperData(String key) {
        BasLoginConfigParam basLoginConfigParam = new BasLoginConfigParam();
        basLoginConfigParam.setIsSynCommon("0");
        basLoginConfigParam.setLocaleid("zh_CN");
        basLoginConfigParam.setKey(key);
        return basLoginConfigParam;
    }


}
