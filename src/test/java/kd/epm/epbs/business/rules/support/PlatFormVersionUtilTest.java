/*
 * Compares dotted version strings segment by segment as numbers, ignoring leading zeros.
 */
package kd.epm.epbs.business.rules.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * AbstractRulesEngine adds the BigDecimal scale script from platform version 5.0.014.0 on.
 * Compared as text, "5.0.9.0" would count as newer ('9' > '0').
 */
class PlatFormVersionUtilTest {

    @Test
    void versionsCompareSegmentBySegmentAsNumbers() {
        assertTrue(PlatFormVersionUtil.compareVersion("5.0.9.0", "5.0.014.0") < 0);
        assertTrue(PlatFormVersionUtil.compareVersion("5.0.15", "5.0.014.0") > 0);
        assertEquals(0, PlatFormVersionUtil.compareVersion("5.0.14", "5.0.014.0"));
    }
}
