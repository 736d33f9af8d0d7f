package kd.epm.epbs.common.constant;

<<<<<<< HEAD
/**
 * Dimension constants shared by the business-model data services.
 */
public final class DimConstant {

    /**
     * Measure column of non-MDDX business models (the cube measure and the relational money column).
     */
=======
public class DimConstant {

    /** The money measure of a cube: the measure of models that keep one value per cell. */
>>>>>>> olapmod
    public static final String MEASURE_KEY = "FMONEY";

    private DimConstant() {
    }
}
