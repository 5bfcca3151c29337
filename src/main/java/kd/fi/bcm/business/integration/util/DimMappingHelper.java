/*
 * Exchanges a user's phone number and password for an access token of a cross-cloud data center.
 * The data center record supplies app id, secret, account id and base address. The body is the
 * JSON of these five fields, posted to the address plus /api/login with a 30-second connect
 * timeout and a 60-second read timeout.
 */
package kd.fi.bcm.business.integration.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.util.HttpClientUtils;

/**
 * Sign-in to the data center of a cross-cloud model: the user's phone number and password with
 * the data center's app id and secret are posted to the data center's login address, whose answer
 * carries the access token.
 */
public class DimMappingHelper {

    private static final int HTTP_CONN_TIMEOUT = 30000;
    private static final int HTTP_READ_TIMEOUT = 60000;

    private DimMappingHelper() {
    }

    public static String getLoginTokenWithPass(String phoneNumber, String password, DynamicObject tdpdatacenter) {
        if (tdpdatacenter == null) {
            // Fails early with a business exception when no data center record is given.
            throw new KDBizException("data center of the cross-cloud model not found");
        }
        Map<String, Object> params = new HashMap<>(8);
        params.put("user", phoneNumber);
        params.put("password", password);
        params.put("appid", tdpdatacenter.getString("appid"));
        // The record's password field is sent as appsecret, and its datasource field as accountId.
        params.put("appsecret", tdpdatacenter.getString("password"));
        params.put("accountId", tdpdatacenter.getString("datasource"));
        String address = tdpdatacenter.getString("address");
        // A trailing slash is cut first, so addresses with and without it both end in exactly one
        // slash before api/login.
        String url = (address.endsWith("/") ? address.substring(0, address.length() - 1) : address) + "/api/login";
        try {
            String response = HttpClientUtils.postjson(url, new HashMap<>(2), JSON.toJSONString(params), HTTP_CONN_TIMEOUT, HTTP_READ_TIMEOUT);
            ApiResult result = JSON.parseObject(response, ApiResult.class);
            // A null answer, a false success flag or empty data all end in KDBizException,
            // carrying the server's message when an answer came back.
            if (result == null || !result.getSuccess() || result.getData() == null) {
                throw new KDBizException(result == null ? "login failed" : result.getMessage());
            }
            Object data = result.getData();
            // When data is a map holding access_token, that value is the token; any other non-null
            // data is returned as its string form.
            if (data instanceof Map && ((Map<?, ?>) data).get("access_token") != null) {
                return ((Map<?, ?>) data).get("access_token").toString();
            }
            return data.toString();
        } catch (IOException e) {
            // IO failures surface as KDBizException that keeps only the message text.
            throw new KDBizException(e.getMessage());
        }
    }
}
