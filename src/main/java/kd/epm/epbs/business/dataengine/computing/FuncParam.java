/*
 * Describes one input of a function. FunctionFactory.buildParams builds it from JSON, and
 * IFunction.getValue resolves it per row according to ref: a column name to read, an environment
 * key to look up, or a constant. The type is fixed at construction by ScheduleUtils.toDataType and
 * has no setter.
 */
package kd.epm.epbs.business.dataengine.computing;

import java.io.Serializable;

import kd.bos.algo.DataType;
import kd.epm.epbs.business.dataengine.enums.computing.FuncParamOptEnum;
import kd.epm.epbs.business.dataengine.enums.computing.FuncParamRefEnum;
import kd.epm.epbs.business.dataengine.schedule.ScheduleUtils;

/**
 * A function parameter: the output field it fills, its value, type and reference kind, the aggregate operation of
 * a reduce, and whether it is a partition key of a mapping.
 */
public class FuncParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String field;
    private Object value;
    private DataType type;
    /**
     * Defaults to CONST, so a param whose ref is never set resolves to its value as it is.
     */
    private FuncParamRefEnum ref = FuncParamRefEnum.CONST;
    /**
     * Stays NONE until setOpt is called, which buildParams does for every param it builds.
     */
    private FuncParamOptEnum opt = FuncParamOptEnum.NONE;
    /**
     * False by default; only params with this flag set feed the hash in IFunction.partition.
     */
    private boolean partitionKey;

    /** type is a type name such as "LongType" or "Long"; an unknown or empty one is StringType. */
    public FuncParam(Object value, String type) {
        this.value = value;
        this.type = ScheduleUtils.toDataType(type);
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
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

    public FuncParamRefEnum getRef() {
        return ref;
    }

    public void setRef(FuncParamRefEnum ref) {
        this.ref = ref;
    }

    public FuncParamOptEnum getOpt() {
        return opt;
    }

    public void setOpt(FuncParamOptEnum opt) {
        this.opt = opt;
    }

    public boolean isPartitionKey() {
        return partitionKey;
    }

    public void setPartitionKey(boolean partitionKey) {
        this.partitionKey = partitionKey;
    }
}
