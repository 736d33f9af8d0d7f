package kd.epm.epbs.business.computing.fel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/** The big-number engine that formula calculation runs on. */
class FelBuilderTest {

    @Test
    void bigNumberEngineComputesInDecimals() {
        FelEngine engine = FelBuilder.bigNumberEngine(16);
        engine.getContext().set("v", new BigDecimal("2.50"));
        assertEquals(new BigDecimal("0.3"), engine.eval("0.1 + 0.2"));
        assertEquals(new BigDecimal("0.3333333333333333"), engine.eval("1 / 3"));
        assertEquals(new BigDecimal("-7.50"), engine.eval("-v * 3"));
        assertEquals("v=2.50", engine.eval("'v=' + v"));
        assertEquals(true, engine.eval("v == 2.5 && v > 2"));
    }
}
