/*
 * An unchecked exception that always carries both a message and the underlying cause.
 */
package kd.epm.epbs.business.computing.fel.exception;

public class CompileException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CompileException(String message, Throwable cause) {
        super(message, cause);
    }
}
