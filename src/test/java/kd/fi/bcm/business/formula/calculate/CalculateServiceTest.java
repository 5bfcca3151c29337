/*
 * Checks single-formula evaluation against a cube that is built once before any test. Every case
 * goes through eval, which makes a fresh context for model CM70 and its fixed members, so no test
 * depends on state left by another. Results are compared as returned objects: a BigDecimal for a
 * number, null for a cell with no value, and an exception object when evaluation fails, because
 * errors come back as the value rather than being thrown.
 */
package kd.fi.bcm.business.formula.calculate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.fi.bcm.business.CalcCube;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.common.exception.NotificationException;
import kd.fi.bcm.fel.exception.EvalException;

/** Formulas as a report or a check evaluates them, in the context of org A70, FY70, M70, S70, CNY, process IRpt. */
public class CalculateServiceTest {

    /**
     * Runs once for the whole class, so the cube is in place before the first eval reads a cell.
     */
    @BeforeClass
    public static void seed() throws Exception {
        CalcCube.build();
    }

    static Object eval(String express) {
        CalContext ctx = new CalContext("CM70", "A70", "FY70", "M70", "S70", "CNY");
        // Process is not a constructor argument, so it is set as the BP property, and references
        // then resolve to IRpt cells.
        ctx.setProperty("BP", "IRpt");
        return new CalculateService(ctx).singleCalculate(express);
    }

    /** A V(...) reference reads the context's cell from the cube and the functions work on it. */
    @Test
    public void evaluatesAFormulaOnTheCube() {
        // SUM(1,2) would give 3, so 80.3 can only come from the first branch: A.R1 is above 100,
        // and two thirds of it, rounded to one place, is 80.3.
        assertEquals(new BigDecimal("80.3"), eval("IF(V(\"A.R1\")>100,ROUND(V(\"A.R1\")*2/3,1),SUM(1,2))"));
    }

    /** A reference to another member or org reads its own cell: none here. */
    @Test
    public void referenceFollowsItsMembers() {
        assertNull(eval("V(\"A.R2\")"));
        assertNull(eval("V(\"A.R1\",\"E.B70\")"));
    }

    /** Functions: nested IF/AND/OR, half-up rounding, SUM skips text, IFERROR catches. */
    @Test
    public void builtInFunctions() {
        // or(8.5>=9, 10>20) is false, so the and is false and the else branch if(2>3,3,2) gives 2.
        assertEquals(new BigDecimal("2"), eval("IF(and(or(8+0.5>=9,10>20),11>9),50,if(2>3,3,2))"));
        // Half-up rounding goes away from zero, so -2.5 becomes -3, not -2.
        assertEquals(new BigDecimal("-3"), eval("ROUND(-2.5,0)"));
        assertEquals(new BigDecimal("0.33"), eval("ROUND(1/3,2)"));
        assertEquals(new BigDecimal("1"), eval("SUM(1,\"a\")"));
        assertEquals(new BigDecimal("7"), eval("IFERROR(1/0,7)"));
    }

    /** NUMBERVALUE with a decimal comma and no group separator takes the point as the group separator. */
    @Test
    public void numberValueWithADecimalComma() {
        assertEquals(new BigDecimal("1234.5"), eval("NUMBERVALUE(\"1.234,5\",\",\")"));
    }

    /** Errors come back as the formula's value: division by zero, an unknown function. */
    @Test
    public void errorsAreTheValue() {
        // The division error inside the condition is not caught by anything, so the whole
        // formula's value is the EvalException itself.
        Object div = eval("IF(1/0>1,1,2)");
        assertTrue(String.valueOf(div), div instanceof EvalException);
        Object unknown = eval("MAX(1,5)");
        assertTrue(String.valueOf(unknown), unknown instanceof NotificationException);
    }
}
