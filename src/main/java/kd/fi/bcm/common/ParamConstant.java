/*
 * Holds the process lists that decide which report processes apply to an org's currency view, the
 * patterns that find formula factors and numbers, the dimensions fixed by the computing context
 * and the filter method codes. All lists are unmodifiable. The factor pattern matches only
 * innermost calls with no parentheses inside, e.g. V(a) in abs(V(a)), where the lower-case abs
 * stays out. The number pattern takes an optional minus and decimals, so -12.5 matches whole while
 * 1. matches only as 1.
 */
package kd.fi.bcm.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * Process lists, patterns and codes of checks, formulas and rule scripts.
 */
public class ParamConstant {

    /** The report processes of an org (local currency view). */
    public static final List<String> RptProcess = Collections.unmodifiableList(Arrays.asList("IRpt", "RAdj", "Rpt"));
    /** The report processes of an org in the elimination currency view. */
    public static final List<String> ERptProcess = Collections.unmodifiableList(Arrays.asList("EIRpt", "ERAdj", "ERpt"));
    /** Elimination currency view of a merge org with a parent currency: its own and the base report processes. */
    public static final List<String> MergeEcProcess;
    /** Parent currency view of a merge org, the same as a base org. */
    public static final List<String> MergePcProcess = RptProcess;
    /** The processes whose data takes the parent's currency for DC. */
    public static final List<String> pcProList = Collections.unmodifiableList(Arrays.asList("CCTotal", "CCADJ", "CC", "EJE",
            "PRPT", "CADJ", "ARPT", "ADJ", "Rpt", "IRpt", "RAdj", "TARPT", "TADJ", "TRpt", "EIT", "ECF", "EICA", "EOE", "EOther"));

    static {
        // Must follow the declarations of RptProcess and ERptProcess, which it reads; the combined
        // list keeps order, elimination processes first, giving EIRpt, ERAdj, ERpt, IRpt, RAdj,
        // Rpt.
        List<String> mergeEc = new ArrayList<>(ERptProcess);
        mergeEc.addAll(RptProcess);
        MergeEcProcess = Collections.unmodifiableList(mergeEc);
    }

    /**
     * A factor of a check formula: a function call whose name starts with a capital letter, such
     * as V(...); round(, abs( and len( are written in lower case so that they are not factors.
     */
    public static final Pattern PATTERN_FORMULA = Pattern.compile("[A-Z][A-Za-z0-9_]*\\([^()]*\\)");
    /** A number in a result text. */
    public static final Pattern PATTERN_NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    /** The dimensions that the computing context fixes, not fields of an extended model. */
    public static final DimTypesEnum[] CONTEXT_DIMENSIONS_ENUM = {DimTypesEnum.ENTITY, DimTypesEnum.SCENARIO,
            DimTypesEnum.YEAR, DimTypesEnum.PERIOD, DimTypesEnum.CURRENCY, DimTypesEnum.PROCESS};

    /** Conditions of filter items, by the codes of an extended-data scope ("field@@code@@value"). */
    public enum MethodEnum {
        LIKE("3"),
        NOT_LIKE("4");

        private final String code;

        MethodEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    private ParamConstant() {
    }
}
