/*
 * Wraps one raw value and classifies it by runtime type; a null value counts as null only when the
 * implementation does not mark it as not existing.
 */
package kd.epm.epbs.business.formula.model.value;

import java.util.Date;

public interface IValue {
    Object ofValue();
    default boolean isNumber(){
        return this.ofValue() instanceof Number;
    }
    default boolean isDate(){
        return this.ofValue() instanceof Date;
    }
    default boolean isString(){
        return this.ofValue() instanceof String;
    }
    default boolean isBoolean(){
        return this.ofValue() instanceof Boolean;
    }
    default boolean isNull(){
        return this.ofValue() == null && !this.isNotExist();
    }
    default boolean isNotExist(){
        return false;
    }

    /**
     * An Exception held as the value counts as an error result.
     */
    default boolean isExcepton(){return this.ofValue() instanceof Exception;}
}
