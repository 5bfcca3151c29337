/*
 * Passing true to fastjson's JSONObject constructor backs the object with an ordered map, so keys
 * come out in insertion order.
 */
package kd.fi.bcm.common.json;

/**
 * A JSON object that keeps its keys in the order they were put, handed to rule scripts.
 */
public class JSONObject extends com.alibaba.fastjson.JSONObject {

    private static final long serialVersionUID = 1L;

    public JSONObject() {
        super(true);
    }
}
