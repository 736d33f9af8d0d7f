/*
 * Immutable triple that ties a filter variable to the field and table it filters. All three values
 * are fixed by the constructor, in the order variable, field, table.
 */
package kd.epm.epbs.common.integratedmode;

/**
 * A variable used by a filter: the variable number and the field (with its table) it filters.
 */
public class FuncEnvExt {
    private final String variableNumber;
    private final String fieldNumber;
    private final String fromTable;

    public FuncEnvExt(String variableNumber, String fieldNumber, String fromTable) {
        this.variableNumber = variableNumber;
        this.fieldNumber = fieldNumber;
        this.fromTable = fromTable;
    }

    public String getVariableNumber() {
        return variableNumber;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public String getFromTable() {
        return fromTable;
    }
}
