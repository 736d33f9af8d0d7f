/*
 * Checks IntegratedModeCalcFieldParser against the names a and b. parse returns a processed
 * expression plus the variables it put into parameters. The expectations show the wrapping
 * function's outer call dropped, names turned into "?" placeholders, and only the condition kept
 * from IF, with redundant parentheses removed. The helpers for the function name and the IF
 * parameters are checked on their own.
 */
package kd.epm.epbs.business.integratedmode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

/** Calc-field expressions with && ||, parentheses, IF and quoted commas. */
class IntegratedModeCalcFieldParserTest {

    /**
     * Only a and b are known to the parser. JUnit makes a new test instance, and so a new parser,
     * for each test method.
     */
    private final IntegratedModeCalcFieldParser parser =
            new IntegratedModeCalcFieldParser(new HashSet<>(Arrays.asList("a", "b")));

    private String parse(String expr) {
        IntegratedModeCalcFieldParser.ParseResult r = parser.parse(expr);
        // Joins the expression and the variable list with a space, for example "? + 1 [a]".
        return r.getProcessedExpression() + " " + r.getVariables();
    }

    @Test
    void parsesCalcFields() {
        // ROUND drops away and a becomes the single placeholder.
        assertEquals("? + 1 [a]", parse("ROUND(a + 1)"));
        assertEquals("IF", parser.extractFunctionName("if(a > 1, 'x', b)"));
        // Only the two branch values are returned, typed, without the condition.
        assertEquals("[[NUMBER: 1], [VARIABLE: b]]", parser.extractIfParameters("IF(a > 1, 1, b)").toString());
        assertEquals("a > ? && b > 1 [b]", parse("IF(a > b && b > 1, 1, 0)"));
        assertEquals("a > 1 || b < ? [a]", parse("IF(a>1 || b<a, 1, 0)"));
        assertEquals("(a + b) * 2 > 1 []", parse("IF((a+b)*2 > 1, 1, 0)"));
        assertEquals("a + b > 1 []", parse("IF((a)+(b) > 1, 1, 0)"));
        // An unknown function f stays in place while its argument b still becomes a placeholder.
        assertEquals("? + f(?) [a, b]", parse("a + f(b)"));
        assertEquals("a > ABS ( ? ) [b]", parse("IF(a > ABS(b), 1, 0)"));
        // The comma inside quotes stays in one STRING parameter, "x,y".
        assertEquals("[[STRING: x,y], [STRING: z]]", parser.extractIfParameters("IF(a > 1, 'x,y', 'z')").toString());
    }
}
