/*
 * Holds one traced data row: a map of dimension values, the cell value as a string, and the
 * EventTypeEnum that marks where the row came from; it is a plain serializable bean that does no
 * checks.
 */
package kd.epm.epbs.business.datatrace.model;

import java.io.Serializable;
import java.util.Map;

import kd.epm.epbs.common.enums.EventTypeEnum;

public class TraceDataRow implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stored by reference in both the constructor and the setter, so later changes the caller
     * makes to the map show up in this row.
     */
    private Map<String, String> dimValues;

    /**
     * Kept as a string, so any numeric formatting or parsing is left to whoever fills or reads the
     * row.
     */
    private String value;

    private EventTypeEnum sourceType;

    public TraceDataRow() {
    }

    public TraceDataRow(Map<String, String> dimValues, String value, EventTypeEnum sourceType) {
        this.dimValues = dimValues;
        this.value = value;
        this.sourceType = sourceType;
    }

    public Map<String, String> getDimValues() {
        return dimValues;
    }

    public void setDimValues(Map<String, String> dimValues) {
        this.dimValues = dimValues;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public EventTypeEnum getSourceType() {
        return sourceType;
    }

    public void setSourceType(EventTypeEnum sourceType) {
        this.sourceType = sourceType;
    }

    @Override
    public String toString() {
        // The map is printed through its own toString, so every dimension entry appears in the
        // output.
        return "TraceDataRow{" +
                "dimValues=" + dimValues +
                ", value=" + value +
                ", sourceType=" + sourceType +
                '}';
    }
}
