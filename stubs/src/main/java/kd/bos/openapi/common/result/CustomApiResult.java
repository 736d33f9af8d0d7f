// Stand-in for the host's custom open API result: success with data, or failure with an error code and message.
package kd.bos.openapi.common.result;

import java.io.Serializable;

public class CustomApiResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean status;
    private String errorCode;
    private String message;
    private T data;

    public static <T> CustomApiResult<T> success(T data) {
        CustomApiResult<T> r = new CustomApiResult<>();
        r.status = true;
        r.errorCode = "0";
        r.data = data;
        return r;
    }

    public static <T> CustomApiResult<T> fail(String errorCode, String message) {
        CustomApiResult<T> r = new CustomApiResult<>();
        r.errorCode = errorCode;
        r.message = message;
        return r;
    }

    public boolean getStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
