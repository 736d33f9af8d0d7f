/*
 * Holds constants shared by the expression engine; Zero is BigDecimal.ZERO itself.
 */
package kd.epm.epbs.business.computing.fel.common;

import java.math.BigDecimal;

/**
 * Constants of the expression engine.
 */
public final class FelConstant {

    private FelConstant() {
    }

    /**
     * The value an empty number counts as.
     */
    public static final BigDecimal Zero = BigDecimal.ZERO;
}
