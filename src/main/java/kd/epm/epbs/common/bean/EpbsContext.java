/*
 * The method name and the parameter are fixed at construction. data starts null and is filled by
 * setData once the call has a result. The parameter is typed Object, so callers cast it
 * themselves.
 */
package kd.epm.epbs.common.bean;

import java.io.Serializable;

/**
 * A call of the common business service: which operation, its parameter, and the result data it returns.
 */
public class EpbsContext<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String method;
    private final Object param;
    private T data;

    public EpbsContext(String method, Object param) {
        this.method = method;
        this.param = param;
    }

    public String getMethod() {
        return method;
    }

    public Object getParam() {
        return param;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
