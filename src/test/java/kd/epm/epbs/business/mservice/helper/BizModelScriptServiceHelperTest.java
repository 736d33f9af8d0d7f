/*
 * Checks BizModelScriptServiceHelper's evaluation of a FEL expression against a row map, and its
 * syntax validation with the messages of the KDBizException it throws.
 */
package kd.epm.epbs.business.mservice.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

/** Run a FEL expression on a row, and check its syntax. */
class BizModelScriptServiceHelperTest {

    @Test
    void runsRowsAndReportsSyntaxErrors() {
        Map<String, Object> row = new HashMap<>();
        row.put("x", 3);
        row.put("y", -5.5);
        // 3 + ABS(-5.5) gives 8.5, returned as a double.
        assertEquals(8.5, BizModelScriptServiceHelper.exec(row, "x + ABS(y)"));
        // A later row does not see the variables of an earlier one.
        assertNull(BizModelScriptServiceHelper.exec(Collections.singletonMap("y", 1), "x"));
        // -5.5 / 3 is -1.833…, which ROUND to one place makes -1.8; execOne returns it as a
        // BigDecimal.
        assertEquals(new BigDecimal("-1.8"), BizModelScriptServiceHelper.execOne(row, "ROUND(y / x, 1)"));
        BizModelScriptServiceHelper.validate("x > 1 && y < 0");
        // "x<>1" is reported at its third character, the ">", and the unknown function below is
        // reported by name.
        assertEquals("表达式语法错误，第3个字符“>”错误。",
                assertThrows(KDBizException.class, () -> BizModelScriptServiceHelper.validate("x<>1")).getMessage());
        assertEquals("找不到函数[NOPE]",
                assertThrows(KDBizException.class, () -> BizModelScriptServiceHelper.validate("NOPE(1)")).getMessage());
    }
}
