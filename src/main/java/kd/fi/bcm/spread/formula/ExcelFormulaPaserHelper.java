/*
 * Recursive descent parser. parse trims the text, drops one leading '=', and starts at parseOr,
 * and each level calls the next tighter one for its operands, so precedence follows the call order
 * and every binary level groups left to right. One instance per parse holds the text and a cursor,
 * pos, that all readers move forward. Leftover text or an unreadable token raises
 * IllegalArgumentException giving the cursor position.
 */
package kd.fi.bcm.spread.formula;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.fi.bcm.spread.formula.expr.AreaExpr;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.IntExpr;
import kd.fi.bcm.spread.formula.expr.NameExpr;
import kd.fi.bcm.spread.formula.expr.NumberExpr;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;

/**
 * Parses spreadsheet formula text into an expression tree. Operators from loosest to tightest:
 * || , &&, comparisons (= == <> != < > <= >=), & (text join), + -, * /, ^, a sign, and a postfix %
 * (kept as a division by 100). Operands: "text" or 'text', numbers, function calls name(...), cell
 * references (B3, $B$3, Sheet1!B3), areas (A1:B3) and other names such as A.R3011. An empty
 * function argument is an empty text. A leading "=" is skipped.
 */
public class ExcelFormulaPaserHelper {

    /**
     * Groups: 1 the sheet before the last '!', 2 and 4 the '$' marks of column and row, 3 one to
     * three column letters, 5 the row digits.
     */
    private static final Pattern REF = Pattern.compile("^(?:(.+)!)?(\\$?)([A-Za-z]{1,3})(\\$?)([0-9]+)$");

    private final String src;
    private int pos;

    private ExcelFormulaPaserHelper(String src) {
        this.src = src;
    }

    /**
     * Throws IllegalArgumentException when the text is empty or not a formula.
     */
    public static Expression parse(String formula) {
        if (formula == null || formula.trim().isEmpty()) {
            throw new IllegalArgumentException("formula is empty.");
        }
        String text = formula.trim();
        // '==A1' keeps both signs and then fails, because an operator cannot start an expression.
        if (text.startsWith("=") && !text.startsWith("==")) {
            text = text.substring(1);
        }
        ExcelFormulaPaserHelper p = new ExcelFormulaPaserHelper(text);
        Expression e = p.parseOr();
        p.skipSpace();
        // Stops text such as 'A1 B1' from parsing as A1 alone.
        if (p.pos < p.src.length()) {
            throw p.error("unexpected '" + p.src.charAt(p.pos) + "'");
        }
        return e;
    }

    /**
     * Visits every node, parent before children, including function parameters.
     */
    public static void walk(Expression expr, IExpressionHandler handler) {
        if (expr == null) {
            return;
        }
        handler.handle(expr);
        // Only operation and function nodes have children here; an AreaExpr reaches the handler
        // whole, without its start and end references.
        if (expr instanceof BinaryOperationExpr) {
            walk(((BinaryOperationExpr) expr).getLeft(), handler);
            walk(((BinaryOperationExpr) expr).getRight(), handler);
        } else if (expr instanceof UnaryOperationExpr) {
            walk(((UnaryOperationExpr) expr).getOperand(), handler);
        } else if (expr instanceof FunctionExpr) {
            for (Object p : (List<?>) ((FunctionExpr) expr).getParameters()) {
                if (p instanceof Expression) {
                    walk((Expression) p, handler);
                }
            }
        }
    }

    private IllegalArgumentException error(String msg) {
        return new IllegalArgumentException(String.format("%s at %d in formula: %s", msg, pos, src));
    }

    private Expression parseOr() {
        Expression left = parseAnd();
        // Loops rather than recursing, so 'a||b||c' becomes (a||b)||c; every binary level below
        // has the same shape.
        while (accept("||")) {
            left = new BinaryOperationExpr("||", left, parseAnd());
        }
        return left;
    }

    private Expression parseAnd() {
        Expression left = parseCompare();
        while (accept("&&")) {
            left = new BinaryOperationExpr("&&", left, parseCompare());
        }
        return left;
    }

    private Expression parseCompare() {
        Expression left = parseConcat();
        while (true) {
            // Two-character operators are tried before their one-character prefixes, so '<=' is
            // never read as '<' followed by '='.
            String op = acceptAny("==", "!=", "<>", "<=", ">=", "=", "<", ">");
            if (op == null) {
                return left;
            }
            left = new BinaryOperationExpr(op, left, parseConcat());
        }
    }

    private Expression parseConcat() {
        Expression left = parseAdd();
        // A single & joins text; '&&' is left for parseAnd, one level up.
        while (peekIs("&") && !peekIs("&&")) {
            pos++;
            left = new BinaryOperationExpr("&", left, parseAdd());
        }
        return left;
    }

    private Expression parseAdd() {
        Expression left = parseMul();
        while (true) {
            String op = acceptAny("+", "-");
            if (op == null) {
                return left;
            }
            left = new BinaryOperationExpr(op, left, parseMul());
        }
    }

    private Expression parseMul() {
        Expression left = parsePow();
        while (true) {
            String op = acceptAny("*", "/");
            if (op == null) {
                return left;
            }
            left = new BinaryOperationExpr(op, left, parsePow());
        }
    }

    private Expression parsePow() {
        Expression left = parseUnary();
        // Also left to right: 2^3^2 is (2^3)^2, and since operands come from parseUnary, -2^2 is
        // (-2)^2.
        while (accept("^")) {
            left = new BinaryOperationExpr("^", left, parseUnary());
        }
        return left;
    }

    private Expression parseUnary() {
        skipSpace();
        if (peekIs("!") && !peekIs("!=")) {
            pos++;
            return new UnaryOperationExpr("!", parseUnary());
        }
        String op = acceptAny("-", "+");
        if (op != null) {
            // Signs nest by recursion, so '--1' is -(-1), and '1--1' parses as 1 minus -1.
            return new UnaryOperationExpr(op, parseUnary());
        }
        Expression e = parsePrimary();
        // Each % divides what came before by 100: '50%' becomes 50/100 and '50%%' (50/100)/100. It
        // applies inside any sign, so '-5%' is -(5/100).
        while (accept("%")) {
            e = new BinaryOperationExpr("/", e, new IntExpr(BigInteger.valueOf(100)));
        }
        return e;
    }

    private Expression parsePrimary() {
        skipSpace();
        if (pos >= src.length()) {
            throw error("unexpected end");
        }
        char c = src.charAt(pos);
        if (c == '(') {
            // Brackets leave no node of their own; the grouping lives in the tree's shape.
            pos++;
            Expression e = parseOr();
            expect(")");
            return e;
        }
        if (c == '"' || c == '\'') {
            String text = readString(c);
            // A quoted text straight before '!' is a sheet name, as in 'My Sheet'!A1; it is quoted
            // again, inner quotes doubled, to form the sheet part.
            if (c == '\'' && pos < src.length() && src.charAt(pos) == '!') {
                pos++;
                return referenceOrArea("'" + text.replace("'", "''") + "'", readName());
            }
            return new StringExpr(text);
        }
        // A digit, or a dot before a digit as in .5, starts a number; a lone dot matches no branch
        // and fails.
        if (Character.isDigit(c) || (c == '.' && pos + 1 < src.length() && Character.isDigit(src.charAt(pos + 1)))) {
            String num = readNumber();
            // No dot or exponent gives an IntExpr of any size, so 12 is an integer while 12.0 and
            // 1e3 become NumberExpr.
            if (num.indexOf('.') < 0 && num.indexOf('E') < 0 && num.indexOf('e') < 0) {
                return new IntExpr(new BigInteger(num));
            }
            return new NumberExpr(new BigDecimal(num));
        }
        if (isNamePart(c) && c != '.') {
            String name = readName();
            skipSpace();
            if (peekIs("(")) {
                pos++;
                FunctionExpr f = new FunctionExpr(name);
                readArguments(f);
                return f;
            }
            return referenceOrArea(null, name);
        }
        throw error("unexpected '" + c + "'");
    }

    @SuppressWarnings("unchecked")
    private void readArguments(FunctionExpr f) {
        skipSpace();
        // 'F()' has no parameters, while 'F(,)' has two empty texts and 'F(1,)' has 1 and an empty
        // text.
        if (accept(")")) {
            return;
        }
        while (true) {
            skipSpace();
            if (peekIs(",") || peekIs(")")) {
                f.getParameters().add(new StringExpr(""));
            } else {
                f.getParameters().add(parseOr());
            }
            if (accept(",")) {
                continue;
            }
            expect(")");
            return;
        }
    }

    private Expression referenceOrArea(String sheet, String name) {
        ReferenceExpr ref = toReference(sheet, name);
        // Not a cell: a bare name such as A.R3011 becomes a NameExpr, but after a quoted sheet it
        // is an error.
        if (ref == null) {
            if (sheet != null) {
                throw error("bad reference " + name);
            }
            return new NameExpr(name);
        }
        int save = pos;
        skipSpace();
        if (pos < src.length() && src.charAt(pos) == ':') {
            pos++;
            skipSpace();
            // The end cell takes the start cell's sheet, so in Sheet1!A1:B3 both corners name
            // Sheet1; an end that is not a cell fails.
            ReferenceExpr end = pos < src.length() && isNamePart(src.charAt(pos)) ? toReference(ref.getSheet(), readName()) : null;
            if (end == null) {
                throw error("bad area");
            }
            return new AreaExpr(ref, end);
        }
        pos = save;
        return ref;
    }

    private static ReferenceExpr toReference(String sheet, String name) {
        String text = sheet == null ? name : sheet + "!" + name;
        Matcher m = REF.matcher(text);
        if (!m.matches()) {
            return null;
        }
        // Rows count from 0: A0 gives -1, is no cell and stays a name.
        int row = Integer.parseInt(m.group(5)) - 1;
        if (row < 0) {
            return null;
        }
        String letters = m.group(3).toUpperCase();
        int col = 0;
        // Letters count as base 26 with A=1: B gives 2 and AA gives 27, stored as 1 and 26.
        for (int i = 0; i < letters.length(); i++) {
            col = col * 26 + (letters.charAt(i) - 'A' + 1);
        }
        // The fourth argument is true when the row has no '$', the fifth when the column has none;
        // $B$3 gives row 2, column 1 and both false.
        return new ReferenceExpr(m.group(1), row, col - 1, m.group(4).isEmpty(), m.group(2).isEmpty());
    }

    /**
     * '.', '$', '@' and '#' count as name characters, so A.R3011 and $B$3 read as one token.
     */
    private boolean isNamePart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$' || c == '@' || c == '#';
    }

    /**
     * Also takes "!" before a cell (Sheet1!A1) and a single "|" (X|@).
     */
    private String readName() {
        int start = pos;
        while (pos < src.length()) {
            char c = src.charAt(pos);
            char next = pos + 1 < src.length() ? src.charAt(pos + 1) : 0;
            // '|' is taken only inside a name and never as part of '||'; '!' only after some name
            // and before a letter or '$', so 'A1!=2' reads A1 and leaves '!=' as an operator.
            if (isNamePart(c) || (c == '|' && next != '|' && pos > start)
                    || (c == '!' && pos > start && (Character.isLetter(next) || next == '$'))) {
                pos++;
            } else {
                break;
            }
        }
        return src.substring(start, pos);
    }

    private String readNumber() {
        int start = pos;
        while (pos < src.length() && (Character.isDigit(src.charAt(pos)) || src.charAt(pos) == '.')) {
            pos++;
        }
        // An E counts as an exponent only when digits follow, with an optional sign: 1e+5 is one
        // number, while in '2E' the cursor goes back and E is read next.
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

    private String readString(char quote) {
        StringBuilder sb = new StringBuilder();
        pos++;
        while (pos < src.length()) {
            char c = src.charAt(pos++);
            if (c == quote) {
                // A doubled quote inside text stands for one, so 'it''s' gives it's.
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
        throw error("unclosed text");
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

    private boolean accept(String s) {
        if (peekIs(s)) {
            pos += s.length();
            return true;
        }
        return false;
    }

    private String acceptAny(String... ops) {
        skipSpace();
        // The first operator in the given order that matches wins, so callers list longer ones
        // first.
        for (String op : ops) {
            if (src.startsWith(op, pos)) {
                pos += op.length();
                return op;
            }
        }
        return null;
    }

    private void expect(String s) {
        if (!accept(s)) {
            throw error("'" + s + "' expected");
        }
    }
}
