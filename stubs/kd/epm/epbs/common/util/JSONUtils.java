/*
 * Stand-in for the JSON helper of the platform's EPM base module (kd.epm.epbs); hands on to
 * fastjson.
 */
package kd.epm.epbs.common.util;

import com.alibaba.fastjson.JSON;

public class JSONUtils {

    public static <T> T parse(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    public static String toString(Object object) {
        return JSON.toJSONString(object);
    }
}
