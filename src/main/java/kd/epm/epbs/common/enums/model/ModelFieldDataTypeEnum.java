/*
 * Pairs each field data-type code with a flag saying whether measures of that type may be
 * calculated dynamically. It also finds a type by its code.
 */
package kd.epm.epbs.common.enums.model;

/** The data type of a managed model field (epbs_fieldmanage). Numeric types may be measures calculated dynamically. */
public enum ModelFieldDataTypeEnum {
    DIMENSION("1", false), BASEDATA("2", false), ENUMTP("3", false), STRING("4", false),
    NUMBER("5", true), CURRENCY("6", true), RATIO("7", true), DATETIME("8", false);

    private final String code;
    /**
     * True only for NUMBER, CURRENCY and RATIO.
     */
    private final boolean supportMetricDynamicCalc;

    ModelFieldDataTypeEnum(String code, boolean supportMetricDynamicCalc) {
        this.code = code;
        this.supportMetricDynamicCalc = supportMetricDynamicCalc;
    }

    public String getCode() {
        return code;
    }

    public boolean isSupportMetricDynamicCalc() {
        return supportMetricDynamicCalc;
    }

    /**
     * Unlike the other lookups in this package, an unknown or null code gives null rather than a
     * default, so callers must check the result before using it.
     */
    public static ModelFieldDataTypeEnum getByCode(String code) {
        for (ModelFieldDataTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
