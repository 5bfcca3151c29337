/*
 * Stand-in for the parameter-setting helper of the platform's EPM base module (kd.epm.epbs):
 * reads and writes the settings that ParamSettingService keeps in the table epbs_paramsetting.
 */
package kd.epm.epbs.business.paramsetting;

import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class ParamSettingServiceHelper {

    /** The stored JSON object of the setting, or null when none is stored. */
    public static JSONObject getJSON(Long modelId, String number) {
        String text = ParamSettingService.read(modelId, number);
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(text);
    }

    /** One key of the stored JSON object, or null when the setting is not stored. */
    public static Object getJsonChildKey(Long modelId, String number, String key) {
        JSONObject json = getJSON(modelId, number);
        return json == null ? null : json.get(key);
    }

    /** A boolean key of the stored JSON object; false when the setting or the key is missing. */
    public static boolean getBooleanWithChild(Long modelId, String number, String key) {
        JSONObject json = getJSON(modelId, number);
        return json != null && json.getBooleanValue(key);
    }

    /** True when the stored value is "true" or "1". */
    public static boolean getBoolean(Long modelId, String number) {
        String text = ParamSettingService.read(modelId, number);
        if (text == null) {
            return false;
        }
        text = text.trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    /** The stored value as a number, or null when none is stored. */
    public static Long getInt(Long modelId, String number) {
        String text = ParamSettingService.read(modelId, number);
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return Long.valueOf(text.trim());
    }

    /** The stored text, or null. */
    public static String getString(Long modelId, String number) {
        return ParamSettingService.read(modelId, number);
    }

    /** Stores what the function makes of the stored value (null when none is stored). */
    public static void save(Long modelId, String number, Function<Object, Object> function) {
        Object old = ParamSettingService.parse(ParamSettingService.read(modelId, number));
        ParamSettingService.write(modelId, number, function.apply(old));
    }
}
