/*
 * Pairs each dimension the platform creates itself with its number, which equals the constant
 * name, and its dimension type; both are read through getters.
 */
package kd.epm.epbs.common.enums;

import kd.epm.epbs.common.enums.model.DimTypeEnum;

/** Dimensions the platform creates itself, by number, with their dimension type. */
public enum DefaultDimensionEnum {
    Process("Process", DimTypeEnum.Process),
    Route("Route", DimTypeEnum.Route);

    private final String number;
    private final DimTypeEnum dimType;

    DefaultDimensionEnum(String number, DimTypeEnum dimType) {
        this.number = number;
        this.dimType = dimType;
    }

    public String getNumber() {
        return number;
    }

    public DimTypeEnum getDimType() {
        return dimType;
    }
}
