/*
 * Both paths return an ordered fastjson JSONObject, not this package's subclass. Null or blank
 * text gives an empty ordered object, other text is parsed with OrderedField, and malformed text
 * makes fastjson throw.
 */
package kd.fi.bcm.common.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * JSON objects read with their keys in the order of the text.
 */
public class JSONObjectUtil {

    private JSONObjectUtil() {
    }

    public static JSONObject parseObjectOrder(String text) {
        if (text == null || text.trim().isEmpty()) {
            return new JSONObject(true);
        }
        return JSON.parseObject(text, Feature.OrderedField);
    }
}
