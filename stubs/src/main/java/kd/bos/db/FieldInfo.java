// Stand-in for the host's table column description: name and JDBC type.
package kd.bos.db;

public class FieldInfo {

    private final String fieldName;
    private final int jdbcDataType;

    public FieldInfo(String fieldName, int jdbcDataType) {
        this.fieldName = fieldName;
        this.jdbcDataType = jdbcDataType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getJDBCDataType() {
        return jdbcDataType;
    }
}
