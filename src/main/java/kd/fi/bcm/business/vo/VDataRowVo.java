/*
 * Base of the formula condition rows. toChunk joins chunkPrefix and chunkSuffix with a dot, and
 * subclasses override those two hooks to change the column or condition text. toMap records the
 * row's fields and its fetch-side suffix for the JSON sent to the formula service.
 */
package kd.fi.bcm.business.vo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One condition row of a V_DATA formula: a column (dimension or field) and its condition. A
 * floating row takes its members from the mapped dimension of the cell instead.
 */
public abstract class VDataRowVo {

    /** number written in the formula (a short number for dimensions) */
    private String number;
    /** full dimension number */
    private String dimNum;
    private String condition;
    /**
     * When true, chunkSuffix writes the mapping instead, and the condition is not used.
     */
    private boolean isFloat;
    /**
     * Written after @ without escaping.
     */
    private String floatMapping;
    private boolean show;
    /**
     * Starts empty, and setFilters turns null into an empty list, so toMap iterates without a null
     * check.
     */
    private List<VDataFilterVo> filters = new ArrayList<>();

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDimNum() {
        return dimNum;
    }

    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public boolean isFloat() {
        return isFloat;
    }

    public void setFloat(boolean isFloat) {
        this.isFloat = isFloat;
    }

    public String getFloatMapping() {
        return floatMapping;
    }

    public void setFloatMapping(String floatMapping) {
        this.floatMapping = floatMapping;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public void setFilters(List<VDataFilterVo> filters) {
        this.filters = filters == null ? new ArrayList<>() : filters;
    }

    /**
     * The column part of the condition chunk, e.g. Account or [Account.name].
     */
    protected String chunkPrefix() {
        return VDataFormulaVo.escape(number);
    }

    /**
     * The condition part of the chunk: @mapping for a floating row, else the condition in braces.
     */
    protected String chunkSuffix(boolean forFetch) {
        if (isFloat) {
            return "@" + floatMapping;
        }
        return braced(condition);
    }

    static String braced(String text) {
        String s = text == null ? "" : text;
        // Text already wrapped in braces is kept as it is, so it is not wrapped twice; example: A
        // gives {A}, {A} stays {A}, and null gives {}.
        return s.startsWith("{") && s.endsWith("}") ? s : "{" + s + "}";
    }

    /**
     * The row as written in the condition parameter: prefix.suffix
     */
    String toChunk(boolean forFetch) {
        // Example: number Account with condition A gives Account.{A}; a floating row with mapping
        // M gives Account.@M.
        return chunkPrefix() + "." + chunkSuffix(forFetch);
    }

    Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>(16);
        // The simple class name tells the reader which kind of row this is, e.g. VDataDimNodeVo.
        map.put("kind", getClass().getSimpleName());
        map.put("number", number);
        map.put("dimNum", dimNum);
        // The fetch-side suffix, matching the chunk that toFetchDataString joins into its
        // condition.
        map.put("condition", chunkSuffix(true));
        map.put("isFloat", isFloat);
        map.put("floatMapping", floatMapping);
        map.put("show", show);
        List<Map<String, Object>> filterList = new ArrayList<>(filters.size());
        filters.forEach(f -> filterList.add(f.toMap()));
        map.put("filters", filterList);
        return map;
    }
}
