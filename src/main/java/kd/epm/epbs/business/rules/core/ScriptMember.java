/*
 * Pairs a dimension with a member number exactly as the script wrote it; the number is not checked
 * against the dimension.
 */
package kd.epm.epbs.business.rules.core;

import kd.epm.epbs.common.model.bean.DimensionBean;

/**
 * A member as a rule script names it, e.g. Account.A1: the dimension and the member number.
 */
public class ScriptMember {

    private final DimensionBean dimension;
    private final String number;

    public ScriptMember(DimensionBean dimension, String number) {
        this.dimension = dimension;
        this.number = number;
    }

    public DimensionBean getDimension() {
        return dimension;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public String toString() {
        // E.g. dimension Account and number A1 give "Account@A1".
        return dimension.getNumber() + "@" + number;
    }
}
