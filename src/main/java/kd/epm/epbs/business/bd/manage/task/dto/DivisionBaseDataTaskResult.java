/*
 * Pairs the outcome of one task with the request that produced it. A reader of the JSON can tell
 * what ran, whether it succeeded, and, in result, the rows, saved count, URL and errors.
 */
package kd.epm.epbs.business.bd.manage.task.dto;

/**
 * What a base-data division task hands back (as JSON): whether it ran through, its message, result and input.
 */
public class DivisionBaseDataTaskResult {

    private boolean success;
    private String message;
    private DivisionBaseDataResult result;
    /**
     * Of the task-level wrapper type, so the request reads back in the same shape the task
     * parameters carry it.
     */
    private DivisionBaseDataTaskInput input;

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

    public DivisionBaseDataResult getResult() {
        return result;
    }

    public void setResult(DivisionBaseDataResult result) {
        this.result = result;
    }

    public DivisionBaseDataTaskInput getInput() {
        return input;
    }

    public void setInput(DivisionBaseDataTaskInput input) {
        this.input = input;
    }
}
