// Stand-in for the host's base exception: an error code whose message is formatted with the arguments.
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String format(ErrorCode errorCode, Object... args) {
        if (errorCode == null || errorCode.getMessage() == null) {
            return null;
        }
        return args == null || args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args);
    }
}
