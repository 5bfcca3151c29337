/*
 * Turns formula text into formula models. parse wraps a whole cell formula in an AcctJudgeFormula.
 * analyFunctionType builds the model of one fetch function. It first asks the factory, and account
 * names the factory rejects fall back to a prefix match. A single-account model whose account
 * argument is an array is replaced by a FormulaModelArray over the same text.
 */
package kd.fi.bcm.business.model.formula;

import java.util.Locale;
import java.util.Map;

import kd.bos.exception.KDBizException;

import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.model.FormulaModel;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;

/**
 * Turns formula text into formula models.
 */
public class ParseFormula {

    private ParseFormula() {
    }

    /**
     * A cell formula with the fetch functions it holds. Text that does not parse gives a formula
     * carrying the error message.
     */
    public static AbstractFormula parse(String formulaStr, Map<String, Object> params, AccountCheckParser checkParser) {
        Expression expression;
        try {
            expression = ExcelFormulaPaserHelper.parse(formulaStr);
        } catch (Exception e) {
            // Any parse failure is swallowed here, and the formula is still built, with a null
            // expression.
            expression = null;
        }
        return new AcctJudgeFormula(formulaStr, expression, params, checkParser);
    }

    /**
     * The model of one fetch function: a formula over several accounts becomes a formula array for
     * the account check parser, the others the model of their function.
     */
    public static AbstractFormula analyFunctionType(String formulaStr, Map<String, Object> params) {
        FormulaModel model = modelOf(formulaStr);
        // Parameters are set before the array check because the account model may be the one
        // returned.
        model.setParams(params);
        if (model instanceof AcctFormulaModel && FormulaModelArray.isArray(((AcctFormulaModel) model).accountArg())) {
            // The array is a new object built from the raw text, so it needs the same parameters
            // set again.
            FormulaModelArray array = new FormulaModelArray(formulaStr);
            array.setParams(params);
            return array;
        }
        return model;
    }

    /**
     * The factory's model; other function names of the account family (such as the configured
     * new account function) take the account or cash flow model by their prefix.
     */
    private static FormulaModel modelOf(String formulaStr) {
        try {
            return CreateFormulaFactory.getFormula(formulaStr);
        } catch (KDBizException e) {
            // Spaces and one leading "=" are removed and the text is lowercased with a fixed
            // locale, so "=AcctCF(...)" gives "acctcf(...)".
            String name = formulaStr.trim().replaceFirst("^=", "").toLowerCase(Locale.ENGLISH);
            // "acctcf" must be tested before "acct", because every "acctcf" name also starts with
            // "acct".
            if (name.startsWith("acctcf")) {
                return new AcctCFFormulaModel(formulaStr);
            }
            if (name.startsWith("acct")) {
                return new AcctFormulaModel(formulaStr);
            }
            // Names outside both prefixes keep the factory's original error.
            throw e;
        }
    }
}
