/*
 * Holds one formula parameter, which starts as whatever the caller passes and is replaced in place
 * by fixParam, together with an optional error message. toFormulaString writes the parameter back
 * as formula text, and ParamList joins those texts.
 */
package kd.fi.bcm.business.formula.param;

import java.math.BigDecimal;

import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.IntExpr;
import kd.fi.bcm.spread.formula.expr.NumberExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * One parameter of a formula: the parsed expression, or plain text, until calculation fixes it to
 * a value. toString gives the text of the parameter without quotes, e.g. "A.R3011".
 */
public class ParamItem {

    /**
     * Not final, because fixParam overwrites it.
     */
    private Object param;

    /**
     * Kept apart from param, so fixParam leaves any message that was already set in place.
     */
    private CharSequence errorMsg;

    public ParamItem(Object param) {
        this.param = param;
    }

    public Object getParam() {
        return param;
    }

    /**
     * Replaces the parameter with its calculated value.
     */
    public void fixParam(Object value) {
        this.param = value;
    }

    public CharSequence getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(CharSequence errorMsg) {
        this.errorMsg = errorMsg;
    }

    /**
     * The parameter as formula text: text is quoted, numbers and expressions are written as they
     * are.
     */
    public String toFormulaString() {
        if (param instanceof Expression) {
            return param.toString();
        }
        // Null is written as an empty quoted text, two double quotes, so the argument's position
        // is kept.
        if (param == null) {
            return "\"\"";
        }
        if (param instanceof Number) {
            // Numbers stay unquoted: BigDecimal 1.500 is written as 1.5, and other Number types
            // use their own toString.
            return toPlain(param);
        }
        if (param instanceof Boolean) {
            return param.toString();
        }
        // Any other object is quoted and its inner quotes are doubled, so the text ab"c becomes
        // "ab""c".
        return '"' + param.toString().replace("\"", "\"\"") + '"';
    }

    private static String toPlain(Object v) {
        if (v instanceof BigDecimal) {
            // Strips trailing zeros and then uses toPlainString to avoid exponent notation, so
            // 100.00, which stripping turns into 1E+2, is written as 100.
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return v.toString();
    }

    @Override
    public String toString() {
        // Unlike toFormulaString, null gives empty text with no quotes.
        if (param == null) {
            return "";
        }
        if (param instanceof StringExpr) {
            return ((StringExpr) param).getValue();
        }
        if (param instanceof IntExpr) {
            return ((IntExpr) param).getValue().toString();
        }
        if (param instanceof NumberExpr) {
            // Uses the value's own toPlainString with no stripping, so here trailing zeros stay,
            // whereas a plain BigDecimal below loses them.
            return ((NumberExpr) param).getValue().toPlainString();
        }
        if (param instanceof BigDecimal) {
            return toPlain(param);
        }
        return param.toString();
    }
}
