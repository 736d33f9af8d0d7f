/*
 * A bean for one function parameter. A JSON library builds it through the no-argument constructor
 * and setters; code builds it from a DataType, a value and a ref.
 */
package kd.epm.epbs.business.dataengine.schedule.entity;

import kd.bos.algo.DataType;

/**
 * A function parameter in the job JSON: the output field it fills, its type, its value and where the value comes
 * from (ROWX, ENV or CONST).
 */
public class FuncParamEntity implements IEntity {

    private static final long serialVersionUID = 1L;

    private String field;

    private String type;

    private Object value;

    private String ref;

    public FuncParamEntity() {
    }

    public FuncParamEntity(DataType type, Object value, String ref) {
        // Stores the type as text, the DataType name followed by "Type". A null type throws
        // NullPointerException, and this constructor leaves field unset.
        this.type = type.getName() + "Type";
        this.value = value;
        this.ref = ref;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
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

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }
}
