/*
 * Value whose isNotExist is true, so isNull reports false even when it holds null.
 */
package kd.epm.epbs.business.formula.model.value;

public class NotExistValue extends Value {
    public NotExistValue(Object v) {
        super(v);
    }

    @Override
    public boolean isNotExist() {
        return true;
    }
}
