/*
 * Maps operator text to integer codes and ranks those codes by how tightly they bind, so two
 * operators can be compared. getType reads the text differently for prefix and infix use, and
 * comparePRI subtracts the ranks that getPriority gives.
 */
package kd.fi.bcm.spread.formula.expr;

/**
 * Operator codes and their binding priority.
 */
public class OperationType {

    public static final int ADD = 1;
    public static final int SUB = 2;
    public static final int MUL = 3;
    public static final int DIV = 4;
    public static final int POW = 5;
    public static final int CONCAT = 6;
    public static final int EQ = 7;
    public static final int NE = 8;
    public static final int LT = 9;
    public static final int GT = 10;
    public static final int LE = 11;
    public static final int GE = 12;
    public static final int AND = 13;
    public static final int OR = 14;
    public static final int NEG = 15;
    public static final int POS = 16;
    public static final int NOT = 17;
    public static final int PERCENT = 18;

    private OperationType() {
    }

    public static int getType(String op, boolean unary) {
        if (unary) {
            switch (op) {
                case "-":
                    return NEG;
                case "+":
                    return POS;
                case "%":
                    return PERCENT;
                // Any unary text other than -, + or % falls here, so ! and any unrecognised symbol
                // both become NOT.
                default:
                    return NOT;
            }
        }
        switch (op) {
            case "+":
                return ADD;
            case "-":
                return SUB;
            case "*":
                return MUL;
            case "/":
                return DIV;
            case "^":
                return POW;
            case "&":
                return CONCAT;
            case "=":
            // = and == are aliases, as are <> and != below; both spellings give the same code.
            case "==":
                return EQ;
            case "<>":
            case "!=":
                return NE;
            case "<":
                return LT;
            case ">":
                return GT;
            case "<=":
                return LE;
            case ">=":
                return GE;
            case "&&":
                return AND;
            case "||":
                return OR;
            default:
                // An unrecognised binary operator fails at once instead of getting a code.
                throw new IllegalArgumentException("unknown operator " + op);
        }
    }

    /**
     * Higher binds tighter.
     */
    public static int getPriority(int type) {
        switch (type) {
            case OR:
                return 1;
            case AND:
                return 2;
            case EQ:
            case NE:
            case LT:
            case GT:
            case LE:
            case GE:
                return 3;
            case CONCAT:
                return 4;
            case ADD:
            case SUB:
                return 5;
            case MUL:
            case DIV:
                return 6;
            case POW:
                return 7;
            // Prefix operators rank above POW, so by priority alone a sign binds tighter than ^.
            case NEG:
            case POS:
            case NOT:
                return 8;
            // PERCENT and any code not listed, such as 0, fall through to 9, the tightest rank.
            default:
                return 9;
        }
    }

    /**
     * Positive when type1 binds tighter than type2, 0 for equal priority, else negative.
     */
    public static int comparePRI(int type1, int type2) {
        // Example: comparePRI(MUL, ADD) is 6 - 5 = 1, so * binds tighter; comparePRI(ADD, SUB) is
        // 0.
        return getPriority(type1) - getPriority(type2);
    }
}
