/*
 * Generic holder for an agent's answer. The code, message and payload are plain settable fields,
 * and nothing here checks the code, so callers compare it themselves.
 */
package kd.epm.epbs.business.dataset;

import java.io.Serializable;

/** The agent's answer: a status code (200 on success), a message and the data. */
public class CommonResponse<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private int code;
    private String message;
    private T data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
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
