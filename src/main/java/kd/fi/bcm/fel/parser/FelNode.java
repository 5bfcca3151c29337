/*
 * Holds one node of an expression tree built by the parser's factory methods, and both evaluates
 * it and prints it back as text. eval walks the tree depth-first against a FelContext, reading
 * variables from it and returning a value (BigDecimal, String, Boolean or null) or a Throwable.
 * Every operator checks its operands for a Throwable and returns it unchanged, so the first error
 * reached becomes the result of the whole evaluation. toString rebuilds the text, adding brackets
 * by operator priority so the grouping of the tree is kept.
 */
package kd.fi.bcm.fel.parser;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kd.fi.bcm.fel.FelContext;
import kd.fi.bcm.fel.common.NumberUtil;
import kd.fi.bcm.fel.exception.EvalException;

/**
 * A node of a parsed expression: a literal, a variable, a function call or an operation. Numbers
 * are evaluated as BigDecimal; an operand that evaluates to a Throwable is handed on as the
 * result instead of being thrown.
 */
public class FelNode {

    public enum Kind {
        NUMBER, STRING, BOOLEAN, NULL, VARIABLE, FUNCTION, UNARY, BINARY, PERCENT
    }

    private final Kind kind;
    private final String text;
    private final Object value;
    private final List<FelNode> children;

    FelNode(Kind kind, String text, Object value, List<FelNode> children) {
        this.kind = kind;
        this.text = text;
        this.value = value;
        // A leaf gets the shared empty list, so code can walk children without a null check.
        this.children = children == null ? Collections.emptyList() : children;
    }

    public Kind getKind() {
        return kind;
    }

    /**
     * The operator, the variable or function name, or the literal text.
     */
    public String getText() {
        return text;
    }

    /**
     * The literal value of NUMBER, STRING and BOOLEAN nodes, else null.
     */
    public Object getValue() {
        return value;
    }

    public List<FelNode> getChildren() {
        return children;
    }

    /**
     * Names of all variables the expression reads, in order of appearance.
     */
    public List<String> getVariables() {
        List<String> names = new ArrayList<>();
        collectVariables(names);
        return names;
    }

    /**
     * Depth-first, each node before its children, left to right; a variable used twice is listed
     * twice, so "a+a*b" gives [a, a, b].
     */
    private void collectVariables(List<String> names) {
        if (kind == Kind.VARIABLE) {
            names.add(text);
        }
        children.forEach(c -> c.collectVariables(names));
    }

    public Object eval(FelContext ctx) {
        switch (kind) {
            case NUMBER:
            case STRING:
            case BOOLEAN:
            case NULL:
                return value;
            case VARIABLE:
                return ctx.get(text);
            case FUNCTION:
                return new EvalException(String.format("function %s is not supported.", text));
            case PERCENT: {
                Object v = children.get(0).eval(ctx);
                if (v instanceof Throwable) {
                    return v;
                }
                BigDecimal d = toNumber(v);
                // Dividing by 100 always has an exact decimal result, so no MathContext is needed;
                // 50 gives 0.5 and null gives 0.
                return d == null ? new EvalException("percent of a non-numeric value: " + v) : d.divide(BigDecimal.valueOf(100));
            }
            case UNARY:
                return evalUnary(ctx);
            default:
                return evalBinary(ctx);
        }
    }

    private Object evalUnary(FelContext ctx) {
        Object v = children.get(0).eval(ctx);
        if (v instanceof Throwable) {
            return v;
        }
        if ("!".equals(text)) {
            // Negation uses toBoolean, so !null, !"" and !"false" are true.
            return !toBoolean(v);
        }
        BigDecimal d = toNumber(v);
        if (d == null) {
            return new EvalException(String.format("operator %s needs a number: %s", text, v));
        }
        // A unary plus only checks that the operand is numeric and returns it as a BigDecimal.
        return "-".equals(text) ? d.negate() : d;
    }

    private Object evalBinary(FelContext ctx) {
        Object l = children.get(0).eval(ctx);
        if (l instanceof Throwable) {
            return l;
        }
        // && and || evaluate the right side only when needed.
        if ("&&".equals(text)) {
            if (!toBoolean(l)) {
                return false;
            }
            Object r = children.get(1).eval(ctx);
            return r instanceof Throwable ? r : toBoolean(r);
        }
        if ("||".equals(text)) {
            if (toBoolean(l)) {
                return true;
            }
            Object r = children.get(1).eval(ctx);
            return r instanceof Throwable ? r : toBoolean(r);
        }
        // Every other operator needs both sides, so the right side is evaluated here and an error
        // from it is returned before the operator is applied.
        Object r = children.get(1).eval(ctx);
        if (r instanceof Throwable) {
            return r;
        }
        switch (text) {
            case "&":
                return str(l) + str(r);
            case "=":
            case "==":
                return compare(l, r) == 0;
            case "<>":
            case "!=":
                return compare(l, r) != 0;
            case "<":
                return compare(l, r) < 0;
            case ">":
                return compare(l, r) > 0;
            case "<=":
                return compare(l, r) <= 0;
            case ">=":
                return compare(l, r) >= 0;
            default:
                return arithmetic(l, r);
        }
    }

    /**
     * Both sides go through toNumber, so null and blank text count as 0: null + 5 is 5.
     */
    private Object arithmetic(Object l, Object r) {
        BigDecimal a = toNumber(l);
        BigDecimal b = toNumber(r);
        if (a == null || b == null) {
            // Text that is not a number is joined by "+", as in the engine's string addition.
            if ("+".equals(text)) {
                return str(l) + str(r);
            }
            return new EvalException(String.format("operator %s needs numbers: %s, %s", text, l, r));
        }
        switch (text) {
            case "+":
                return a.add(b);
            case "-":
                return a.subtract(b);
            case "*":
                return a.multiply(b);
            case "/":
                if (b.signum() == 0) {
                    return new EvalException("division by zero.");
                }
                // DECIMAL128 keeps 34 significant digits, so 1/3 gives 0.3333... instead of
                // throwing for a non-terminating decimal.
                return a.divide(b, MathContext.DECIMAL128);
            case "%":
                if (b.signum() == 0) {
                    return new EvalException("division by zero.");
                }
                // The remainder keeps the sign of the left side: -7 % 3 is -1.
                return a.remainder(b);
            case "^": {
                // The power is computed in double, so results carry about 16 significant digits:
                // 2^0.5 gives 1.4142135623730951, and (-8)^0.5 is NaN and becomes an error.
                double p = Math.pow(a.doubleValue(), b.doubleValue());
                if (Double.isNaN(p) || Double.isInfinite(p)) {
                    return new EvalException(String.format("power %s ^ %s is not a finite number.", l, r));
                }
                return BigDecimal.valueOf(p);
            }
            default:
                return new EvalException("unknown operator " + text);
        }
    }

    /**
     * Null counts as 0 and booleans as 1 or 0; text that is not a number gives null.
     */
    static BigDecimal toNumber(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        // Blank text is turned into 0 here before NumberUtil is asked, so "" + 1 is 1 rather than
        // a join.
        if (v instanceof String && ((String) v).trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return NumberUtil.toBigDecimal(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v == null) {
            return false;
        }
        // Text reading "true" or "false" in any case, and blank text, are decided here; any other
        // value is true only when toNumber gives a non-zero number.
        if (v instanceof String) {
            String s = ((String) v).trim();
            if ("true".equalsIgnoreCase(s)) {
                return true;
            }
            if ("false".equalsIgnoreCase(s) || s.isEmpty()) {
                return false;
            }
        }
        BigDecimal d = toNumber(v);
        return d != null && d.signum() != 0;
    }

    /**
     * Numbers compare by value (null as 0); otherwise the texts compare, booleans by their text.
     */
    static int compare(Object l, Object r) {
        // Text comparison is chosen when either side is a boolean or non-empty, non-numeric text,
        // so true = "true" compares the texts and is true. Two numbers such as 1.0 = 1 go through
        // compareTo, which ignores scale, and are equal.
        boolean textual = (l instanceof String && !NumberUtil.isNumeric((String) l) && !((String) l).isEmpty())
                || (r instanceof String && !NumberUtil.isNumeric((String) r) && !((String) r).isEmpty())
                || l instanceof Boolean || r instanceof Boolean;
        if (!textual) {
            BigDecimal a = toNumber(l);
            BigDecimal b = toNumber(r);
            if (a != null && b != null) {
                return a.compareTo(b);
            }
        }
        // This is also the fallback when a side is not numeric: null becomes "" and numbers lose
        // trailing zeros, so 1.50 compares as "1.5".
        return str(l).compareTo(str(r));
    }

    private static String str(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof BigDecimal) {
            // toPlainString avoids the exponent form that stripTrailingZeros would otherwise lead
            // to, so 100 prints as "100" rather than "1E+2".
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return v.toString();
    }

    /**
     * Larger numbers bind tighter, in the order of the parser's levels; percent nodes and leaves
     * rank highest at 9, so they are never bracketed.
     */
    private static int priority(FelNode n) {
        if (n.kind == Kind.BINARY) {
            switch (n.text) {
                case "||":
                    return 1;
                case "&&":
                    return 2;
                case "=":
                case "==":
                case "<>":
                case "!=":
                case "<":
                case ">":
                case "<=":
                case ">=":
                    return 3;
                case "&":
                    return 4;
                case "+":
                case "-":
                    return 5;
                case "^":
                    return 7;
                default:
                    return 6;
            }
        }
        return n.kind == Kind.UNARY ? 8 : 9;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    /**
     * Nothing adds spaces, and numbers, names, booleans and null print their source text, so "1.50
     * + a" prints as "1.50+a".
     */
    private void write(StringBuilder sb) {
        switch (kind) {
            case STRING:
                sb.append('"').append(((String) value).replace("\"", "\"\"")).append('"');
                break;
            case FUNCTION:
                sb.append(text).append('(');
                for (int i = 0; i < children.size(); i++) {
                    if (i > 0) {
                        sb.append(',');
                    }
                    children.get(i).write(sb);
                }
                sb.append(')');
                break;
            case PERCENT:
                // A percent of an operation is bracketed, so (1+2)% keeps its brackets while 5%
                // needs none.
                writeChild(sb, children.get(0), priority(this) > priority(children.get(0)));
                sb.append('%');
                break;
            case UNARY:
                sb.append(text);
                writeChild(sb, children.get(0), priority(this) > priority(children.get(0)));
                break;
            case BINARY:
                writeChild(sb, children.get(0), priority(this) > priority(children.get(0)));
                sb.append(text);
                // The right child is bracketed even at equal priority because the parser builds
                // left-associative trees: a-(b-c) keeps its brackets while (a-b)-c prints as
                // a-b-c.
                writeChild(sb, children.get(1), priority(this) >= priority(children.get(1)));
                break;
            default:
                sb.append(text);
        }
    }

    private static void writeChild(StringBuilder sb, FelNode child, boolean bracket) {
        if (bracket) {
            sb.append('(');
        }
        child.write(sb);
        if (bracket) {
            sb.append(')');
        }
    }

    static FelNode literal(Kind kind, String text, Object value) {
        return new FelNode(kind, text, value, null);
    }

    static FelNode op(Kind kind, String op, FelNode... operands) {
        List<FelNode> list = new ArrayList<>(operands.length);
        Collections.addAll(list, operands);
        return new FelNode(kind, op, null, list);
    }

    static FelNode function(String name, List<FelNode> args) {
        return new FelNode(Kind.FUNCTION, name, null, args);
    }

    static FelNode bool(String text) {
        // Any spelling of "true" gives true and everything else gives false, while the text keeps
        // the original case.
        return literal(Kind.BOOLEAN, text, "true".equals(text.toLowerCase(Locale.ENGLISH)));
    }
}
