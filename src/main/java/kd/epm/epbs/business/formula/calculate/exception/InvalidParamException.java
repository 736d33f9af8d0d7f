/*
 * Carries only a message, handed straight to KDBizException, for arguments a formula function
 * cannot use.
 */
package kd.epm.epbs.business.formula.calculate.exception;

import kd.bos.exception.KDBizException;

/**
 * A formula function was given arguments it cannot use.
 */
public class InvalidParamException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public InvalidParamException(String message) {
        super(message);
    }
}
