/*
 * Names preset catalogs by their long number; only the root exists, with long number "epm".
 */
package kd.epm.epbs.common.enums.epdm;

/**
 * Preset data-model catalogs and their long numbers.
 */
public enum CataLogPresetEnum {
    EPM_ROOT("epm");

    private final String longNumber;

    CataLogPresetEnum(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getLongNumber() {
        return longNumber;
    }
}
