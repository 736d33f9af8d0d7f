/*
 * Calls the rounding functions directly, and CURRMEMBER through a FelEngine, to pin rules the
 * evaluator relies on.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.business.computing.fel.FelEngine;
import kd.epm.epbs.business.computing.fel.FelEngineImpl;

/** Rules the evaluator's functions rest on. */
class FelFunctionRulesTest {

    @Test
    void roundsNumbersBeyondTheIntRange() {
        // Results beyond Integer.MAX_VALUE come back as Long instead of overflowing. A negative
        // digit count rounds to powers of ten, so -10 turns 12345678901 into 10000000000.
        assertEquals(3000000000L, new RoundFunction().call(new Object[]{3000000000.4, 0}));
        assertEquals(10000000000L, new RoundFunction().call(new Object[]{12345678901L, -10}));
        assertEquals(2500000001L, new RoundUpFunction().call(new Object[]{2500000000.1, 0}));
        assertEquals(-2500000000L, new RoundDownFunction().call(new Object[]{-2500000000.9, 0}));
    }

    @Test
    void currMemberReadsTheDimensionNamedInQuotes() {
        FelEngine engine = new FelEngineImpl();
        engine.addFun(new CurrMemberFunction());
        // CURRMEMBER reads the context variable named __env__ plus its argument, whichever quote
        // style the argument uses.
        engine.getContext().set("__env__PERIOD", "M03");
        engine.getContext().set("__env__SCENARIO", "Budget");
        assertEquals("M03", engine.eval("CURRMEMBER('PERIOD')"));
        assertEquals("Budget", engine.eval("CURRMEMBER(\"SCENARIO\")"));
    }
}
