/*
 * Converts config-rule filter rows of relation model 32 into one QFilter with
 * EmrConfigRuleFilterService.convertToQFilter. It runs once from files, then directly on rows and
 * variables read from the same input file. The direct calls change single rows to show a
 * cross-period field taking its filter from a period object, a failure when that object is absent,
 * and a variable resolved on a number field.
 */
package kd.epm.epbs.business.rules.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;


import kd.epm.epbs.business.MiscRun;
import kd.epm.epbs.business.rules.support.vo.VirtualInterPeriod;
import kd.epm.epbs.common.integratedmode.SolutionFilterProps;

/** Config-rule filter rows of the relation model BM2 to one QFilter (brackets, in-lists, variables, dates). */
class EmrConfigRuleFilterServiceTest {

    @Test
    void filters() throws Exception {
        // Entity from a member picker (E0's leaves) or the Account variable, then a decimal, a plain in-list, a date
        String viaMain = MiscRun.run("rules/seed.json", "rules/g6-filters.json", "call", EmrConfigRuleFilterService.class.getName(), "convertToQFilter").getString("result");
        // The file holds the row list at index 0 and the variables object at index 1. The direct
        // calls use both.
        JSONArray in = JSON.parseArray(new String(Files.readAllBytes(Paths.get("src/test/resources/jobs/rules/g6-filters.json")), StandardCharsets.UTF_8));
        List<SolutionFilterProps> rows = in.getJSONArray(0).toJavaList(SolutionFilterProps.class);
        Map<String, Object> vars = new HashMap<>(in.getJSONObject(1));
        // The nesting shows that each row is folded into the filter built so far: Entity, OR
        // Account, then AND Amt, AND Note, AND Day, AND Note IS NOT NULL.
        assertEquals("(((((Entity IN ('E1','E2','E3') OR Account IN ('A1','A2')) AND Amt > 10.5) AND Note NOT IN ('x','y'))"
                + " AND Day >= '2024-01-31 00:00:00') AND Note IS NOT NULL)", viaMain);

        // the cross-period field takes its filter from the period object the variables carry
        SolutionFilterProps period = rows.get(1);
        // Turns row 1 into the cross-period field, whose value comes from the VirtualInterPeriod
        // object in the variables.
        period.setFieldNumber(VirtualInterPeriod.INTER_PERIOD_NUMBER);
        period.setValue("1");
        VirtualInterPeriod p = new VirtualInterPeriod();
        p.setYearNum("Year");
        p.setPeriodNum("Period");
        p.addPriorYear("FY2023");
        p.addPriorPeriod("M12");
        // The period object carries its year and period field names along with the prior year
        // FY2023 and the prior period M12.
        vars.put(VirtualInterPeriod.INTER_PERIOD_NUMBER, p);
        // Only the first three rows are used. The period object becomes (Year IN … AND Period IN
        // …), ORed in where Account stood.
        assertEquals("((Entity IN ('E1','E2','E3') OR (Year IN ('FY2023') AND Period IN ('M12'))) AND Amt > 10.5)",
                EmrConfigRuleFilterService.convertToQFilter(rows.subList(0, 3), vars, 32L).toString());
        // without it the conversion fails, rather than giving null, which reads as no restriction at all
        vars.remove(VirtualInterPeriod.INTER_PERIOD_NUMBER);
        // The full row list still holds the cross-period row, which now has no variable to read.
        assertThrows(RuntimeException.class, () -> EmrConfigRuleFilterService.convertToQFilter(rows, vars, 32L));

        // a variable on a number field is looked up by its name (not read as a number, 0, which finds nothing)
        SolutionFilterProps amt = rows.get(2);
        // Switches the Amt row to the variable condition named vamt, which maps to the list [5].
        amt.setCondition("variable");
        amt.setValue("vamt");
        vars.put("vamt", Arrays.asList(5));
        // String.valueOf would print "null" if no filter came back.
        assertEquals("Amt IN (5)", String.valueOf(EmrConfigRuleFilterService.convertToQFilter(rows.subList(2, 3), vars, 32L)));
    }
}
