/*
 * Checks how VirtualInterPeriod turns a cross-period type into a year and period filter. Type 1
 * uses the prior year and period, type 2 the last-year pair, and type 3 the year-to-date year with
 * every period collected for it. The field name chooses the naming: the data-table form switches
 * Year and Period to their column names. A null field throws KDBizException, and an unknown type
 * fails with a fixed message.
 */
package kd.epm.epbs.business.rules.support.vo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;

/** The cross-period field as a year/period filter: prior period, same period last year, year to date. */
class VirtualInterPeriodTest {

    @Test
    void crossPeriodFilters() throws Exception {
        assertEquals("(Year IN ('FY2023') AND Period IN ('M12'))",
                MiscRun.run(null, "rules/g7-prior.json", "call", VirtualInterPeriod.class.getName(), "getQFilter").getString("result"));
        VirtualInterPeriod p = new VirtualInterPeriod();
        p.setYearNum("Year");
        p.setPeriodNum("Period");
        p.addPriorYear("FY2023");
        p.addPriorPeriod("M12");
        p.addLastYear("FY2023");
        p.addLastPeriod("M03");
        p.addYtdYear("FY2024");
        p.addAllYtdPeriod(Arrays.asList("M01", "M02"));
        // The type is given as the string "1" here and as the int 2 further down. Both select the
        // same way.
        assertEquals("(Year IN ('FY2023') AND Period IN ('M12'))", p.getQFilter(VirtualInterPeriod.INTER_PERIOD_NUMBER, "1").toString());
        // a data table names the field by its column: year and period become columns too
        String column = VirtualInterPeriod.getInterPeriodNumber(ResourceTypeEnum.DataTable.getNumber());
        assertEquals("fvirtual$interperiod", column);
        // Passing the data-table column name is what makes the output use fyear and fperiod
        // instead of Year and Period.
        assertEquals("(fyear IN ('FY2023') AND fperiod IN ('M03'))", p.getQFilter(column, 2).toString());
        // The year-to-date periods come out in reverse of the order they were added, M02 before
        // M01.
        assertEquals("(Year IN ('FY2024') AND Period IN ('M02','M01'))", p.getQFilter(VirtualInterPeriod.INTER_PERIOD_NUMBER, "3").toString());
        assertThrows(KDBizException.class, () -> p.getQFilter(null, "1"));
        // an unknown type gets this message, not a NullPointerException
        JSONObject unknown = MiscRun.run(null, "rules/g7-unknown.json", "call", VirtualInterPeriod.class.getName(), "getQFilter").getJSONObject("error");
        assertEquals("跨期字段找不到过滤条件，请检查数据。", unknown.getString("message"));
    }
}
