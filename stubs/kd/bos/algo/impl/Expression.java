// Stand-in for the platform's data set expressions: numbers, 'texts', null, field names and
// parentheses joined by + - * / %. Arithmetic is decimal; a null operand gives null, and + with a
// text operand joins texts.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.function.Function;

final class Expression {

    private interface Node {
        Object eval(Function<String, Object> fields);
    }

    private final String text;
    private int pos;
    private final Node root;

    private Expression(String text) {
        this.text = text;
        this.root = parseSum();
        skipSpaces();
        if (pos < text.length()) {
            throw error();
        }
    }

    static Expression parse(String text) {
        return new Expression(text);
    }

    Object eval(Function<String, Object> fields) {
        return root.eval(fields);
    }

    private Node parseSum() {
        Node left = parseProduct();
        while (true) {
            char op = peek();
            if (op != '+' && op != '-') {
                return left;
            }
            pos++;
            Node l = left;
            Node r = parseProduct();
            left = f -> arithmetic(op, l.eval(f), r.eval(f));
        }
    }

    private Node parseProduct() {
        Node left = parseUnary();
        while (true) {
            char op = peek();
            if (op != '*' && op != '/' && op != '%') {
                return left;
            }
            pos++;
            Node l = left;
            Node r = parseUnary();
            left = f -> arithmetic(op, l.eval(f), r.eval(f));
        }
    }

    private Node parseUnary() {
        char c = peek();
        if (c == '-' || c == '+') {
            pos++;
            Node operand = parseUnary();
            return c == '+' ? operand : f -> {
                BigDecimal v = Values.toBigDecimal(operand.eval(f));
                return v == null ? null : v.negate();
            };
        }
        return parsePrimary();
    }

    private Node parsePrimary() {
        char c = peek();
        if (c == '(') {
            pos++;
            Node inner = parseSum();
            if (peek() != ')') {
                throw error();
            }
            pos++;
            return inner;
        }
        if (c == '\'') {
            StringBuilder sb = new StringBuilder();
            pos++;
            while (true) {
                if (pos >= text.length()) {
                    throw error();
                }
                char ch = text.charAt(pos++);
                if (ch == '\'') {
                    if (pos < text.length() && text.charAt(pos) == '\'') {
                        sb.append('\'');
                        pos++;
                        continue;
                    }
                    break;
                }
                sb.append(ch);
            }
            String s = sb.toString();
            return f -> s;
        }
        int start = pos;
        if (Character.isDigit(c) || c == '.') {
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            BigDecimal number = new BigDecimal(text.substring(start, pos));
            return f -> number;
        }
        if (Character.isLetter(c) || c == '_') {
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'
                    || text.charAt(pos) == '.')) {
                pos++;
            }
            String name = text.substring(start, pos);
            if ("null".equalsIgnoreCase(name)) {
                return f -> null;
            }
            return f -> f.apply(name);
        }
        throw error();
    }

    private static Object arithmetic(char op, Object a, Object b) {
        if (op == '+' && (a instanceof String || b instanceof String)) {
            return a == null || b == null ? null : a.toString() + b;
        }
        BigDecimal x = Values.toBigDecimal(a);
        BigDecimal y = Values.toBigDecimal(b);
        if (x == null || y == null) {
            return null;
        }
        switch (op) {
            case '+':
                return x.add(y);
            case '-':
                return x.subtract(y);
            case '*':
                return x.multiply(y);
            case '/':
                return x.divide(y, MathContext.DECIMAL128);
            default:
                return x.remainder(y);
        }
    }

    private char peek() {
        skipSpaces();
        return pos < text.length() ? text.charAt(pos) : '\0';
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("Bad expression at " + pos + ": " + text);
    }
}
