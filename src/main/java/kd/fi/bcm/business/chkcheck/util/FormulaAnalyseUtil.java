/*
 * Turns stored check results into display text for the left and right columns of a reconciliation
 * result list. Input is a JSON string whose "leftResultMap" and "rightResultMap" hold a formula
 * string plus a value for each factor token that ParamConstant.PATTERN_FORMULA finds in it.
 * packageFormulaResult builds a template with #{token} placeholders and appends one key/id/text
 * row per factor to the caller's data list. packFormulaResult instead substitutes formatted values
 * straight into each side's formula and returns them under "left" and "right". Both collect tokens
 * in descending case-insensitive order so longer tokens are replaced before shorter prefixes, and
 * both format numbers through NumberQuantileValueUtil.change2QuantileValueByCM068.
 */
package kd.fi.bcm.business.chkcheck.util;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.list.column.TemplateTextItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.util.NumberUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 勾稽检查结果界面公式模板
 */
public class FormulaAnalyseUtil {

    protected static Log log = LogFactory.getLog(FormulaAnalyseUtil.class);

    /**
     * fieldKey "leftresultcol" selects the left side and any other key the right side. JSON parse
     * errors are only logged, leaving templateTextItem and data untouched.
     */
    public static void packageFormulaResult(PackageDataEvent e, List<Map<String, Object>> data, String result,
            String resultMap, String fieldKey, TemplateTextItem templateTextItem, Set<String> noTempFormulas) {
        try {
            Map<String, Object> allFormulaMap = JSONUtils.cast(resultMap, HashMap.class);
            String formula = getFormula(fieldKey, allFormulaMap);
            // With no formula for this side, the template is simply the row's stored result text,
            // and no factor rows are added.
            if (StringUtils.isBlank(formula)) {
                templateTextItem.setTem(getResult(e, fieldKey));
                return;
            }
            if (CheckedFormulaUtil.isSpecialFormula(formula)) {
                //ROUND()\ABS()\LEN()三类特殊公式需要兼容小写形式
                formula = lowerLinkFormula(formula);
            }
            Matcher matcher = ParamConstant.PATTERN_FORMULA.matcher(formula);
            // 算法逆序，454虽包含45，但不应替换454，否则会导致替换多余 另，此处用tree没有直接选择list，是因为
            // 折算公式中会出现同一元素，两个Dac 45，选list会导致多次添加，多次替换
            Set<String> treeSet = new TreeSet<>((s1, s2) -> s2.compareToIgnoreCase(s1));
            Set<String> negativeNumber = new HashSet<>();
            Map<String, Object> formulaMap = new HashMap<>(16);
            while (matcher.find()) {
                String group = matcher.group();
                treeSet.add(group);
                // String values are kept wrapped in double quotes. Other values become BigDecimal
                // when NumberUtils accepts their text; anything else, including null, is kept as
                // is.
                Object value = getFormulaMap(fieldKey, allFormulaMap).get(group);
                if (value instanceof String) {
                    formulaMap.put(group, String.format("\"%s\"", value));
                } else {
                    String str = Objects.toString(value);
                    // A factor is marked negative only if its value parses as a number below zero.
                    // For example, a value of -5 marks it, while 0 or a string value does not.
                    if (NumberUtils.isNumber(str) && new BigDecimal(str).compareTo(BigDecimal.ZERO) < 0) {
                        negativeNumber.add(group);
                    }
                    formulaMap.put(group, NumberUtils.isNumber(str) ? new BigDecimal(str) : value);
                }
            }
            // 如果是只有单因子的情况下，不需要加（）优化展示结果
            boolean onlyOneFactor = "".equals(formula.replaceAll(ParamConstant.PATTERN_FORMULA.pattern(), "").trim());
            for (String s : treeSet) {
                // Tokens in noTempFormulas get their value inlined instead of a placeholder, or
                // "0" when the value is null.
                if (noTempFormulas.contains(s)) {
                    formula = formula.replace(s, formulaMap.get(s) == null ? "0" : Objects.toString(formulaMap.get(s)));
                } else if (negativeNumber.contains(s) && !onlyOneFactor) {
                    formula = formula.replace(s, String.format("(#{%s})", s));
                } else if (formulaMap.get(s) instanceof String && ((String) formulaMap.get(s)).contains("Exception: ")) {
                    formula = (String) formulaMap.get(s);
                } else {
                    formula = formula.replace(s, String.format("#{%s}", s));
                }
            }
            templateTextItem.setTem(formula);
            //先筛选出公式中是否有字符串元素，如果有，其余因子替换为空字符串，如果都是数字，替换为“0”
            AtomicBoolean hasText = new AtomicBoolean(false);
            // Detects whether any formula factor has a string value. This decides whether null
            // factors below display as an empty quoted string or as "0".
            formulaMap.forEach((k1, v1) -> {
                if (!hasText.get() && treeSet.contains(k1) && v1 instanceof String) {
                    hasText.set(true);
                }
            });
            for (Map.Entry<String, Object> entry : formulaMap.entrySet()) {
                String k = entry.getKey();
                Object v = entry.getValue();
                // Each entry is rewritten to its display string before the row is built. Non-null
                // values go through String.valueOf, so quoted strings keep their quotes.
                if (treeSet.contains(k) && v == null) {
                    if (hasText.get()) {
                        v = "\"\"";
                    } else {
                        v = "0";
                    }
                } else {
                    v = String.valueOf(v);
                }
                formulaMap.put(k, v);
                Map<String, Object> map = new HashMap<>(3);
                map.put("key", k);
                map.put("id", e.getRowData().getLong("id"));
                // A blank value falls back to the row's result text. Otherwise the text is the
                // value in thousands-grouped form, and non-numeric strings pass through the
                // formatter unchanged.
                if (StringUtils.isBlank(Objects.toString(v))) {
                    map.put("text", result);
                } else {
                    // 千分位
                    map.put("text", NumberQuantileValueUtil.change2QuantileValueByCM068(Objects.toString(v)));
                }
                data.add(map);
            }
        } catch (IOException ioException) {
            log.error("resultmap json2object error!", ioException);
        }
    }

    /**
     * Only uppercase ROUND(, ABS( and LEN( are rewritten. Other function names and mixed-case
     * forms are left as they are.
     */
    private static String lowerLinkFormula(String formula) {
        formula = formula.replace("ROUND(", "round(");
        formula = formula.replace("ABS(", "abs(");
        formula = formula.replace("LEN(", "len(");
        return formula;
    }

    /**
     * @param resultMap
     * @return 左右列公式结果集
     */
    @SDKMark
    public static Map<String, String> packFormulaResult(String resultMap) {
        // An unparsable JSON string yields an empty map. A side whose map or formula key is absent
        // is simply missing from the result.
        Map<String, Object> allFormulaMap = null;
        try {
            allFormulaMap = JSONUtils.cast(resultMap, HashMap.class);
        } catch (IOException e) {
            return new HashMap<String, String>();
        }
        Map<String, String> leftAndRightResultMap = new HashMap<String, String>();
        String key;
        if (allFormulaMap.containsKey("leftResultMap")) {
            Object lmap = allFormulaMap.get("leftResultMap");
            if (lmap instanceof Map) {
                Map<String, Object> lresultMap = (Map<String, Object>) lmap;
                if (lresultMap.containsKey("leftformula")) {
                    String leftFormula = Objects.toString(lresultMap.get("leftformula"));
                    Matcher matcher = ParamConstant.PATTERN_FORMULA.matcher(leftFormula);
                    // 逆序，保证 454在45前
                    Set<String> treeSet = new TreeSet<>((s1, s2) -> s2.compareToIgnoreCase(s1));
                    while (matcher.find()) {
                        treeSet.add(matcher.group());
                    }
                    // 如果是只有单因子的情况下，不需要加（）优化展示结果
                    boolean onlyOneFactor =
                            "".equals(leftFormula.replaceAll(ParamConstant.PATTERN_FORMULA.pattern(), "").trim());
                    String leftResult = lowerLinkFormula(leftFormula);
                    java.util.Iterator<String> it = treeSet.iterator();
                    while (it.hasNext()) {
                        key = it.next();
                        Object result = lresultMap.get(key);
                        // A factor with no value is shown as zero, formatted with the configured
                        // decimal places.
                        if (result == null) {
                            leftResult = leftResult.replace(key, NumberQuantileValueUtil
                                    .change2QuantileValueByCM068(BCMConstant.Zero.toString()));
                            continue;
                        }
                        // A negative value in a multi-factor formula is wrapped as "(value)" using
                        // its raw text, without thousands grouping.
                        if (!onlyOneFactor && NumberUtils.isNegativeNumber(Objects.toString(result))) {
                            leftResult = leftResult.replace(key, String.format("(%s)", result));
                            continue;
                        }
                        leftResult = leftResult.replace(key,
                                NumberQuantileValueUtil.change2QuantileValueByCM068(Objects.toString(result)));
                    }
                    // This final pass changes the string only when NumberUtils.isNumber accepts
                    // all of it, typically a single-factor formula. Otherwise it is returned as
                    // is.
                    leftAndRightResultMap.put("left",
                            NumberQuantileValueUtil.change2QuantileValueByCM068(leftResult));
                }
            }
        }
        // Mirrors the left-side processing, reading "rightformula" and token values from
        // rightResultMap.
        if (allFormulaMap.containsKey("rightResultMap")) {
            Object lmap = allFormulaMap.get("rightResultMap");
            if (lmap instanceof Map) {
                Map<String, Object> rresultMap = (Map<String, Object>) lmap;
                if (rresultMap.containsKey("rightformula")) {
                    String rightFormula = Objects.toString(rresultMap.get("rightformula"));
                    Matcher matcher = ParamConstant.PATTERN_FORMULA.matcher(rightFormula);
                    // 逆序，保证 454在45前
                    Set<String> treeSet = new TreeSet<>((s1, s2) -> s2.compareToIgnoreCase(s1));
                    while (matcher.find()) {
                        treeSet.add(matcher.group());
                    }
                    // 如果是只有单因子的情况下，不需要加（）优化展示结果
                    boolean onlyOneFactor =
                            "".equals(rightFormula.replaceAll(ParamConstant.PATTERN_FORMULA.pattern(), "").trim());
                    String rightResult = lowerLinkFormula(rightFormula);
                    java.util.Iterator<String> it = treeSet.iterator();
                    while (it.hasNext()) {
                        key = it.next();
                        Object result = rresultMap.get(key);
                        if (result == null) {
                            rightResult = rightResult.replace(key, NumberQuantileValueUtil
                                    .change2QuantileValueByCM068(BCMConstant.Zero.toString()));
                            continue;
                        }
                        if (!onlyOneFactor && NumberUtils.isNegativeNumber(Objects.toString(result))) {
                            rightResult = rightResult.replace(key, String.format("(%s)", result));
                            continue;
                        }
                        rightResult = rightResult.replace(key,
                                NumberQuantileValueUtil.change2QuantileValueByCM068(Objects.toString(result)));
                    }
                    leftAndRightResultMap.put("right",
                            NumberQuantileValueUtil.change2QuantileValueByCM068(rightResult));
                }
            }
        }


        return leftAndRightResultMap;
    }

    /**
     * Returns null when the side's map is absent or lacks its formula key. packageFormulaResult
     * treats that null as blank.
     */
    private static String getFormula(String fieldKey, Map<String, Object> allFormulaMap) {
        Map<String, Object> formulaMap = getFormulaMap(fieldKey, allFormulaMap);
        if (formulaMap == null) {
            return null;
        }
        if ("leftresultcol".equals(fieldKey)) {
            return formulaMap.containsKey("leftformula") ? Objects.toString(formulaMap.get("leftformula")) : null;
        }
        return formulaMap.containsKey("rightformula") ? Objects.toString(formulaMap.get("rightformula")) : null;
    }

    /**
     * Throws ClassCastException if the stored side entry is not a Map.
     */
    private static Map<String, Object> getFormulaMap(String fieldKey, Map<String, Object> allFormulaMap) {
        if ("leftresultcol".equals(fieldKey)) {
            return (Map<String, Object>) allFormulaMap.get("leftResultMap");
        }
        return (Map<String, Object>) allFormulaMap.get("rightResultMap");
    }


    /**
     * Reads the row's full formula column for the side, "fulllformula" for the left column and
     * "fullrformula" for any other key.
     */
    public static String getFullFormula(PackageDataEvent e, String fieldKey) {
        if (fieldKey.equals("leftresultcol")) {
            return e.getRowData().getString("fulllformula");
        }
        return e.getRowData().getString("fullrformula");
    }

    /**
     * Reads the row's stored result column for the side, "leftresult" for the left column and
     * "rightresult" otherwise.
     */
    public static String getResult(PackageDataEvent e, String fieldKey) {
        if (fieldKey.equals("leftresultcol")) {
            return e.getRowData().getString("leftresult");
        }
        return e.getRowData().getString("rightresult");
    }
}
