/*
 * One check over the rows a rule is about to write.
 */
package kd.epm.epbs.business.rules.support.validator;

/**
 * Checks rows before a rule writes them; on false the reason is in ThreadCache "Validator.Error".
 */
public interface Validator {

    boolean validate();
}
