/*
 * An unchecked exception that, besides the message and cause, records where in the expression text
 * the failure lies; getPosition reads it back.
 */
package kd.epm.epbs.business.computing.fel.exception;

/**
 * Syntax error in an expression.
 */
public class ParseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Set once in the constructor and never checked against the expression's length.
     */
    private final int position;

    public ParseException(String message, int position, Throwable cause) {
        super(message, cause);
        this.position = position;
    }

    /**
     * Zero-based index of the offending character in the expression.
     */
    public int getPosition() {
        return position;
    }
}
