/*
 * Carries the outcome of parsing one expression: either the encoded text or the exception met,
 * both fixed at construction. The original text and the list of child placeholders are mutable
 * extras, and hasException tells the two outcomes apart.
 */
package kd.fi.bcm.business.formula.express;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed expression: the text to evaluate, with each formula replaced by its placeholder, or the
 * exception that parsing met.
 */
public class ExpressStatus {

    private final String parseExpr;

    private final Exception exception;

    /**
     * The original expression, kept when tracing.
     */
    private String formula;

    /**
     * Placeholders of the formulas whose values are collected one by one.
     */
    private List<String> childParseExpr = new ArrayList<>();

    public ExpressStatus(String parseExpr) {
        this(parseExpr, null);
    }

    /**
     * Either argument may be null, and a null exception marks a successful parse.
     */
    public ExpressStatus(String parseExpr, Exception exception) {
        this.parseExpr = parseExpr;
        this.exception = exception;
    }

    public String getParseExpr() {
        return parseExpr;
    }

    public Exception getException() {
        return exception;
    }

    public boolean hasException() {
        return exception != null;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public List<String> getChildParseExpr() {
        return childParseExpr;
    }

    /**
     * The given list is stored as it is, replacing the default empty list.
     */
    public void setChildParseExpr(List<String> childParseExpr) {
        this.childParseExpr = childParseExpr;
    }

    @Override
    public String toString() {
        return parseExpr;
    }
}
