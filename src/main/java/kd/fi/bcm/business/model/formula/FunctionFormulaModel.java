/*
 * Returns the absolute amount of an inner fetch formula. The constructor builds the inner model
 * from the first argument through the factory. Parameters, execution, account item loading and
 * parsing are passed on to that inner model, and its message is copied back onto this one. unParse
 * puts the inner text inside this formula's header.
 */
package kd.fi.bcm.business.model.formula;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.model.FormulaModel;

/**
 * ABS(formula): the absolute amount of the inner fetch formula.
 */
public class FunctionFormulaModel extends FormulaModel {

    /**
     * Built once in the constructor and used by every other method.
     */
    private final FormulaModel inner;

    public FunctionFormulaModel(String formulaStr) {
        super(formulaStr);
        // With no argument the factory gets an empty string.
        inner = CreateFormulaFactory.getFormula(args.isEmpty() ? "" : args.get(0));
    }

    @Override
    public void excute(Long modelId) {
        // The inner model only sees parameters that are given to it here, right before it runs.
        inner.setParams(getParams());
        inner.excute(modelId);
        setMsg(inner.getMsg());
        // A null inner result stays null instead of failing in Math.abs.
        setResult(inner.getResult() == null ? null : Math.abs(inner.getResult()));
    }

    @Override
    public void parseAssvalStr(String formulaStr, String subjectStr, boolean checkAccoutExists) {
        inner.parseAssvalStr(formulaStr, subjectStr, checkAccoutExists);
        setMsg(inner.getMsg());
    }

    @Override
    public List<Map<String, Object>> query() {
        return inner.query();
    }

    @Override
    public void getAccountItem(long accounttable, long orgid) {
        inner.getAccountItem(accounttable, orgid);
        setMsg(inner.getMsg());
    }

    @Override
    public String unParse() {
        String innerText = inner.unParse();
        // The inner text's own leading "=" is dropped, so an inner "=X(a)" becomes "=" + header +
        // "(X(a))".
        return "=" + header + "(" + (innerText.startsWith("=") ? innerText.substring(1) : innerText) + ")";
    }
}
