/*
 * Groups the merged formula columns for calculation in ascending order.
 */
package kd.fi.bcm.business.innertrade.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeContext;

/** Orders the formulas of an intercompany sheet's merged columns for calculation. */
public class IntrCalculateFormulaHelper {

    private IntrCalculateFormulaHelper() {
    }

    /** The merged columns with a formula, by calculation order (ascending); one order is calculated together. */
    public static Map<Integer, List<IntrField>> handleFormula(IntrMergeContext ctx) {
        Map<Integer, List<IntrField>> seqFormulas = new TreeMap<>();
        for (IntrField field : ctx.getMergeFieldList()) {
            // Blank formulas, including whitespace only, are skipped; within one order, columns
            // keep the merged list's order: columns a, b, c with orders 2, 1, 2 give 1 -> [b], 2
            // -> [a, c].
            if (field.getFormula() != null && !field.getFormula().trim().isEmpty()) {
                seqFormulas.computeIfAbsent(field.getCalcSeq(), k -> new ArrayList<>(4)).add(field);
            }
        }
        return seqFormulas;
    }
}
