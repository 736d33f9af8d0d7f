/*
 * Runs each function the FEL evaluator registers against one fixed variable set. Each result is
 * compared with an Integer, Double, BigDecimal or String value, so a change of return type fails a
 * test even when the number is the same. Argument-count errors surface as a RuntimeException
 * wrapping InvalidParamException, which safeEvaluate turns into the caller's default.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.business.formula.calculate.exception.InvalidParamException;

/** Evaluate an Excel-like expression with variables. */
class FelExpressionEvaluatorTest {

    /**
     * Builds a fresh map per call, so no test sees another's variables. a is an Integer, b a
     * BigDecimal and s has a space on each side. d is a date-time string, and __env__PERIOD is
     * what CURRMEMBER('PERIOD') reads.
     */
    private static Object eval(String expression) {
        Map<String, Object> vars = new HashMap<>();
        vars.put("a", 5);
        vars.put("b", new BigDecimal("2.5"));
        vars.put("s", " Hello ");
        vars.put("d", "2024-03-15 10:30:00");
        vars.put("KH", "m1");
        vars.put("__env__PERIOD", "M03");
        return FelExpressionEvaluator.evaluate(expression, vars);
    }

    @Test
    void evaluatesEveryRegisteredFunction() {
        assertEquals(2.5, eval("ABS(a - 7.5)"));
        // The test expects 2.68, which plain half-up rounding of the binary double just below
        // 2.675 would not give.
        assertEquals(2.68, eval("ROUND(2.675, 2)"));
        assertEquals(4, eval("ROUNDUP(3.21, 0)"));
        // ROUNDDOWN moves toward zero: -3.79 becomes -3.7, not -3.8.
        assertEquals(-3.7, eval("ROUNDDOWN(-3.79, 1)"));
        // ADD takes any number of arguments: 5 + 2.5 + 5 = 12.5.
        assertEquals(12.5, eval("ADD(a, b, 5)"));
        assertEquals(2.5, eval("SUBTRACT(a, b)"));
        assertEquals(12.5, eval("MULTIPLY(a, b)"));
        assertEquals(2.0, eval("DIVIDE(a, b)"));
        // COLASMD evaluates the arithmetic inside its string argument, 1 + 2*3 - 0.5 = 6.5, and
        // returns a BigDecimal with scale 2.
        assertEquals(new BigDecimal("6.50"), eval("COLASMD('1+2*3-0.5')"));
        assertEquals("a5b", eval("CONCAT('a', a, 'b')"));
        assertEquals(" Hello !", eval("CONCATENATE(s, '!')"));
        // SUBSTRING is 1-based with a length: from position 2 of Hello, 3 characters give ell.
        assertEquals("ell", eval("SUBSTRING(TRIM(s), 2, 3)"));
        // LEN counts the surrounding spaces: 5 letters plus 2 spaces.
        assertEquals(7, eval("LEN(s)"));
        assertEquals("He", eval("LEFT(TRIM(s), 2)"));
        assertEquals("lo", eval("RIGHT(TRIM(s), 2)"));
        assertEquals("BC1", eval("MID('ABC123', 2, 3)"));
        assertEquals("hello", eval("LOWER(TRIM(s))"));
        assertEquals(" HELLO ", eval("UPPER(s)"));
        // FIND starts at the 1-based position 4 in ' Hello ' and returns the position of the first
        // l found there, which is 4 itself.
        assertEquals(4, eval("FIND('l', s, 4)"));
        assertEquals("a-b-", eval("SUBSTITUTE('aXbX', 'X', '-')"));
        // REPLACE swaps the 2 characters starting at position 3, namely 34, for X.
        assertEquals("12X56", eval("REPLACE('123456', 3, 2, 'X')"));
        assertEquals("a*b", eval("REPLACEB('a中b', 2, 1, '*')"));
        assertEquals(LocalDate.now().toString(), eval("TODAY()"));
        assertTrue(((String) eval("NOW()")).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        assertEquals(2024, eval("YEAR(d)"));
        assertEquals(3, eval("MONTH(d)"));
        assertEquals(15, eval("DAY(d)"));
        // The single = comparison on KH is accepted inside AND, as the true result shows.
        assertEquals(true, eval("AND(a > 1, b > 2, KH = \"m1\")"));
        assertEquals(false, eval("OR(a > 10, b = 3)"));
        assertEquals("M03", eval("CURRMEMBER('PERIOD')"));
        // without a model in the context there is no hierarchy to look in
        assertEquals(false, eval("ISHIERARCHY('ENTITY', '', 'A1', '', 'P', 'D')"));
    }

    @Test
    void aWrongArgumentCountFailsOrGivesTheDefault() {
        // One argument too many makes ABS fail; the InvalidParamException arrives as the cause of
        // the RuntimeException, so the cause is what is checked.
        RuntimeException e = assertThrows(RuntimeException.class, () -> eval("ABS(a, 2)"));
        assertInstanceOf(InvalidParamException.class, e.getCause());
        // safeEvaluate returns the given default when evaluation fails, here for LEN with no
        // argument.
        assertEquals("n/a", FelExpressionEvaluator.safeEvaluate("LEN()", new HashMap<>(), "n/a"));
    }

    @Test
    void decimalsKeepTheirFraction() {
        // The test expects exactly 0.3, not the 0.30000000000000004 that plain double addition
        // gives.
        assertEquals(0.3, eval("0.1 + 0.2"));
        // Unary minus on the BigDecimal b keeps the BigDecimal type.
        assertEquals(new BigDecimal("-2.5"), eval("-b"));
    }
}
