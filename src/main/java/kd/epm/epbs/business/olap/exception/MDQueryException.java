/*
 * Defines a business exception carrying only a message, passed straight to `KDBizException`.
 */
package kd.epm.epbs.business.olap.exception;

import kd.bos.exception.KDBizException;

/**
 * A cube query that cannot be built or run.
 */
public class MDQueryException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public MDQueryException(String message) {
        super(message);
    }
}
