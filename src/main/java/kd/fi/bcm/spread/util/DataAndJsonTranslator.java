/*
 * Walks a report's spreadsheet JSON from the root through "sheets", the named sheet and "data"
 * down to "dataTable". Each level that is missing is created and attached on the way, so the
 * caller always gets an object that is already part of the tree.
 */
package kd.fi.bcm.spread.util;

import com.alibaba.fastjson.JSONObject;

/**
 * Reads parts of the spreadsheet JSON of a report ({"sheets": {name: {"data": {"dataTable":
 * {row: {col: cell}}}}}}).
 */
public class DataAndJsonTranslator {

    /**
     * The data table of the named sheet; the missing levels are created, so the result can be
     * written to.
     */
    public static JSONObject getDataTable(JSONObject json, String sheetName) {
        JSONObject sheets = child(json, "sheets");
        JSONObject sheet = child(sheets, sheetName);
        JSONObject data = child(sheet, "data");
        return child(data, "dataTable");
    }

    /**
     * Returns the object under key, or puts a new ordered JSONObject there when none exists. A
     * null parent throws at the lookup.
     */
    private static JSONObject child(JSONObject parent, String key) {
        JSONObject obj = parent.getJSONObject(key);
        if (obj == null) {
            obj = new JSONObject(true);
            parent.put(key, obj);
        }
        return obj;
    }
}
