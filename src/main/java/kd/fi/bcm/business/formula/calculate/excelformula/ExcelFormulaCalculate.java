/*
 * Base of formulas computed one at a time: execCalculate calls each subclass's calculateFormula
 * inside its own try block and records any exception on that formula, so subclasses simply throw.
 * Subclasses read arguments through paramValue or flatValues, check counts with checkParamCount,
 * and convert values with toNumber, toBoolean, toText and numbers.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.fel.common.NumberUtil;
import kd.fi.bcm.fel.exception.EvalException;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.IntExpr;
import kd.fi.bcm.spread.formula.expr.NameExpr;
import kd.fi.bcm.spread.formula.expr.NumberExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * Base of formulas calculated one by one from their parameter values, such as the spreadsheet
 * functions. A failure of one formula becomes its exception.
 */
public abstract class ExcelFormulaCalculate extends AbstractCalculate<Formula> {

    /**
     * Spreadsheet functions need no preparation across formulas.
     */
    @Override
    protected void initFormula() {
        // nothing is shared between the formulas of one batch
    }

    @Override
    protected void execCalculate(List<Formula> formulas) {
        for (Formula f : formulas) {
            try {
                calculateFormula(f);
            } catch (Exception e) {
                f.setException(e);
            }
        }
    }

    protected abstract void calculateFormula(IFormula f);

    /**
     * The value of a parameter: literals give their value, other expressions are evaluated, a
     * parameter whose nested formula failed throws that failure.
     */
    protected Object paramValue(IFormula f, int index) {
        ParamItem item = f.getParamList().get(index);
        // A parameter that already carries an error message fails the formula before its
        // expression is looked at.
        if (item.getErrorMsg() != null) {
            throw new EvalException(item.getErrorMsg().toString());
        }
        Object p = item.getParam();
        Object v;
        if (p instanceof StringExpr) {
            v = ((StringExpr) p).getValue();
        } else if (p instanceof IntExpr) {
            v = new BigDecimal(((IntExpr) p).getValue());
        } else if (p instanceof NumberExpr) {
            v = ((NumberExpr) p).getValue();
        } else if (p instanceof NameExpr && isBooleanName(((NameExpr) p).getName())) {
            v = Boolean.valueOf(((NameExpr) p).getName().toLowerCase());
        } else if (p instanceof Expression) {
            // Any other expression is evaluated from its text, and the result may be an exception
            // object.
            v = getFelEngine().calculate(p.toString());
        } else {
            v = p;
        }
        // Returned failures are rethrown so that execCalculate records them: runtime exceptions as
        // they are, and other throwables wrapped into an EvalException that keeps the cause.
        if (v instanceof RuntimeException) {
            throw (RuntimeException) v;
        }
        if (v instanceof Throwable) {
            throw new EvalException(((Throwable) v).getMessage(), (Throwable) v);
        }
        return v;
    }

    private static boolean isBooleanName(String name) {
        return "true".equalsIgnoreCase(name) || "false".equalsIgnoreCase(name);
    }

    protected int paramCount(IFormula f) {
        return f.getParamList().size();
    }

    /**
     * Throws when the formula has fewer or more parameters than allowed.
     */
    protected void checkParamCount(IFormula f, int min, int max) {
        int n = paramCount(f);
        if (n < min || n > max) {
            // The count reads as a range unless both ends are equal; min 1 and max
            // Integer.MAX_VALUE print as "1-2147483647".
            throw new EvalException(String.format("%s needs %s parameters, but has %d.", f.getName(),
                    min == max ? String.valueOf(min) : min + "-" + max, n));
        }
    }

    /**
     * Null and blank text count as 0; text that is not a number throws.
     */
    protected static BigDecimal toNumber(Object v) {
        if (v == null || (v instanceof String && ((String) v).trim().isEmpty())) {
            return BigDecimal.ZERO;
        }
        try {
            return NumberUtil.toBigDecimal(v);
        } catch (NumberFormatException e) {
            throw new EvalException(String.format("\"%s\" is not a number.", v));
        }
    }

    protected static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v == null) {
            return false;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if ("true".equalsIgnoreCase(s)) {
                return true;
            }
            if ("false".equalsIgnoreCase(s) || s.isEmpty()) {
                return false;
            }
        }
        // Anything else is true when its number is not zero, so "0" is false and "-1" is true;
        // text that is not a number fails in toNumber.
        return toNumber(v).signum() != 0;
    }

    protected static String toText(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof BigDecimal) {
            // stripTrailingZeros together with toPlainString avoids both trailing zeros and
            // exponent form: 100.00 becomes "100", not "1E+2".
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return v.toString();
    }

    /**
     * The values of all parameters, with areas spread into their cells.
     */
    protected List<Object> flatValues(IFormula f) {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < paramCount(f); i++) {
            Object v = paramValue(f, i);
            // Only one level is spread, so an area of three cells and one literal give four
            // values. Parameters are taken left to right, and the first failing parameter stops
            // the formula.
            if (v instanceof Collection) {
                values.addAll((Collection<?>) v);
            } else {
                values.add(v);
            }
        }
        return values;
    }

    /**
     * The numbers among values; in areas text and empty cells are skipped, as in a spreadsheet.
     */
    protected static List<BigDecimal> numbers(List<Object> values) {
        List<BigDecimal> list = new ArrayList<>(values.size());
        for (Object v : values) {
            // Numbers and numeric text are kept, booleans count as 1 and 0, and everything else,
            // including null, is skipped; the values "3", true, null and "x" give 3 and 1.
            if (v instanceof Number) {
                list.add(NumberUtil.toBigDecimal(v));
            } else if (v instanceof String && NumberUtil.isNumeric((String) v)) {
                list.add(new BigDecimal(((String) v).trim()));
            } else if (v instanceof Boolean) {
                list.add((Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO);
            }
        }
        return list;
    }
}
