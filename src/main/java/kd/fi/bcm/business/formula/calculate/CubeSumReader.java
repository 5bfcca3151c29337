/*
 * Expands each formula's area into single-cell formulas, reads all cells of all formulas in one
 * VFormulaReaders.read call, then adds each cell's value into the formula it belongs to. Sums
 * start at zero, so a formula with no cells gives 0. Cell members come keyed by dimension number
 * and are turned into short numbers first, so that parameters written with a short number can
 * override them.
 */
package kd.fi.bcm.business.formula.calculate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.fel.common.NumberUtil;

/**
 * Sums cube values over an area: each parameter is "short.member" or "short.m1,m2,..."; every
 * combination of the given members is read (other dimensions from the cell, then the context) and
 * the values are added. A failed cell fails the sum.
 */
final class CubeSumReader {

    private CubeSumReader() {
    }

    static void sum(ICalContext ctx, List<? extends Formula> formulas, Map<Formula, Map<String, String>> cellMembers) {
        Map<String, String> number2Short = new LinkedHashMap<>(16);
        MemberReader.getDimensionShortNumber2NumberMap(ctx.getCubeNumber())
                .forEach((shortNum, number) -> number2Short.put(number.toLowerCase(Locale.ENGLISH), shortNum));
        Map<IFormula, List<String>> cells = new LinkedHashMap<>();
        Map<IFormula, Formula> owner = new LinkedHashMap<>();
        for (Formula f : formulas) {
            Map<String, List<String>> area = new LinkedHashMap<>(16);
            Map<String, String> cell = cellMembers.get(f);
            if (cell != null) {
                cell.forEach((dim, mem) -> {
                    String shortNum = number2Short.get(dim.toLowerCase(Locale.ENGLISH));
                    // Cell dimensions that are not in the cube, and null members, are left out of
                    // the area.
                    if (shortNum != null && mem != null) {
                        area.put(shortNum, listOf(mem));
                    }
                });
            }
            for (ParamItem p : f.getParamList()) {
                String text = p.toString().trim();
                int dot = text.indexOf('.');
                // dot > 0 needs a short number before the dot, so text with no dot, or starting
                // with one, adds nothing. For example, "A.1001,1002" sets A to two members.
                if (dot > 0) {
                    List<String> members = new ArrayList<>();
                    for (String m : text.substring(dot + 1).split(",")) {
                        if (!m.trim().isEmpty()) {
                            members.add(m.trim());
                        }
                    }
                    // Written after the cell members, so a parameter on the same short number
                    // replaces the cell's member. A parameter such as "A." gives an empty list,
                    // which yields no combinations and leaves the sum at 0.
                    area.put(text.substring(0, dot), members);
                }
            }
            for (List<String> combination : combinations(area)) {
                Formula cellFormula = new Formula();
                cells.put(cellFormula, combination);
                owner.put(cellFormula, f);
            }
            // Set before reading, so the addition below always starts from a BigDecimal.
            f.setValue(BigDecimal.ZERO);
        }
        VFormulaReaders.read(ctx, cells);
        owner.forEach((cellFormula, f) -> {
            // Once one cell of a formula has failed, its later cells are ignored, so the first
            // failure is the one kept.
            if (f.hasException()) {
                return;
            }
            if (cellFormula.hasException()) {
                f.setException(cellFormula.getException());
            } else if (cellFormula.getValue() != null) {
                // Cells with a null value add nothing.
                f.setValue(((BigDecimal) f.getValue()).add(NumberUtil.toBigDecimal(cellFormula.getValue())));
            }
        });
    }

    private static List<String> listOf(String m) {
        List<String> list = new ArrayList<>(1);
        list.add(m);
        return list;
    }

    /**
     * Cartesian product in area order. For example, {A:[a1,a2], P:[p]} gives [A.a1, P.p] and
     * [A.a2, P.p]. An empty area gives one empty combination, and any empty member list gives
     * none.
     */
    private static List<List<String>> combinations(Map<String, List<String>> area) {
        List<List<String>> result = new ArrayList<>();
        result.add(new ArrayList<>());
        for (Map.Entry<String, List<String>> e : area.entrySet()) {
            List<List<String>> next = new ArrayList<>();
            for (List<String> prefix : result) {
                for (String m : e.getValue()) {
                    List<String> c = new ArrayList<>(prefix);
                    c.add(e.getKey() + "." + m);
                    next.add(c);
                }
            }
            result = next;
        }
        return result;
    }
}
