/*
 * CalculateService.calculate takes a map from cell address to a value or an "=" formula and
 * returns each cell's result. Formulas may refer to cells listed after them. A failing cell holds
 * an Exception as its value, which IFERROR in another cell can catch. Cells that refer to each
 * other all get a cycle error. sheet supplies fixed base cells A1 to A5, and the tests add formula
 * cells to them.
 */
package kd.epm.epbs.business.formula.calculate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.business.formula.calculate.ctx.CalContext;

/** Calculate the cell formulas of a sheet in a CalContext. */
class CalculateServiceTest {

    /**
     * cells are address/value pairs. An odd count would read past the array end. A pair may also
     * overwrite a base cell.
     */
    private static Map<String, Object> sheet(Object... cells) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("A1", 1);
        map.put("A2", 2);
        map.put("A3", 3);
        map.put("A4", "2023-05-17");
        map.put("A5", "abcdef");
        for (int i = 0; i < cells.length; i += 2) {
            map.put((String) cells[i], cells[i + 1]);
        }
        return map;
    }

    private static void assertNumber(String expected, Object actual) {
        // compareTo ignores scale, so a result such as 6.000 still equals "6". Results are
        // compared through their toString.
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(actual.toString())), "got " + actual);
    }

    @Test
    void calculatesFunctionsReferencesErrorsAndCycles() {
        // C1 refers to C2, which is listed after it, so evaluation follows references rather than
        // map order.
        Map<String, Object> r = new CalculateService(new CalContext()).calculate(sheet(
                "C1", "=C2*2",
                "C2", "=SUM(A1:A3)",
                "C3", "=SUMIF(A1:A3,\">1\")",
                "C4", "=IF(A1>0,ABS(-5),0)",
                "C5", "=AND(A1>0,OR(A2>5,A3=3))",
                "C6", "=ROUND(SUM(A1:A3)/7,3)",
                "C7", "=MONTH(A4)*100+YEAR(A4)",
                "C8", "=MID(A5,2,3)",
                "C9", "=LEN(C8)",
                "D1", "=IFERROR(D2,\"none\")",
                "D2", "=MID(A5,0,2)",
                "D3", "=D4+1",
                "D4", "=D3+1"));
        assertNumber("12", r.get("C1"));
        assertNumber("6", r.get("C2"));
        // SUMIF keeps A2 and A3 (over 1): 2+3=5.
        assertNumber("5", r.get("C3"));
        assertNumber("5", r.get("C4"));
        assertEquals(Boolean.TRUE, r.get("C5"));
        // 6/7 = 0.857142..., rounded to 3 places.
        assertNumber("0.857", r.get("C6"));
        // Month 5 of A4 times 100, plus year 2023, gives 2523.
        assertNumber("2523", r.get("C7"));
        // MID from position 2 for 3 characters of abcdef gives bcd, and LEN of that is 3.
        assertEquals("bcd", r.get("C8"));
        assertNumber("3", r.get("C9"));
        // D2 fails because its start position is 0, and IFERROR in D1 returns "none" instead.
        assertEquals("none", r.get("D1"));
        assertEquals("截取位置不能小于1。", ((Exception) r.get("D2")).getMessage());
        // D3 and D4 depend on each other, so both cells hold the cycle exception.
        assertTrue(r.get("D3") instanceof Exception && r.get("D4") instanceof Exception);
        assertEquals("公式存在循环引用。", ((Exception) r.get("D3")).getMessage());
    }

    @Test
    void textAndExtremeFunctionsAreRegistered() {
        // The no-argument constructor is enough for formulas that need no context.
        Map<String, Object> r = new CalculateService().calculate(sheet(
                "C1", "=MAX(A1:A3)*10+MIN(A3,A2)",
                "C2", "=CONCAT(LEFT(A5,2),RIGHT(A5,1))",
                "C3", "=NUMBERVALUE(\"1,234.5\",\".\",\",\")",
                "C4", "=NUMBERVALUE(\"2.345,6\",\",\",\".\")"));
        // MAX(1,2,3)*10 + MIN(3,2) = 30+2 = 32.
        assertNumber("32", r.get("C1"));
        // LEFT(abcdef,2)=ab and RIGHT(abcdef,1)=f, joined.
        assertEquals("abf", r.get("C2"));
        // NUMBERVALUE takes the text, the decimal separator, then the group separator. "1,234.5"
        // with "." and "," gives 1234.5. The next cell swaps the separators for "2.345,6".
        assertNumber("1234.5", r.get("C3"));
        assertNumber("2345.6", r.get("C4"));
    }

    @Test
    void textFunctionsOfOneLevelDoNotShareParameters() {
        // LEFT without a count takes one character, giving x. If the 2 of the first LEFT carried
        // over, the result would be "abxy" instead of "abx".
        Map<String, Object> r = new CalculateService().calculate(sheet(
                "C1", "=CONCAT(LEFT(\"abc\",2),LEFT(\"xyz\"))"));
        assertEquals("abx", r.get("C1"));
    }

    @Test
    void sumIfSkipsEmptyCells() {
        // B2 is absent from the map. SUMIF passes over it and adds 4+5=9.
        Map<String, Object> r = new CalculateService().calculate(sheet(
                "B1", 4,
                "B3", 5,
                "C1", "=SUMIF(B1:B3,\">1\")"));
        assertNumber("9", r.get("C1"));
    }
}
