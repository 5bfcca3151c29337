/*
 * Reads the per-status colors from the global parameter into a map keyed by status code, which
 * callers then query one status at a time through getColorByStatusCode.
 */
package kd.fi.bcm.business.bizstatus.utils;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;

/**
 * The colors of the business statuses, set in the global parameter "bizStatusColor" as a JSON
 * object of status code -> color.
 */
public class BizStatusUtil {

    private static final String COLOR_PARAM = "bizStatusColor";

    private BizStatusUtil() {
    }

    /**
     * Status code -> color, for the statuses given a color; empty when none is.
     */
    public static Map<Integer, String> getStatusAndColorInfo() {
        // A new map is built and the parameter is read again on every call, so nothing is cached
        // and the caller may change the result freely.
        Map<Integer, String> colors = new HashMap<>(16);
        JSONObject json = ParamSettingServiceHelper.getJSON(0L, COLOR_PARAM);
        if (json != null) {
            // Keys are trimmed before parsing, so " 2" becomes 2; a key that is not an integer
            // makes Integer.valueOf throw NumberFormatException, and entries whose color is null
            // are skipped.
            json.forEach((code, color) -> {
                if (color != null) {
                    colors.put(Integer.valueOf(code.trim()), color.toString());
                }
            });
        }
        return colors;
    }

    /**
     * The color of the status, or null when it has none.
     */
    public static String getColorByStatusCode(Map<Integer, String> statusAndColor, int statusCode) {
        // The int is boxed for the lookup, so a code absent from the map gives null rather than a
        // default color.
        return statusAndColor.get(statusCode);
    }
}
