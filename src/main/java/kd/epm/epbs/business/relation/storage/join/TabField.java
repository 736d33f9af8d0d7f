/*
 * Immutable pair of a table alias and a column name. Its public final fields are read directly
 * rather than through getters.
 */
package kd.epm.epbs.business.relation.storage.join;

/**
 * A field of a joined table: the table's name (as registered in the joiner) and the column name.
 */
public class TabField {

    public final String tableAlias;
    public final String fieldName;

    public TabField(String tableAlias, String fieldName) {
        this.tableAlias = tableAlias;
        this.fieldName = fieldName;
    }
}
