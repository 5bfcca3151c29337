/*
 * Turns a user-written difference-mode formula into one the FelEngine can evaluate, then picks a
 * mode from it for one group's amounts. resolveFormulaForCheckCtx has to run first, because
 * calculateDiffModeByFormal only knows the English variable names and splits only on ASCII ';' and
 * ':'.
 */
package kd.fi.bcm.business.check.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.fel.FelEngine;

/**
 * 差异处理方式公式（差异处理方式为 4 时按公式定方式）。
 * 公式由分号分隔的规则组成，规则写作“条件:处理方式”，按顺序取第一条成立的规则；不带条件的规则为默认方式。
 * 条件中可用的变量：差额、我方原币、对方原币、我方金额、对方金额。例如“差额<=100 && 差额>=-100:1;3”
 * 表示差额在正负100以内按方式1处理，否则按方式3。
 */
public class DiffModeFormulaHelper {

    /**
     * Insertion order fixes the replacement order; no name contains another, so that order does
     * not change the result.
     */
    private static final Map<String, String> VARIABLES = new LinkedHashMap<>(8);

    static {
        VARIABLES.put("差额", "diff");
        VARIABLES.put("我方原币", "myoc");
        VARIABLES.put("对方原币", "opoc");
        VARIABLES.put("我方金额", "ab");
        VARIABLES.put("对方金额", "ba");
    }

    /** 没有默认规则时差额保留 */
    private static final String DEFAULT_MODE = "3";

    private DiffModeFormulaHelper() {
    }

    /**
     * 把公式中的变量名换成计算用的变量，去掉空白换行
     */
    public static String resolveFormulaForCheckCtx(String formula) {
        if (formula == null) {
            return null;
        }
        // Full-width separators become ASCII, and each run of line breaks becomes one ';', so a
        // formula written one rule per line still splits into rules; only leading and trailing
        // whitespace is trimmed.
        String resolved = formula.replace('；', ';').replace('：', ':').replaceAll("[\\r\\n]+", ";");
        for (Map.Entry<String, String> e : VARIABLES.entrySet()) {
            resolved = resolved.replace(e.getKey(), e.getValue());
        }
        return resolved.trim();
    }

    /**
     * 以一个分组的差额与金额计算差异处理方式：结果含 diffmode（命中条件时）、default_diffmode 与各变量值。
     */
    public static Map<String, String> calculateDiffModeByFormal(BigDecimal diff, String resolvedFormula, BigDecimal myoc,
                                                                BigDecimal opoc, BigDecimal ab, BigDecimal ba) {
        Map<String, String> result = new HashMap<>(8);
        FelEngine engine = new FelEngine();
        put(engine, result, "diff", diff);
        put(engine, result, "myoc", myoc);
        put(engine, result, "opoc", opoc);
        put(engine, result, "ab", ab);
        put(engine, result, "ba", ba);
        result.put("default_diffmode", DEFAULT_MODE);
        // An empty or null formula still returns the five values and default_diffmode 3, with no
        // diffmode key.
        if (resolvedFormula == null || resolvedFormula.isEmpty()) {
            return result;
        }
        for (String rule : resolvedFormula.split(";")) {
            String r = rule.trim();
            if (r.isEmpty()) {
                continue;
            }
            // The last colon splits condition from mode, so "diff>0:1" has condition "diff>0" and
            // mode 1; a rule with no colon sets the default, and a later default rule replaces an
            // earlier one.
            int colon = r.lastIndexOf(':');
            if (colon < 0) {
                result.put("default_diffmode", mode(r));
                continue;
            }
            // After the first true condition, later conditions are not evaluated but later default
            // rules are still read; with diff 50, "diff>0:1;diff>10:2;3" gives diffmode 1 and
            // default_diffmode 3.
            if (result.containsKey("diffmode")) {
                continue;
            }
            Object hit = engine.eval(r.substring(0, colon));
            // A bad expression comes back from the engine as a Throwable and is turned into
            // KDBizException; any result other than Boolean TRUE counts as not met.
            if (hit instanceof Throwable) {
                throw new KDBizException("diff mode formula error: " + ((Throwable) hit).getMessage());
            }
            if (Boolean.TRUE.equals(hit)) {
                result.put("diffmode", mode(r.substring(colon + 1)));
            }
        }
        return result;
    }

    private static void put(FelEngine engine, Map<String, String> result, String name, BigDecimal value) {
        // Null amounts count as zero, both in the expression and in the returned strings.
        BigDecimal v = value == null ? BigDecimal.ZERO : value;
        engine.getContext().set(name, v);
        result.put(name, v.toPlainString());
    }

    private static String mode(String text) {
        // Parsing normalizes the text, so " 02" becomes "2"; text that is not an integer throws
        // NumberFormatException.
        return String.valueOf(Integer.parseInt(text.trim()));
    }
}
