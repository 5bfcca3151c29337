/*
 * Classifies formula text three ways: a fetch formula, a plain Excel formula, or text that does
 * not parse. It does this by parsing the text and walking its function calls. Both public tests
 * read the same cached answer, so each distinct text that parses is examined once per checker.
 */
package kd.fi.bcm.spread.datacollect;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.fi.bcm.business.formula.register.FormulaRegister;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.util.CollectCalculateHelp;

/**
 * Tells the fetch formulas of a sheet from plain Excel formulas. A fetch formula calls at least one
 * registered function that Excel does not know (such as V_DATA). Results are kept per formula
 * text, so one checker serves a whole sheet.
 */
public class FormulaChecker {

    private final Map<String, Boolean> fetchFormulas = new HashMap<>(64);

    /**
     * Whether the formula calls a registered fetch function; text that does not parse is no fetch
     * formula.
     */
    public boolean checkFormulaExits(String formula) {
        return Boolean.TRUE.equals(check(formula));
    }

    /**
     * Whether the formula parses and calls no registered fetch function.
     */
    public boolean checkIsOnlyExcel(String formula) {
        return Boolean.FALSE.equals(check(formula));
    }

    /** True for a fetch formula, false for a plain Excel one, null when the text does not parse. */
    private Boolean check(String formula) {
        if (formula == null || formula.trim().isEmpty()) {
            return null;
        }
        // HashMap.computeIfAbsent stores nothing when the function returns null, so text that
        // fails to parse is parsed again on every call.
        return fetchFormulas.computeIfAbsent(formula, f -> {
            // A leading "=" is dropped, so "=V_DATA(...)" and "V_DATA(...)" give the same answer,
            // though they are cached under separate keys.
            String text = f.trim().startsWith("=") ? f.trim().substring(1) : f.trim();
            Expression exp;
            try {
                exp = ExcelFormulaPaserHelper.parse(text);
            } catch (Exception e) {
                exp = null;
            }
            if (exp == null) {
                return null;
            }
            // AtomicBoolean only serves as a flag the lambda can set; one matching call anywhere
            // in the tree makes the whole formula a fetch formula.
            AtomicBoolean fetch = new AtomicBoolean(false);
            CollectCalculateHelp.walkFormula(exp, e -> {
                // Function names are lowered with a fixed English locale, so the match does not
                // depend on the server's locale; the registered set must hold lower-case names for
                // a match.
                if (FormulaRegister.getExcelNotSupportFormulas().contains(e.getFuncionName().toLowerCase(Locale.ENGLISH))) {
                    fetch.set(true);
                }
            });
            return fetch.get();
        });
    }
}
