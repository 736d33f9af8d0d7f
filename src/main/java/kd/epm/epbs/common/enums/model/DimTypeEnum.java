/*
 * Maps dimension type numbers to constants and gives each constant's short number.
 */
package kd.epm.epbs.common.enums.model;

/**
 * Dimension types, by the number of their epbs_dimtype row. The short number prefixes the short
 * number of dimensions derived from another one (e.g. the From dimension of an entity).
 */
public enum DimTypeEnum {
    Entity("E"), InternalCompany("IC"), Period("P"), Year("Y"), Currency("C"), Process("PR"),
    Route("R"), From("F"), Account("A"), Custom("U");

    private final String shortNumber;

    DimTypeEnum(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    /** Types with no constant of their own count as Custom. */
    public static DimTypeEnum getByNumber(String number) {
        for (DimTypeEnum e : values()) {
            // Matches the exact, case-sensitive constant name. "entity" or "E" does not find
            // Entity; only "Entity" does, and anything else, null included, ends as Custom.
            if (e.name().equals(number)) {
                return e;
            }
        }
        return Custom;
    }
}
