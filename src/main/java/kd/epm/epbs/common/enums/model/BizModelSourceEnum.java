/*
 * Maps each business-model source to its stored code.
 */
package kd.epm.epbs.common.enums.model;

/** Where a business model was built: in this platform, or from an accounting hub (EDAH). */
public enum BizModelSourceEnum {
    EPBS("0"), EDAH("1");

    private final String value;

    BizModelSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Only "1" gives EDAH; null, empty or any other code falls back to EPBS.
     */
    public static BizModelSourceEnum getByValue(String value) {
        return EDAH.value.equals(value) ? EDAH : EPBS;
    }
}
