/*
 * Business exception for database failures. The coded constructors wrap the code and message in an
 * ErrorCode, while the message-only constructor carries no code.
 */
package kd.epm.epbs.common.database;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * Error of the business-model data services; its error code is one of DataEngineErrorCode.
 */
public class EpbsDBException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public EpbsDBException(String message) {
        super(message);
    }

    public EpbsDBException(String code, String message) {
        super(new ErrorCode(code, message));
    }

    public EpbsDBException(String code, String message, Throwable cause) {
        super(cause, new ErrorCode(code, message));
    }
}
