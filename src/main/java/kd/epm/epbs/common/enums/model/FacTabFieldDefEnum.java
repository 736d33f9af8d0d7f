/*
 * Holds the fixed measure column names of the fact table and the naming rule that links a measure
 * to its source measure.
 */
package kd.epm.epbs.common.enums.model;

/**
 * Fixed fields of a model's fact data. FIELD_MONEY is the single measure of MDD cubes. Each
 * measure has a companion "source" measure, its name prefixed, recording where a value came from.
 */
public enum FacTabFieldDefEnum {
    FIELD_MONEY("FMONEY");

    private static final String SOURCE_PREFIX = "SRC_";

    private final String field;

    FacTabFieldDefEnum(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }

    /**
     * FMONEY gives SRC_FMONEY. The measure is prefixed exactly as given, with no change of case.
     */
    public static String getSourceMeasureName(String measure) {
        return SOURCE_PREFIX + measure;
    }

    public static boolean isSourceMeasure(String measure) {
        // A null name is not a source measure. The test is case-sensitive, so "src_x" is not one
        // either.
        return measure != null && measure.startsWith(SOURCE_PREFIX);
    }
}
