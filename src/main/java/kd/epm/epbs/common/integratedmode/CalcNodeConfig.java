/*
 * Holds the calculated fields of one calculation node and keeps that list from ever being null.
 */
package kd.epm.epbs.common.integratedmode;

import java.util.ArrayList;
import java.util.List;

/**
 * A calculation node: the fields it adds.
 */
public class CalcNodeConfig {
    private List<CalcField> calcFields = new ArrayList<>(0);

    public List<CalcField> getCalcFields() {
        return calcFields;
    }

    public void setCalcFields(List<CalcField> calcFields) {
        // Null becomes a new empty list. Any other list is kept by reference, so later changes by
        // the caller show through getCalcFields.
        this.calcFields = calcFields == null ? new ArrayList<>(0) : calcFields;
    }
}
