/*
 * A business exception of the data engine. The coded constructors wrap the code and message in an
 * ErrorCode for KDBizException, and the three-argument constructor also keeps the underlying
 * cause.
 */
package kd.epm.epbs.business.dataengine;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * A data engine failure, with one of the DataEngineErrorCode codes when the caller names one.
 */
public class DataEngineException extends KDBizException {

    private static final long serialVersionUID = 1L;

    /**
     * A message only, with no error code attached.
     */
    public DataEngineException(String message) {
        super(message);
    }

    public DataEngineException(String code, String message) {
        super(new ErrorCode(code, message));
    }

    public DataEngineException(String code, String message, Throwable cause) {
        super(cause, new ErrorCode(code, message));
    }
}
