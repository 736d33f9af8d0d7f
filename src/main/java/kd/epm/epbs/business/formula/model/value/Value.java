/*
 * Plain IValue holding one object, possibly null, that ofValue returns unchanged.
 */
package kd.epm.epbs.business.formula.model.value;

public class Value implements IValue {
    private Object v;

    public Value(Object v) {
        this.v = v;
    }

    @Override
    public Object ofValue() {
        return v;
    }

}
