package kd.epm.epbs.common.constant;

public class DimConstant {

    /** The money measure of a cube: the measure of models that keep one value per cell. */
    public static final String MEASURE_KEY = "FMONEY";

    private DimConstant() {
    }
}
