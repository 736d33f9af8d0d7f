// Stand-in for the host's dataset field: a name, an alias (the name unless given) and a data type.
package kd.bos.algo;

import java.io.Serializable;

public class Field implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final String alias;

    private final DataType dataType;

    private final boolean nullable;

    public Field(String name, DataType dataType) {
        this(name, name, dataType, true);
    }

    public Field(String name, DataType dataType, boolean nullable) {
        this(name, name, dataType, nullable);
    }

    public Field(String name, String alias, DataType dataType, boolean nullable) {
        this.name = name;
        this.alias = alias == null ? name : alias;
        this.dataType = dataType;
        this.nullable = nullable;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public DataType getDataType() {
        return dataType;
    }

    public boolean isNullable() {
        return nullable;
    }

    @Override
    public String toString() {
        return name.equals(alias) ? name + ":" + dataType : name + " as " + alias + ":" + dataType;
    }
}
