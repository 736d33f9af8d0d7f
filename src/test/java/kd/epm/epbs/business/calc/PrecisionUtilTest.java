/*
 * Checks PrecisionUtil rounding per number type and AggTypeEnum lookup by code.
 */
package kd.epm.epbs.business.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.business.calc.enums.AggTypeEnum;

/** Round to a precision and read an aggregate type. */
class PrecisionUtilTest {

    @Test
    void roundsEachNumberKindAndKeepsItsType() {
        // Half-up rounding: 1.235 becomes 1.24.
        assertEquals(new BigDecimal("1.24"), PrecisionUtil.setScale(new BigDecimal("1.235"), 2));
        // 2.675 has no exact double, yet the result is 2.68, not 2.67, so the double is rounded by
        // its decimal form.
        assertEquals(2.68, PrecisionUtil.setScale(2.675d, 2));
        // An int comes back as a BigDecimal with the asked scale.
        assertEquals(new BigDecimal("7.0"), PrecisionUtil.setScale(7, 1));
        // Non-numbers and NaN are returned unchanged.
        assertEquals("x", PrecisionUtil.setScale("x", 2));
        assertEquals(Double.NaN, PrecisionUtil.setScale(Double.NaN, 2));
    }

    @Test
    void aggregateTypeByCodeFallsBackToSum() {
        // Codes are text; a null code yields SUM.
        assertEquals(AggTypeEnum.AVG, AggTypeEnum.getByValue("3"));
        assertEquals("MAX", AggTypeEnum.getByValue("4").getFunc());
        assertEquals(AggTypeEnum.SUM, AggTypeEnum.getByValue(null));
    }
}
