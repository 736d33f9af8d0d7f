/*
 * Carries one typed value for a condition or SQL statement. The typed constructor derives the type
 * label, while the empty constructor and the setters let it be filled field by field.
 */
package kd.epm.epbs.business.dataengine.schedule.entity;

import kd.bos.algo.DataType;

/**
 * A typed SQL or condition parameter; type is the DataType name plus "Type", as in RowMetaEntity.
 */
public class ParamEntity implements IEntity {

    private static final long serialVersionUID = 1L;

    private String type;

    private Object value;

    public ParamEntity() {
    }

    public ParamEntity(DataType type, Object value) {
        // For example, a DataType whose getName() gives "String" yields "StringType". A null type
        // throws NullPointerException here.
        this.type = type.getName() + "Type";
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
