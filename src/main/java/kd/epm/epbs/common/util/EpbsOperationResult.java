package kd.epm.epbs.common.util;

import java.io.Serializable;

/**
 * The outcome of an operation: success flag, message and an optional value.
 */
public class EpbsOperationResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private String message;
    private T data;

    public EpbsOperationResult() {
    }

    public EpbsOperationResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public EpbsOperationResult(boolean success, String message, T data) {
        this(success, message);
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
