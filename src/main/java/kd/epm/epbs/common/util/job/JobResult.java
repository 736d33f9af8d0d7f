/*
 * A mutable, serializable carrier of a job's status code and message; AbstractEpbsBaseTask builds
 * one per run and reports it under "result".
 */
package kd.epm.epbs.common.util.job;

import java.io.Serializable;

/**
 * Outcome of a background job: a code ("200" success, "500" failure) and a message.
 */
public class JobResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code;
    private String message;

    /**
     * With the no-argument constructor and the setters, an instance can also be filled field by
     * field.
     */
    public JobResult() {
    }

    public JobResult(String code) {
        this.code = code;
    }

    public JobResult(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
