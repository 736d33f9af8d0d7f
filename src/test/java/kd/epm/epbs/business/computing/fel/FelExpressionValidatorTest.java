/*
 * Validates FEL expression strings against three allowed variables and checks validity and the
 * exact messages. The cases cover unknown variables, a trailing operator, constants only,
 * unbalanced parentheses, operators, literals and an illegal character.
 */
package kd.epm.epbs.business.computing.fel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Validate a FEL expression against allowed variables. */
class FelExpressionValidatorTest {

    /**
     * Only these names count as variables; any other identifier is rejected.
     */
    private static final Set<String> VARS = new HashSet<>(Arrays.asList("amt", "qty", "city"));

    private static FelExpressionValidator.ValidationResult check(String expression) {
        return FelExpressionValidator.validateExpression(expression, VARS);
    }

    @Test
    void checksVariablesOperatorsAndSyntax() {
        assertTrue(check("amt + qty > 10").isValid());
        // The message names the offending variable.
        assertEquals("变量校验失败，变量 “price” 不在允许的变量列表中", check("amt + price").getMessage());
        assertEquals("表达式结尾不能是运算符 “+”，请修改。", check("amt +").getMessage());
        // Constants alone are rejected, since an expression must use at least one variable.
        assertEquals("至少包含一个变量。", check("1 + 2").getMessage());
        assertEquals("表达式括号匹配校验不通过，括号数量不成对，请修改。", check("(amt + qty").getMessage());
    }

    @Test
    void acceptsFelOperatorsAndLiterals() {
        // The literals show quoted text of either quote style is skipped: a parenthesis inside
        // "(a" is not counted and Chinese text is allowed. Unary minus is allowed too.
        for (String expr : new String[]{"amt >= qty && qty != 2", "amt <= 1 || !(amt == qty)", "amt > -1",
                "(-1 < amt)", "city == 'x'", "city == \"北京\"", "city == \"(a\""}) {
            assertTrue(check(expr).isValid(), expr + ": " + check(expr).getMessage());
        }
        // A leading underscore is an illegal character, and the message names it.
        assertFalse(check("_x + amt").isValid());
        assertTrue(check("_x + amt").getMessage().contains("非法字符: _，"));
    }
}
