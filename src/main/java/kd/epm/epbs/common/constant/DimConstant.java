/*
 * Holds one shared column name; the private constructor keeps the class from being instantiated.
 */
package kd.epm.epbs.common.constant;

/**
 * Dimension constants shared by the business-model data services.
 */
public final class DimConstant {

    /**
     * Measure column of non-MDDX business models (the cube measure and the relational money column).
     */
    public static final String MEASURE_KEY = "FMONEY";

    private DimConstant() {
    }
}
