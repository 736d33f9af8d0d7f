/*
 * Checks FilterConverterService.convertToQFilter, which joins a flow node's filter rows into one
 * QFilter. The left and right brace fields group rows, and each row's logic links it to the next
 * row. In-conditions split their value on newlines. Variable conditions take their value from the
 * variable map, as a single value or as an in-list.
 */
package kd.epm.epbs.business.integratedmode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.epm.epbs.common.integratedmode.SolutionFilterProps;

import org.junit.jupiter.api.Test;

/** A flow node's filter rows (brackets, or/and, newline in-lists, variables) as one QFilter. */
class FilterConverterServiceTest {

    /**
     * Every brace, value and logic argument is set as given, including null, which the second
     * assertion relies on.
     */
    private static SolutionFilterProps row(String left, String field, String condition, Object value, String type, String right,
                                           String logic) {
        SolutionFilterProps p = new SolutionFilterProps();
        p.setBracesLeft(left);
        p.setFieldNumber(field);
        p.setCondition(condition);
        p.setValue(value);
        p.setDataType(type);
        p.setBracesRight(right);
        p.setLogic(logic);
        return p;
    }

    @Test
    void convertsRows() {
        // v_year maps to one string and ents to a list, so the two variable rows should become an
        // equality and an IN list.
        Map<String, Object> vars = new HashMap<>();
        vars.put("v_year", "2024");
        vars.put("ents", Arrays.asList("E1", "E2"));
        // Traced: row 1 opens "(" with numeric "famt > 10 OR". Row 2 splits "A\nB" into ('A','B')
        // and closes. Row 3 becomes fyear = '2024'. Row 4 becomes an IN list. Row 5 names an unset
        // variable and adds nothing to the output.
        assertEquals("(((famt > 10 OR fentity IN ('A','B')) AND fyear = '2024') AND fent IN ('E1','E2'))",
                String.valueOf(FilterConverterService.convertToQFilter(Arrays.asList(
                        row("(", "famt", ">", "10", "decimal", "", "or"),
                        row("", "fentity", "in", "A\nB", "varchar", ")", "and"),
                        row("", "fyear", "variable", "v_year", "varchar", "", "and"),
                        row("", "fent", "variable", "ents", "varchar", "", "and"),
                        row("", "fx", "variable", "unset", "varchar", "", null)), vars)));
        // a number that cannot be read counts as 0, or is left out of a list; the other rows stay
        assertEquals("(famt > 0 AND famt IN (1))", String.valueOf(FilterConverterService.convertToQFilter(Arrays.asList(
                row(null, "famt", ">", "x", "decimal", null, "and"),
                row(null, "famt", "in", "1\nx", "decimal", null, null)), vars)));
    }
}
