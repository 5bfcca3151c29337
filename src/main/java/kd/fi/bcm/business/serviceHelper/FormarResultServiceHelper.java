/*
 * Walks a parsed expression tree and reports every direct operand of an arithmetic operator that
 * is not numeric. A text literal is judged by its own value, and a variable by the calculated
 * result the service holds under its name. Messages are localized and joined with line breaks into
 * the caller's buffer, which collects every finding of one walk.
 */
package kd.fi.bcm.business.serviceHelper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.fel.parser.FelNode;

/**
 * Weak type check of a calculated expression: a formula whose result is text, or a text literal,
 * that takes part in arithmetic is reported.
 */
public class FormarResultServiceHelper {

    /**
     * These binary operators are checked; a unary operator counts only when it is minus.
     */
    private static final Set<String> ARITHMETIC = new HashSet<>(Arrays.asList("+", "-", "*", "/", "%"));

    private FormarResultServiceHelper() {
    }

    /**
     * Appends to sb one message for each operand of an arithmetic operation in the expression that
     * is not a number. Formula operands are variables named by the formula's uuid and judged by
     * their calculated result.
     */
    public static void weakCheckFormar(FelNode node, CalculateService service, StringBuffer sb) {
        if (node == null) {
            return;
        }
        // Only the direct children are judged here, and deeper operators are reached by the
        // recursion below. In (x+1)*2 the '+' node checks x, while the '*' node sees a binary node
        // and reports nothing for it. A variable used in two operations is reported twice.
        if ((node.getKind() == FelNode.Kind.BINARY && ARITHMETIC.contains(node.getText()))
                || (node.getKind() == FelNode.Kind.UNARY && "-".equals(node.getText()))) {
            for (FelNode operand : node.getChildren()) {
                checkOperand(operand, service, sb);
            }
        }
        for (FelNode child : node.getChildren()) {
            weakCheckFormar(child, service, sb);
        }
    }

    private static void checkOperand(FelNode operand, CalculateService service, StringBuffer sb) {
        if (operand.getKind() == FelNode.Kind.STRING && !isNumber(operand.getValue())) {
            append(sb, String.valueOf(operand.getValue()));
        } else if (operand.getKind() == FelNode.Kind.VARIABLE) {
            // Only String results are judged, so numeric objects pass, and so does a missing
            // result because null fails instanceof.
            Object result = service.getResultMap().get(operand.getText());
            if (result instanceof String && !isNumber(result)) {
                Map<String, IFormula> formulas = service.getUUID2Formula();
                IFormula formula = formulas.get(operand.getText());
                // The variable name is used instead when no formula is registered under it.
                append(sb, formula == null ? operand.getText() : formula.toString());
            }
        }
    }

    private static void append(StringBuffer sb, String what) {
        // A line break goes between messages only, never before the first.
        if (sb.length() > 0) {
            sb.append('\n');
        }
        sb.append(String.format(ResManager.loadKDString("%s的结果不是数值，不能参与运算。", "FormarResultServiceHelper_0",
                "fi-bcm-business"), what));
    }

    private static boolean isNumber(Object value) {
        if (value == null) {
            return false;
        }
        String text = value.toString().trim();
        // Text that is blank after trimming counts as a number and is never reported.
        if (text.isEmpty()) {
            return true;
        }
        try {
            // BigDecimal parsing accepts forms such as "-2.5", "+7" and "1e3" but rejects "1,000"
            // and "abc".
            new BigDecimal(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
