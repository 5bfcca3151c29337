/*
 * Holds the parts of one formula and renders them in two ways. toExcelFormula builds the condition
 * parameter from each row's text chunk and quotes every parameter. toFetchDataString builds it
 * from each row's fetch chunk, adds each row's map, and serializes everything with fastjson. Each
 * row decides its own chunk through chunkPrefix and chunkSuffix, using the shared static escape.
 */
package kd.fi.bcm.business.vo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.fi.bcm.business.formula.enums.VDataTypeEnum;

/**
 * A parsed V_DATA (single value) or VS_DATA (multi value) formula. It is written back as formula
 * text (toExcelFormula) or sent to the formula service as a JSON object (toFetchDataString).
 */
public class VDataFormulaVo {

    /**
     * Chooses between the V_DATA and VS_DATA layouts in both outputs.
     */
    private final boolean singleFormula;
    private final VDataTypeEnum type;
    private final String modelNum;
    /**
     * Optional; when null or empty, the model parameter is the model number alone.
     */
    private final String extNum;
    /** Root or None: what an unset dimension means, single value formulas only */
    private final String defaultCondition;
    private final List<VDataRowVo> columnVos;
    /** measure fields returned */
    private final List<String> returnFields;
    /** text fields returned, multi value formulas only */
    private final List<String> txtFields;
    private final boolean agg;

    public VDataFormulaVo(boolean singleFormula, VDataTypeEnum type, String modelNum, String extNum,
            String defaultCondition, List<VDataRowVo> columnVos, List<String> returnFields, List<String> txtFields,
            boolean agg) {
        this.singleFormula = singleFormula;
        this.type = type;
        this.modelNum = modelNum;
        this.extNum = extNum;
        this.defaultCondition = defaultCondition;
        // Null lists become empty lists, so both outputs can join them without null checks; lists
        // that are not null are stored by reference, so the caller's later changes show in the
        // output.
        this.columnVos = columnVos == null ? new ArrayList<>() : columnVos;
        this.returnFields = returnFields == null ? new ArrayList<>() : returnFields;
        this.txtFields = txtFields == null ? new ArrayList<>() : txtFields;
        this.agg = agg;
    }

    public boolean isSingleFormula() {
        return singleFormula;
    }

    public VDataTypeEnum getType() {
        return type;
    }

    public String getModelNum() {
        return modelNum;
    }

    public String getExtNum() {
        return extNum;
    }

    public List<VDataRowVo> getColumnVos() {
        return columnVos;
    }

    public List<String> getReturnFields() {
        return returnFields;
    }

    public List<String> getTxtFields() {
        return txtFields;
    }

    /**
     * Escapes the characters that separate parts of a condition.
     */
    static String escape(String text) {
        // Null becomes the empty string, so a missing number writes nothing.
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // Every separator and the backslash itself get a backslash in front; example: a.b{c}
            // becomes a\.b\{c\}.
            if (c == '.' || c == ',' || c == '{' || c == '}' || c == '[' || c == ']' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Wraps the text in double quotes and doubles any quote inside; example: say "hi" becomes "say
     * ""hi""", and null gives an empty quoted string.
     */
    private static String quote(String text) {
        return "\"" + (text == null ? "" : text.replace("\"", "\"\"")) + "\"";
    }

    private String modelParam() {
        // Example: model M with ext E gives M,E, and that comma stays inside one quoted parameter.
        return extNum == null || extNum.isEmpty() ? modelNum : modelNum + "," + extNum;
    }

    private String conditionParam(boolean forFetch) {
        List<String> chunks = new ArrayList<>(columnVos.size());
        for (VDataRowVo row : columnVos) {
            // forFetch is passed down so dimension rows can prefer their members over a plain
            // condition; the rows join with commas in list order, e.g. Account.{A},Entity.{E}.
            chunks.add(row.toChunk(forFetch));
        }
        return String.join(",", chunks);
    }

    /**
     * The formula text:
     * V_DATA("type","model[,ext]","default","condition","fields") or
     * VS_DATA("type","model[,ext]","condition","measures","texts",agg)
     */
    public String toExcelFormula() {
        StringBuilder sb = new StringBuilder();
        if (singleFormula) {
            // The single-value layout carries defaultCondition and has no text fields or agg flag.
            sb.append("V_DATA(").append(quote(type.getType())).append(',').append(quote(modelParam())).append(',')
                    .append(quote(defaultCondition)).append(',').append(quote(conditionParam(false))).append(',')
                    .append(quote(String.join(",", returnFields))).append(')');
        } else {
            // agg is appended without quotes, as the text true or false.
            sb.append("VS_DATA(").append(quote(type.getType())).append(',').append(quote(modelParam())).append(',')
                    .append(quote(conditionParam(false))).append(',').append(quote(String.join(",", returnFields)))
                    .append(',').append(quote(String.join(",", txtFields))).append(',').append(agg).append(')');
        }
        return sb.toString();
    }

    /**
     * The JSON object the formula service reads to fetch the data.
     */
    public String toFetchDataString() {
        Map<String, Object> map = new LinkedHashMap<>(16);
        // The linked map keeps the keys in insertion order in the JSON.
        map.put("formula", singleFormula ? "V_DATA" : "VS_DATA");
        map.put("type", type.getType());
        map.put("model", modelNum);
        map.put("ext", extNum);
        // fastjson leaves null map values out by default, so a null ext or defaultCondition key is
        // absent from the JSON.
        map.put("defaultCondition", defaultCondition);
        // This can differ from the text's condition, because dimension rows write their resolved
        // members when fetching.
        map.put("condition", conditionParam(true));
        List<Map<String, Object>> rows = new ArrayList<>(columnVos.size());
        // Each row's map repeats its fetch-side condition next to its own fields, so the service
        // gets both the joined condition and the detail of each row.
        columnVos.forEach(r -> rows.add(r.toMap()));
        map.put("rows", rows);
        map.put("returnFields", returnFields);
        map.put("txtFields", txtFields);
        map.put("agg", agg);
        return JSON.toJSONString(map);
    }
}
