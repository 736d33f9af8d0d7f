/*
 * A business exception that carries only a message; RuleFunctionManager throws it with localized
 * text when RUNS gets an expression that is not text.
 */
package kd.epm.epbs.business.rules.exception;

import kd.bos.exception.KDBizException;

/**
 * A business rule that cannot run as written: bad arguments, unknown fields or members.
 */
public class RuleException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public RuleException(String message) {
        super(message);
    }
}
