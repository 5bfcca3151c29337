/*
 * Turns expression text into a FelNode tree by recursive descent. parse sets the shared cursor
 * (src, pos) and calls parseOr, and each level calls the next tighter level for its operands, so
 * the call depth follows the precedence listed below. Binary operators loop to build
 * left-associative trees, so a-b-c becomes (a-b)-c. The helpers skip whitespace before looking,
 * move pos only when they consume text, and report syntax errors with EvalException.
 */
package kd.fi.bcm.fel.parser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.fi.bcm.fel.FelEngine;
import kd.fi.bcm.fel.exception.EvalException;

/**
 * Parses expression text into FelNode trees. Operators from loosest to tightest: ||, &&,
 * comparisons (= == <> != < > <= >=), & (text join), + -, * / % (remainder), ^, unary - + !, and
 * a postfix % that divides by 100. Literals are numbers, "text" or 'text', true, false and null;
 * any other name is a variable, or a function when "(" follows it.
 */
public class AntlrParser {

    private final FelEngine engine;

    /**
     * src and pos hold the text and cursor of the current parse; every helper shares this instance
     * state, which is why parse is synchronized.
     */
    private String src;
    private int pos;

    public AntlrParser(FelEngine engine) {
        this.engine = engine;
    }

    /**
     * Throws EvalException on a syntax error.
     */
    public synchronized FelNode parse(String expression) {
        if (expression == null || expression.trim().isEmpty()) {
            throw new EvalException("empty expression.");
        }
        src = expression;
        pos = 0;
        FelNode node = parseOr();
        skipSpace();
        // Anything left after the outermost expression, such as the ")" in "1)", is an error
        // rather than being ignored.
        if (pos < src.length()) {
            throw new EvalException(String.format("unexpected '%s' at %d in expression: %s", src.charAt(pos), pos, src));
        }
        return node;
    }

    private FelNode parseOr() {
        FelNode left = parseAnd();
        while (accept("||")) {
            left = FelNode.op(FelNode.Kind.BINARY, "||", left, parseAnd());
        }
        return left;
    }

    private FelNode parseAnd() {
        FelNode left = parseCompare();
        while (accept("&&")) {
            left = FelNode.op(FelNode.Kind.BINARY, "&&", left, parseCompare());
        }
        return left;
    }

    private FelNode parseCompare() {
        FelNode left = parseConcat();
        while (true) {
            // Two-character operators are listed before their one-character prefixes, so "<=" is
            // never read as "<" followed by "=".
            String op = acceptAny("==", "!=", "<>", "<=", ">=", "=", "<", ">");
            if (op == null) {
                return left;
            }
            left = FelNode.op(FelNode.Kind.BINARY, op, left, parseConcat());
        }
    }

    private FelNode parseConcat() {
        FelNode left = parseAdd();
        // A single "&" joins text; "&&" is left for parseAnd, so "a&&b" does not become a join.
        while (peekIs("&") && !peekIs("&&")) {
            pos++;
            left = FelNode.op(FelNode.Kind.BINARY, "&", left, parseAdd());
        }
        return left;
    }

    private FelNode parseAdd() {
        FelNode left = parseMul();
        while (true) {
            String op = acceptAny("+", "-");
            if (op == null) {
                return left;
            }
            left = FelNode.op(FelNode.Kind.BINARY, op, left, parseMul());
        }
    }

    private FelNode parseMul() {
        FelNode left = parsePow();
        while (true) {
            String op = acceptAny("*", "/", "%");
            if (op == null) {
                return left;
            }
            left = FelNode.op(FelNode.Kind.BINARY, op, left, parsePow());
        }
    }

    /**
     * Operands of "^" come from parseUnary, so a sign binds tighter than the power: -2^2 is (-2)^2
     * = 4, and 2^3^2 is (2^3)^2 = 64.
     */
    private FelNode parsePow() {
        FelNode left = parseUnary();
        while (accept("^")) {
            left = FelNode.op(FelNode.Kind.BINARY, "^", left, parseUnary());
        }
        return left;
    }

    private FelNode parseUnary() {
        skipSpace();
        // "!=" is a comparison, not a negation, so it is left for parseCompare.
        if (peekIs("!") && !peekIs("!=")) {
            pos++;
            return FelNode.op(FelNode.Kind.UNARY, "!", parseUnary());
        }
        String op = acceptAny("-", "+");
        if (op != null) {
            return FelNode.op(FelNode.Kind.UNARY, op, parseUnary());
        }
        return parsePostfix();
    }

    private FelNode parsePostfix() {
        FelNode node = parsePrimary();
        // A "%" that no operand follows is a percent sign (a sign after it is the next operator);
        // otherwise it is the remainder operator.
        while (peekIs("%") && !operandFollows(pos + 1)) {
            pos++;
            node = FelNode.op(FelNode.Kind.PERCENT, "%", node);
        }
        return node;
    }

    /**
     * Looks past whitespace from the given index without moving pos; the first character of a
     * number, name, string, bracket or negation counts as an operand. In "50% + 1" a "+" follows,
     * so the "%" is a percent and the value is 0.5 + 1; in "10 % 3" the "3" makes it a remainder.
     */
    private boolean operandFollows(int from) {
        int i = from;
        while (i < src.length() && Character.isWhitespace(src.charAt(i))) {
            i++;
        }
        if (i >= src.length()) {
            return false;
        }
        char c = src.charAt(i);
        return Character.isLetterOrDigit(c) || c == '(' || c == '"' || c == '\'' || c == '_' || c == '$'
                || c == '.' || (c == '!' && !src.startsWith("!=", i));
    }

    private FelNode parsePrimary() {
        skipSpace();
        if (pos >= src.length()) {
            throw new EvalException("unexpected end of expression: " + src);
        }
        char c = src.charAt(pos);
        if (c == '(') {
            pos++;
            FelNode inner = parseOr();
            expect(")");
            return inner;
        }
        if (c == '"' || c == '\'') {
            return FelNode.literal(FelNode.Kind.STRING, null, readString(c));
        }
        // A number may start with a dot, as in ".5", but a lone dot is not a number.
        if (Character.isDigit(c) || (c == '.' && pos + 1 < src.length() && Character.isDigit(src.charAt(pos + 1)))) {
            String num = readNumber();
            return FelNode.literal(FelNode.Kind.NUMBER, num, new BigDecimal(num));
        }
        if (isNameStart(c)) {
            String name = readName();
            // Only the keyword checks ignore case; the node keeps the name as written, so "TRUE"
            // is a boolean and "Abc" stays a variable named "Abc".
            String lower = name.toLowerCase(Locale.ENGLISH);
            skipSpace();
            // A name followed by "(" is a function call; its arguments are full expressions
            // separated by commas, and "f()" gives an empty list.
            if (peekIs("(")) {
                pos++;
                List<FelNode> args = new ArrayList<>();
                skipSpace();
                if (!peekIs(")")) {
                    do {
                        args.add(parseOr());
                    } while (accept(","));
                }
                expect(")");
                return FelNode.function(name, args);
            }
            if ("true".equals(lower) || "false".equals(lower)) {
                return FelNode.bool(name);
            }
            if ("null".equals(lower)) {
                return FelNode.literal(FelNode.Kind.NULL, name, null);
            }
            return FelNode.literal(FelNode.Kind.VARIABLE, name, null);
        }
        throw new EvalException(String.format("unexpected '%s' at %d in expression: %s", c, pos, src));
    }

    private static boolean isNameStart(char c) {
        return Character.isLetter(c) || c == '_' || c == '$' || c == '#' || c == '@';
    }

    private static boolean isNamePart(char c) {
        // A dot is allowed after the first character, so "a.b" reads as one variable name.
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#' || c == '@' || c == '.';
    }

    private String readName() {
        int start = pos;
        while (pos < src.length() && isNamePart(src.charAt(pos))) {
            pos++;
        }
        return src.substring(start, pos);
    }

    private String readNumber() {
        int start = pos;
        while (pos < src.length() && (Character.isDigit(src.charAt(pos)) || src.charAt(pos) == '.')) {
            pos++;
        }
        // An exponent is taken only when digits follow the E, after an optional sign; otherwise
        // pos returns to the E, so "2e" reads the number "2" and leaves the "e".
        if (pos < src.length() && (src.charAt(pos) == 'E' || src.charAt(pos) == 'e')) {
            int save = pos;
            pos++;
            if (pos < src.length() && (src.charAt(pos) == '+' || src.charAt(pos) == '-')) {
                pos++;
            }
            if (pos < src.length() && Character.isDigit(src.charAt(pos))) {
                while (pos < src.length() && Character.isDigit(src.charAt(pos))) {
                    pos++;
                }
            } else {
                pos = save;
            }
        }
        return src.substring(start, pos);
    }

    /**
     * A doubled quote inside the text stands for one quote.
     */
    private String readString(char quote) {
        StringBuilder sb = new StringBuilder();
        pos++;
        while (pos < src.length()) {
            char c = src.charAt(pos++);
            // For 'it''s' the result is it's; reaching the end of the text without a closing quote
            // throws.
            if (c == quote) {
                if (pos < src.length() && src.charAt(pos) == quote) {
                    sb.append(quote);
                    pos++;
                } else {
                    return sb.toString();
                }
            } else {
                sb.append(c);
            }
        }
        throw new EvalException("unclosed text in expression: " + src);
    }

    private void skipSpace() {
        while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
            pos++;
        }
    }

    private boolean peekIs(String s) {
        skipSpace();
        return src.startsWith(s, pos);
    }

    /**
     * Consumes s only when it comes next after whitespace; when it does not match, pos stays at
     * the first non-space character.
     */
    private boolean accept(String s) {
        if (peekIs(s)) {
            pos += s.length();
            return true;
        }
        return false;
    }

    private String acceptAny(String... ops) {
        skipSpace();
        for (String op : ops) {
            if (src.startsWith(op, pos)) {
                // "&&" and "||" are not a "&" or "|" operator.
                pos += op.length();
                return op;
            }
        }
        return null;
    }

    private void expect(String s) {
        if (!accept(s)) {
            throw new EvalException(String.format("'%s' expected at %d in expression: %s", s, pos, src));
        }
    }
}
