/*
 * An unchecked exception for evaluation failures, built from a message alone or from a message
 * with its underlying cause.
 */
package kd.epm.epbs.business.computing.fel.exception;

public class EvalException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EvalException(String message) {
        super(message);
    }

    public EvalException(String message, Throwable cause) {
        super(message, cause);
    }
}
