/*
 * Reads JSON arrays that ship on the class path and finds formula definitions in them.
 * readResource reads a resource fully as UTF-8 text, getMapListFromResources parses that text into
 * a list of maps, and getFormulaByNumber scans several configured lists in a fixed order and
 * returns the first match. A failure to find or read a resource surfaces as KDBizException.
 */
package kd.fi.bcm.business.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.model.formula.Formula;

/**
 * 读取随程序发布的资源文件
 */
public class ResourcesLoaderUtil {

    private ResourcesLoaderUtil() {
    }

    /**
     * The objects of the JSON array in the class-path resource at path; each is a map (nested
     * arrays stay JSONArray).
     */
    @SuppressWarnings("rawtypes")
    public static List<Map> getMapListFromResources(String path) {
        // parseArray can return null, and the method then returns an empty list instead of
        // failing.
        JSONArray array = JSON.parseArray(readResource(path));
        List<Map> list = new ArrayList<>(array == null ? 0 : array.size());
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                list.add(array.getJSONObject(i));
            }
        }
        return list;
    }

    /**
     * The definition of the released formula with the number (case ignored), from the formula
     * lists; an unknown number fails.
     */
    @SuppressWarnings("unchecked")
    public static Formula getFormulaByNumber(String number) {
        for (String path : new String[]{FormulaConfig.formula_list_path, FormulaConfig.formula_rptinv_list_path,
                FormulaConfig.formula_inv_list_path, FormulaConfig.formula_comadjust_path}) {
            // A list path that is absent from the class path is skipped rather than failing, so
            // only the lists that are present are searched, and the earliest list that holds the
            // number wins.
            if (ResourcesLoaderUtil.class.getClassLoader().getResource(path) == null) {
                continue;
            }
            for (Map definition : getMapListFromResources(path)) {
                // A null number argument throws NullPointerException here; a definition without a
                // number is compared as the text null.
                if (number.equalsIgnoreCase(String.valueOf(definition.get("number")))) {
                    return new Formula(definition);
                }
            }
        }
        // Reached only when none of the present lists holds the number.
        throw new KDBizException("formula not found: " + number);
    }

    private static String readResource(String path) {
        // try-with-resources closes the stream on every path, including the IOException path.
        try (InputStream in = ResourcesLoaderUtil.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new KDBizException("resource not found: " + path);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, so the loop stops there; any count that is
            // not positive also ends it.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // Bytes are decoded only after the whole stream is read, so a multi-byte UTF-8
            // character split across two buffer reads stays intact.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new KDBizException("resource unreadable: " + path + " " + e.getMessage());
        }
    }
}
