/*
 * Checks the static converter that rewrites Excel-style expression text into FEL. A lone = becomes
 * ==, <> becomes !=, and the AND/or keywords become && and ||. TRUE and NULL become lower case,
 * while quoted string literals and function calls such as AND(c, d) stay untouched. The tests also
 * cover batch conversion keyed by the input text and a result object with the converted text, a
 * changed flag and the variables found. They also cover blank-input validation and variable
 * extraction.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Convert Excel expression text to FEL. */
class ExcelExpressionConverterTest {

    @Test
    void convertsExcelComparisonsAndConstants() {
        assertEquals("KH == \"m1\" && AMT == 1000.50", ExcelExpressionConverter.convert("KH = \"m1\" && AMT = 1000.50"));
        // An existing == is kept as written, so only a lone = is doubled; the constants TRUE and
        // NULL come out in lower case.
        assertEquals("IS_ACTIVE == true || X == null", ExcelExpressionConverter.convert("IS_ACTIVE = TRUE || X == NULL"));
        // The batch map is keyed by each original text; an expression with no lone = comes back
        // unchanged.
        Map<String, String> batch = ExcelExpressionConverter.convertBatch(Arrays.asList("a >= 1", "b = 'x'"));
        assertEquals("a >= 1", batch.get("a >= 1"));
        assertEquals("b == 'x'", batch.get("b = 'x'"));
        ExcelExpressionConverter.ConversionResult info = ExcelExpressionConverter.convertWithInfo("qty = 3");
        assertEquals("qty == 3", info.getConverted());
        assertTrue(info.isWasConverted());
        assertEquals(new HashSet<>(Arrays.asList("qty")), info.getVariables());
        assertFalse(ExcelExpressionConverter.validate(" "));
        // The function name ROUND and the quoted 'limit' are not variables, while a dotted name
        // like t.rate is kept whole.
        assertEquals(new HashSet<>(Arrays.asList("amt", "t.rate")),
                ExcelExpressionConverter.extractVariables("ROUND(amt * t.rate, 2) > 'limit'"));
    }

    @Test
    void stringLiteralsAreLeftAsWritten() {
        assertEquals("A == \"NULL\"", ExcelExpressionConverter.convert("A = \"NULL\""));
        assertEquals("NOTE == 'TRUE or a=1'", ExcelExpressionConverter.convert("NOTE = 'TRUE or a=1'"));
        assertEquals("NAME == \"O'Brien\"", ExcelExpressionConverter.convert("NAME = \"O'Brien\""));
    }

    @Test
    void everyExcelComparisonBecomesFel() {
        assertEquals("A == B", ExcelExpressionConverter.convert("A = B"));
        assertEquals("A == -1", ExcelExpressionConverter.convert("A = -1"));
        assertEquals("LEN(x) == 1", ExcelExpressionConverter.convert("LEN(x) = 1"));
        // AND and lower-case or used as operators become && and ||, but AND followed by a
        // parenthesis stays a function call.
        assertEquals("A != 'x' && B > 1 || AND(c, d)", ExcelExpressionConverter.convert("A <> 'x' AND B > 1 or AND(c, d)"));
    }
}
