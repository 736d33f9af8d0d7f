/*
 * A serializable triple of key, value and DataType. IFunction.envToMap indexes these by
 * upper-cased key, getValue reads them for ENV params, and before writes all their values as JSON
 * into the last input column.
 */
package kd.epm.epbs.business.dataengine.computing;

import java.io.Serializable;

import kd.bos.algo.DataType;

/**
 * An environment variable of a job: a key, its value and the value's type.
 */
public class FuncEnv implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Name of the column that functions append last to their input layout; it carries the environment. */
    public static final String SYS_ENV_KEY = "__env__";

    /** Key of the environment variable that carries the rows (a List of Row) of ROW inputs. */
    public static final String ROW_INPUT_KEY = "__row_input__";

    private String key;

    private Object value;

    private DataType type;

    /**
     * Leaves key, value and type null until the setters fill them.
     */
    public FuncEnv() {
    }

    public FuncEnv(String key, Object value, DataType type) {
        this.key = key;
        this.value = value;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public DataType getType() {
        return type;
    }

    public void setType(DataType type) {
        this.type = type;
    }
}
