/*
 * Exercises the validator that checks a formula and infers a DataModelFieldDataTypeEnum result
 * type: arithmetic and rounding give DECIMAL, text concatenation VARCHAR, and comparisons joined
 * by AND give BOOLEAN. The validator is held to accept what the evaluator can run, such as
 * registered functions, __env__ variables and unary minus, and to reject IF, NOT and the ^
 * operator. Failures come back as a ValidationResult whose message names the function and its
 * minimum argument count, or the two adjacent identifiers.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;

/** Validate a formula and infer its result type. */
class ExpressionValidatorTest {

    @Test
    void validatesAndInfersTheResultType() {
        assertEquals(DataModelFieldDataTypeEnum.DECIMAL, ExpressionValidator.validate("ROUND(amt * 1.1, 2)").getReturnType());
        assertEquals(DataModelFieldDataTypeEnum.VARCHAR, ExpressionValidator.validate("CONCATENATE(code, '-', name)").getReturnType());
        assertEquals(DataModelFieldDataTypeEnum.BOOLEAN, ExpressionValidator.validate("amt >= 100 AND flag == true").getReturnType());
        ValidationResult noArgs = ExpressionValidator.validate("LEN()");
        assertFalse(noArgs.isValid());
        assertEquals("函数 'LEN' 至少需要 1 个参数", noArgs.getErrorMessage());
        assertEquals("标识符 'amt' 和 'qty' 不能直接相邻，需要操作符分隔", ExpressionValidator.validate("amt qty").getErrorMessage());
    }

    @Test
    void acceptsWhatTheEvaluatorRuns() {
        // The list includes ISHIERARCHY with empty-string arguments and an __env__-prefixed name,
        // both of which must pass.
        for (String expr : new String[]{"a-1", "ROUND(a-1, 2)", "ROUNDUP(a, 1)", "ROUNDDOWN(a, 1)", "ADD(a, 1)",
                "SUBTRACT(a, 1)", "MULTIPLY(a, 2)", "DIVIDE(a, 2)", "REPLACEB(s, 1, 1, 'x')", "LEFT(s)", "RIGHT(s)",
                "SUBSTRING(s, 2)", "ISHIERARCHY('E', '', 'A', '', 'P', 'c')", "__env__x + 1"}) {
            assertTrue(ExpressionValidator.validate(expr).isValid(), expr);
        }
        // ABS of a negative literal must still infer DECIMAL.
        assertEquals(DataModelFieldDataTypeEnum.DECIMAL, ExpressionValidator.validate("ABS(-1.5)").getReturnType());
        assertEquals(DataModelFieldDataTypeEnum.DECIMAL, ExpressionValidator.validate("ROUNDUP(a, 1)").getReturnType());
    }

    @Test
    void rejectsWhatTheEvaluatorCannotRun() {
        for (String expr : new String[]{"IF(a > 1, 1, 2)", "NOT(a)", "a ^ 2"}) {
            assertFalse(ExpressionValidator.validate(expr).isValid(), expr);
        }
    }
}
