/*
 * Extends TableField with where a target field gets its value. sourceFieldNumber and
 * sourceFieldFromTable name a field of the flow and the table alias it comes from. defaultValue is
 * kept as text for when no source field is used.
 */
package kd.epm.epbs.common.integratedmode;

/**
 * A field of the write target, filled from a source field of the flow or else from its default value.
 */
public class WriteTargetField extends TableField {
    private String sourceFieldNumber;
    private String sourceFieldFromTable;
    private String defaultValue;

    public String getSourceFieldNumber() {
        return sourceFieldNumber;
    }

    public void setSourceFieldNumber(String sourceFieldNumber) {
        this.sourceFieldNumber = sourceFieldNumber;
    }

    public String getSourceFieldFromTable() {
        return sourceFieldFromTable;
    }

    public void setSourceFieldFromTable(String sourceFieldFromTable) {
        this.sourceFieldFromTable = sourceFieldFromTable;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
